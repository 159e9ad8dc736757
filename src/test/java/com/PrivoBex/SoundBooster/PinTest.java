/*
 * Exercises the PIN in both of its places against a booster object built in the test. The first is
 * the Settings PIN cell, where a PIN is set, changed and removed, and where a PIN already set must
 * be typed before management opens. The second is the connect step, where a booster with a PIN
 * that has not paired this phone asks for it. It also covers input the fields refuse, the limit of
 * three wrong PINs, and a forgotten PIN requested from a local vendor server whose mails are
 * inspected.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Booster;
import standin.VendorServer;

/** PIN management from the Settings PIN cell, and the PIN asked on connect. */
public class PinTest extends AppTestBase {
    /**
     * Only the forgotten-PIN test sets this, and the After hook stops it when present so that it
     * does not outlive that test.
     */
    private VendorServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The email is submitted with the keyboard's done action rather than a button, and that moves
     * on to the confirmation screen, which must echo the PIN before it is set.
     */
    private void setPin(String pin, String email) {
        type(R.id.pin_enter_pincodeField, pin);
        EditText emailField = (EditText) activity.findViewById(R.id.emailField);
        emailField.setText(email);
        emailField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1000);
        assertEquals(pin, text(R.id.pin_conf_pincodeText));
        tap(R.id.pin_conf_setPinButton);
    }

    private Switch pinSwitch() {
        return (Switch) activity.findViewById(R.id.pinSwitch);
    }

    @Test
    public void pinIsSetChangedAndRemoved() {
        startConnected();
        openDrawerItem(1);
        tap("pinCell");
        assertTrue(screen() instanceof PinManagementFragment);
        assertFalse(pinSwitch().isChecked());

        // With no PIN yet, turning the switch on opens the set screen instead of flipping at once.
        tap(pinSwitch());
        assertTrue(screen() instanceof PinSetFragment);
        setPin("1234", "driver@example.com");
        assertEquals("1234", booster.pin);
        assertEquals("driver@example.com", booster.email);
        assertTrue(screen() instanceof PinManagementFragment);
        assertTrue(pinSwitch().isChecked());

        tap(R.id.pincodeChangeRow);
        type(R.id.pin_enter_pincodeField, "5678");
        // On a change, the stored email is already filled in, so only the PIN is typed anew.
        assertEquals("driver@example.com", text(R.id.emailField));
        ((EditText) activity.findViewById(R.id.emailField)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1000);
        tap(R.id.pin_conf_setPinButton);
        assertEquals("5678", booster.pin);
        assertEquals(string(R.string.changed_successfully), hud());

        // Turning the switch off asks for confirmation, and only the positive button clears the
        // booster's PIN.
        tap(pinSwitch());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertNull(booster.pin);
        assertFalse(pinSwitch().isChecked());
    }

    @Test
    public void aSetPinIsCheckedBeforeItsManagement() {
        booster = new Booster();
        booster.pin = "4321";
        booster.email = "driver@example.com";
        // The phone id is stored under deviceId and is also listed as paired, so connecting needs
        // no PIN, while opening PIN management still asks for one.
        RuntimeEnvironment.getApplication().getSharedPreferences("deviceId", 0).edit().putInt("deviceId", 1700000000).commit();
        booster.pairedPhones.add(1700000000);
        booster.powerOn();
        start();
        openDrawerItem(1);
        tap("pinCell");
        assertTrue(screen() instanceof PinEnterFragment);
        type(R.id.pin_enter_pincodeField, "4321");
        assertTrue(screen() instanceof PinManagementFragment);
        assertTrue(pinSwitch().isChecked());

        // in the same run, another booster with a PIN comes in reach: its PIN is asked on connect
        booster.powerOff();
        // Powering off stops advertising, and dropping the link then lets the running app find the
        // next booster built in this same run.
        booster.dropLink();
        idle(3000);
        lockedBooster();
        type(R.id.pin_enter_pincodeField, "2468");
        idle(3000);
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateConnected, BoosterBluetooth.getConnectionState());
    }

    @Test
    public void emailAndPinFieldsRefuseWrongInput() {
        startConnected();
        openDrawerItem(1);
        tap("pinCell");
        tap(pinSwitch());
        // A letter in the PIN field is rejected with a status message, and the field is emptied.
        type(R.id.pin_enter_pincodeField, "a");
        assertEquals(string(R.string.pincodeField_a_digit), hud());
        assertEquals("", text(R.id.pin_enter_pincodeField));
        type(R.id.pin_enter_pincodeField, "1234");
        EditText emailField = (EditText) activity.findViewById(R.id.emailField);
        // An address with no at sign fails validation, and the email screen stays open.
        emailField.setText("driver.example.com");
        emailField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);
        assertEquals(string(R.string.email_not_valid_status), hud());
        assertTrue(screen() instanceof EmailFragment);
    }

    /**
     * Builds a booster whose PIN this phone has not paired and powers it on. It starts the app
     * only on first use and otherwise waits for the running app to find the booster. Either way it
     * expects the PIN screen with the connection pending.
     */
    private Booster lockedBooster() {
        booster = new Booster();
        booster.pin = "2468";
        booster.email = "owner@example.com";
        booster.powerOn();
        if (activity == null) {
            start();
        } else {
            idle(3000);
        }
        assertTrue(screen() instanceof PinEnterFragment);
        assertEquals(BoosterBluetooth.ConnectionState.connectionStatePincodePending, BoosterBluetooth.getConnectionState());
        return booster;
    }

    @Test
    public void rightPinOnConnectPairsThePhone() {
        // a phone id that fits in fewer than four bytes is still sent as four
        RuntimeEnvironment.getApplication().getSharedPreferences("deviceId", 0).edit().putInt("deviceId", 4242).commit();
        lockedBooster();
        type(R.id.pin_enter_pincodeField, "2468");
        idle(3000);
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateConnected, BoosterBluetooth.getConnectionState());
        assertTrue(screen() instanceof HomeFragment);
        // Since 4242 needs only two bytes, finding exactly that value among the paired phones
        // shows that the id arrived intact.
        assertEquals(java.util.Collections.singleton(4242), booster.pairedPhones);
        assertTrue(booster.isLinked());
    }

    @Test
    public void threeWrongPinsLeaveAndBanTheBooster() {
        lockedBooster();
        type(R.id.pin_enter_pincodeField, "1111");
        // After the first of three allowed misses, 2 is left, and it is appended directly to the
        // label text.
        assertEquals(string(R.string.attempts_left) + 2, text(R.id.pin_enter_failedAttemptsText));
        type(R.id.pin_enter_pincodeField, "1111");
        type(R.id.pin_enter_pincodeField, "1111");
        // The third miss returns the app home with a dialog, and once the link closes the app is
        // ready again without the booster.
        assertTrue(screen() instanceof HomeFragment);
        assertTrue(dialog().isShowing());
        idle(3000);
        assertFalse(booster.isLinked());
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateReady, BoosterBluetooth.getConnectionState());
    }

    @Test
    public void forgottenPinIsMailedByTheVendorServer() {
        server = VendorServer.start();
        lockedBooster();
        tap(R.id.pin_enter_forgotPinButton);
        assertEquals("owner@example.com", text(R.id.pin_recov_emailText));
        tap(R.id.pin_recov__receiveButton);
        assertEquals(1, server.mails.size());
        // The mail must carry the PIN as pass=, and the server's cleartext list must stay empty.
        assertTrue(server.mails.get(0), server.mails.get(0).contains("pass=2468"));
        assertTrue(server.cleartext.isEmpty());
        assertEquals(string(R.string.pincode_email), hud());
    }
}
