/*
 * Tests the home screen with a connected booster. It covers what connecting shows, the RSSI signal
 * buckets, choosing a profile and its refusal in car profile mode, the main switch, the settings
 * panel with the seek arc, demo mode, taps without a booster, the line animation and the arc's
 * touch geometry. Views are looked up by resource name where several share a pattern: id101 to
 * id105 are the profile buttons, and their titles are in id111 to id115. signalIcon reads the
 * drawable resource behind the bl0 background.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.Booster;

/** Home with a booster of the current protocol: connect, profile, switch, settings panel, demo mode. */
public class HomeTest extends AppTestBase {
    @Test
    public void connectShowsTheBoostersProfilesSwitchArcAndSignal() {
        booster = new Booster();
        // A title with a non-ASCII letter has to show unchanged.
        booster.titles = "Grüne Welle&Sport&Track&Night&Show";
        booster.powerOn();
        start();
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateConnected, BoosterBluetooth.getConnectionState());
        String[] titles = booster.titles.split("&");
        for (int i = 1; i <= 5; i++) {
            assertEquals(titles[i - 1], text("id11" + i));
            // A profile button is visible only when its active entry is 1; otherwise it is GONE.
            assertEquals(booster.active[i - 1] == 1 ? View.VISIBLE : View.GONE, activity.findViewById(id("id10" + i)).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.id101).isSelected());
        assertTrue(activity.findViewById(R.id.id153).isSelected());
        assertEquals(String.valueOf(booster.profiles[0][0]), text(R.id.seekArcProgress));
        assertEquals(R.drawable.field5, signalIcon());
    }

    @Test
    public void signalIconFollowsTheRssiBuckets() {
        startConnected();
        // The values sit in pairs around each bucket edge. From -79 down to -80 the icon changes
        // from field5 to field4, at -88 to field3, at -96 to field2 and at -101 to field1.
        // Everything at -101 or lower shows field1.
        int[] rssi = {-79, -80, -87, -88, -95, -96, -100, -101, -120, -121};
        int[] icon = {R.drawable.field5, R.drawable.field4, R.drawable.field4, R.drawable.field3, R.drawable.field3,
                R.drawable.field2, R.drawable.field2, R.drawable.field1, R.drawable.field1, R.drawable.field1};
        for (int i = 0; i < rssi.length; i++) {
            booster.rssi = rssi[i];
            // 1.1 s between values gives the app time to pick up the new RSSI.
            idle(1100);
            assertEquals("rssi " + rssi[i], icon[i], signalIcon());
        }
    }

    @Test
    public void choosingAProfileSelectsItOnTheBooster() {
        startConnected();
        tap(R.id.id102);
        assertEquals(2, booster.currentProfile);
        assertTrue(activity.findViewById(R.id.id102).isSelected());
        assertFalse(activity.findViewById(R.id.id101).isSelected());
        assertEquals(booster.titles.split("&")[1], text(R.id.profiletitle));
        assertEquals(String.valueOf(booster.profiles[1][0]), text(R.id.seekArcProgress));
    }

    @Test
    public void profileTapsInCarProfileModeAreRefused() {
        booster = new Booster();
        // In profileSync mode a profile tap is refused: the booster stays on profile 1 and the HUD
        // shows the car-profile prompt.
        booster.changingMethod = booster.profileSync;
        booster.powerOn();
        start();
        tap(R.id.id102);
        assertEquals(1, booster.currentProfile);
        assertTrue(hud().startsWith(string(R.string.lead_to_use_car_profile)));
    }

    @Test
    public void mainSwitchTogglesTheBooster() {
        startConnected();
        tap(R.id.id153);
        // The first tap sends 0xF1 and deselects the switch. The second sends 0xF0 and selects it
        // again.
        assertEquals(0xF1, booster.mainSwitch);
        assertFalse(activity.findViewById(R.id.id153).isSelected());
        tap(R.id.id153);
        assertEquals(0xF0, booster.mainSwitch);
        assertTrue(activity.findViewById(R.id.id153).isSelected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsPanelChoosesASettingTurnsTheArcAndSaves() {
        startConnected();
        View edit = activity.findViewById(R.id.id154);
        waitFor(() -> edit.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // the lines end around the Edit button
        LineAnimationView lines = (LineAnimationView) ((ViewGroup) activity.findViewById(R.id.lineAnimationFrameLayout)).getChildAt(1);
        RectF bounds = new RectF();
        lines.leftTopPath.computeBounds(bounds, true);
        assertEquals(edit.getTop() - lines.inset, bounds.top, 0.5f);
        tap(edit);
        // Opening the panel sets settingSwitchState to 176. Tapping Edit again closes it, and 177
        // is both stored and sent to the booster.
        assertEquals(176, App.settingSwitchState);
        tap(R.id.id202);
        assertEquals(2, booster.currentSetting);
        assertTrue(activity.findViewById(R.id.id202).isSelected());
        assertEquals(String.valueOf(booster.profiles[0][1]), text(R.id.seekArcProgress));

        ((SeekArc) activity.findViewById(R.id.seekArc)).setProgress(35, false, true);
        idle(500);
        assertEquals(35, booster.knob[1]);
        assertEquals("35", text(R.id.seekArcProgress));
        tap(R.id.id250);
        assertEquals(35, booster.profiles[0][1]);

        tap(R.id.id154);
        assertEquals(177, App.settingSwitchState);
        assertEquals(177, booster.settingSwitch);
    }

    @Test
    public void demoModeFromTheDrawerAndBack() {
        startConnected();
        openDrawerItem(2);
        // Demo mode sends 237 and also sets the firmware limit to 237, with the demo logo. Drawer
        // item 0 sends 236 and shows the normal logos again.
        assertEquals(237, booster.demoMode);
        assertEquals(237, App.getFirmwareVersionLimit());
        assertEquals(R.drawable.logo_demo, shadowOf(activity.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId());
        openDrawerItem(0);
        assertEquals(236, booster.demoMode);
        assertEquals(R.drawable.logos, shadowOf(activity.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void withoutBoosterEveryThirdTapSaysNotConnected() {
        start();
        String notConnected = string(R.string.updateRequirementConnection);
        String[] shown = new String[4];
        // Four taps, 3 s apart, with no booster. The first and fourth show the not-connected
        // message and the second and third a blank " ", so the message comes back on every third
        // tap.
        for (int i = 0; i < 4; i++) {
            idle(3000);
            activity.findViewById(R.id.id102).performClick();
            idle(100);
            shown[i] = hud();
        }
        assertEquals(notConnected, shown[0]);
        assertEquals(" ", shown[1]);
        assertEquals(" ", shown[2]);
        assertEquals(notConnected, shown[3]);
    }

    @Test
    public void aProfileShownWithoutBoosterIsClearedOnDisconnect() {
        start();
        // Setting a profile and broadcasting it selects id102 even with no booster. The disconnect
        // broadcast then clears the selection.
        App.currentProfile = 2;
        App.broadcastAction("broadcast-profil");
        idle(500);
        assertTrue(activity.findViewById(R.id.id102).isSelected());
        App.broadcastAction("broadcast-disconnect");
        idle(500);
        assertFalse(activity.findViewById(R.id.id102).isSelected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linesAreDrawnAgainWhenHomeComesBack() {
        startConnected();
        View edit = activity.findViewById(R.id.id154);
        waitFor(() -> edit.getVisibility() == View.VISIBLE);
        LineAnimationView lines = (LineAnimationView) ((ViewGroup) activity.findViewById(R.id.lineAnimationFrameLayout)).getChildAt(1);
        assertFalse(lines.lowerRightPath.isEmpty());
        // After pause and resume, the line animation runs again from the start, with the top dash
        // short of the top path's length.
        controller.pause().resume();
        assertTrue(lines.running && lines.topDashProgress < lines.topPathLength);
    }

    @Test
    public void arcTouchIsMeasuredFromTheDrawnArcInAWideView() {
        start();
        SeekArc arc = new SeekArc(activity);
        new android.widget.FrameLayout(activity).addView(arc);
        // A 600 by 300 view. Per the comment below, the touch at x 285, y 150 is the 3 o'clock
        // point, 90° into the sweep. The expected preview of 90 × 100 / 260 is about 34.6.
        arc.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        arc.layout(0, 0, 600, 300);
        float[] preview = new float[1];
        arc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            public void onProgressChanged(SeekArc seekArc, float progress, float max, float min, boolean fromUser, boolean drag) { }
            public void onStartTrackingTouch(SeekArc seekArc) { }
            public void onProgressPreview(SeekArc seekArc, float progress) {
                preview[0] = progress;
            }
        });
        // the arc is drawn in the 300 px square on the left; its 3 o'clock point is 90° into the sweep
        arc.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 285, 150, 0));
        assertEquals(90 * 100 / 260f, preview[0], 0.5f);
    }

    @Test
    public void onlyTheLastViewToldToBlinkBlinks() {
        start();
        View first = new View(activity), second = new View(activity);
        // The second blink call starts 50 ms after the first. From then on, the first view's alpha
        // stays where it was and only the second view keeps blinking below full alpha.
        ViewAnimator.blink(true, first, 100);
        idle(50);
        ViewAnimator.blink(true, second, 100);
        float firstAlpha = first.getAlpha();
        idle(500);
        assertEquals(firstAlpha, first.getAlpha(), 0.001f);
        assertTrue(second.getAlpha() < 1);
    }

    private int signalIcon() {
        return shadowOf(activity.findViewById(R.id.bl0).getBackground()).getCreatedFromResId();
    }
}
