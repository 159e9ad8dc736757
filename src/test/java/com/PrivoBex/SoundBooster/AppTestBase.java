/*
 * Base class for Robolectric tests. Each test starts MainActivity through an ActivityController
 * and then drives it with clicks, key-by-key typing and back presses. The main looper is advanced
 * by fixed amounts of time so that posted and delayed work runs. Phone.setUp runs before every
 * test. After every test the activity is torn down, the booster is powered off, a GATT link still
 * open is closed, and static state in App and BoosterBluetooth is reset so nothing carries into
 * the next test. A subclass calls start or startConnected before any other helper, because the
 * helpers read activity. The remaining helpers read text, dialogs, toasts and the fragment in
 * mainFrame for assertions.
 */
package com.PrivoBex.SoundBooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Booster;
import standin.Phone;

/** Starts the app as the phone does, with the stand-ins; leaves no link behind for the next test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    /**
     * Stays null when a test runs without a booster, and the teardown checks for that.
     */
    protected Booster booster;

    @Before
    public void setUpPhone() {
        Phone.setUp();
    }

    @After
    public void tearDownLink() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy, in lifecycle order.
            controller.pause().stop().destroy();
        }
        if (booster != null) {
            booster.powerOff();
        }
        // Runs after powerOff. GATT is closed only when the app has not returned to the ready
        // state and the booster still reports a link.
        if (BoosterBluetooth.getConnectionState() != BoosterBluetooth.ConnectionState.connectionStateReady
                && booster != null && booster.isLinked()) {
            BoosterBluetooth.disconnectGatt();
        }
        // These statics outlive the activity, so they are set back to the values every test
        // expects at the start: ready, firmware limit 236, no PIN request and diagnosis not
        // banned.
        BoosterBluetooth.setConnectionState(BoosterBluetooth.ConnectionState.connectionStateReady);
        App.setFirmwareVersionLimit(236);
        App.setPinRequested(false);
        App.setDiagnosisBanned(false);
    }

    /** Starts MainActivity with a booster of the current protocol in reach, and waits until it is connected. */
    protected MainActivity startConnected() {
        booster = new Booster().powerOn();
        return start();
    }

    protected MainActivity start() {
        // setup() creates, starts and resumes the activity and makes it visible. The 3 s idle then
        // lets startup work and any connection attempt run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(3000);
        return activity;
    }

    /**
     * Advances only the main looper's clock, running each task that falls due within millis.
     */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the app's background tasks run until the condition holds (10 s at most). */
    protected void waitFor(java.util.function.BooleanSupplier condition) {
        // Runs at most 200 rounds of 50 ms looper time plus 50 ms of real sleep, which is 10 s of
        // looper time. The real sleep gives background threads a chance to run. On timeout it
        // returns without error, so the caller's next assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Types into a field key by key, as the keyboard does. */
    protected void type(int fieldId, String text) {
        EditText field = (EditText) activity.findViewById(fieldId);
        // Each character is appended on its own, so input filters and text watchers see
        // single-character inserts. There are 300 ms between keys and 700 ms after the last one.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            idle(300);
        }
        idle(700);
    }

    protected void tap(int id) {
        tap(activity.findViewById(id));
    }

    protected void tap(View view) {
        view.performClick();
        idle(1000);
    }

    protected void back() {
        activity.onBackPressed();
        idle(1000);
    }

    protected void tap(String idName) {
        tap(activity.findViewById(id(idName)));
    }

    protected int id(String name) {
        // Looks up an id from its resource name, such as "id111". getIdentifier returns 0 when no
        // id has that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Taps the drawer's menu row at the given index, as a user does after opening the drawer. */
    protected void openDrawerItem(int index) {
        tap(R.id.ham);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        ArrayList<View> shown = new ArrayList<>();
        // Collects the views whose text matches the title of the menu item. The first match is
        // then walked up to its nearest clickable ancestor, which is the row that takes the tap.
        // If no view matches, shown.get(0) throws.
        navigation.findViewsWithText(shown, navigation.getMenu().getItem(index).getTitle(), View.FIND_VIEWS_WITH_TEXT);
        View row = shown.get(0);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        tap(row);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String text(String idName) {
        return text(id(idName));
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected Object screen() {
        return activity.getFragmentManager().findFragmentById(R.id.mainFrame);
    }

    /** The text the progress HUD shows, or " " when hidden. */
    protected String hud() {
        return App.getProgressText();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
