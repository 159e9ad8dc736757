/*
 * Tests the remote diagnosis relay and the function unlock with a connected booster. A vendor
 * server and a diagnosis server are started fresh before each test and stopped after it.
 * openDiagnose connects, points the booster at the diagnosis server's port, opens the download
 * center from drawer item 6 and taps the diagnosis button. Codes are then typed into the shared
 * pin field. LED state is checked by the drawable resource each LED ImageView was created from,
 * not by its pixels.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DiagnosisServer;
import standin.VendorServer;

/** The remote diagnosis relay and the function unlock, with the booster, vendor and diagnosis stand-ins. */
public class DiagnosisTest extends AppTestBase {
    private VendorServer vendor;
    private DiagnosisServer server;

    @Before
    public void startServers() {
        vendor = VendorServer.start();
        server = DiagnosisServer.start();
    }

    @After
    public void stopServers() {
        vendor.stop();
        server.stop();
    }

    private void openDiagnose() {
        startConnected();
        // Set just after connecting and before the diagnosis screen opens.
        booster.diagPort = server.port();
        openDrawerItem(6);
        tap(R.id.diagnosticButton);
    }

    private int led(int id) {
        // Returns the resource id the LED's current drawable was created from, so it can be
        // compared with led_green or led_red.
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void diagnosisRelaysBetweenServerAndBoosterUntilExit() {
        openDiagnose();
        tap(R.id.diagnose_description_contactButton);
        // The contact button starts a dial intent whose data is "tel:" followed by the
        // diagnose_phoneNumber string.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + string(R.string.diagnose_phoneNumber), dial.getDataString());

        tap(R.id.diagnose_description_EnterCodeButton);
        assertEquals("4711", text(R.id.diagnose_enterCode_code));
        type(R.id.pin_enter_pincodeField, booster.diagCode);
        // Opening the session involves background work, so this waits until both the transfer
        // screen is shown and the booster reports a session. After that, led2 and led3 are green.
        waitFor(() -> screen() instanceof DiagnosticTransferFragment && booster.diagSession);
        assertTrue(server.hasClient());
        assertEquals(R.drawable.led_green, led(R.id.led3));
        assertEquals(R.drawable.led_green, led(R.id.led2));

        // The three request bytes have to reach the booster, and its three-byte answer has to come
        // back to the server. led4 turns green once that exchange has passed.
        server.send(new byte[]{0x22, (byte) 0xF1, (byte) 0x90});
        waitFor(() -> server.received().length == 3);
        assertArrayEquals(new byte[]{0x62, (byte) 0xF1, (byte) 0x90}, server.received());
        waitFor(() -> led(R.id.led4) == R.drawable.led_green);
        assertEquals(R.drawable.led_green, led(R.id.led4));

        // Back ends the booster's session and returns to the home screen.
        tap(R.id.back);
        assertFalse(booster.diagSession);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void newerDiagnosisSoftwareIsFlashedFirst() {
        openDiagnose();
        // With the booster at diagnosis version 2, entering the code first flashes the diagnosis
        // software: the version becomes 3 and 'D' appears at the checked address. The code then
        // has to be entered again before the session opens.
        booster.diagVersion = 2;
        tap(R.id.diagnose_description_EnterCodeButton);
        type(R.id.pin_enter_pincodeField, booster.diagCode);
        idle(3000);
        assertEquals(3, booster.diagVersion);
        assertTrue(booster.memory.get(0x801b000L) == 'D');
        tap(R.id.diagnose_description_EnterCodeButton);
        type(R.id.pin_enter_pincodeField, booster.diagCode);
        waitFor(() -> screen() instanceof DiagnosticTransferFragment && booster.diagSession);
        assertTrue(booster.diagSession);
    }

    @Test
    public void twoDigitDiagnosisVersionOnTheServerIsNewer() {
        // The server reports the two-digit version "12", and the test expects it to count as newer
        // than the booster's version, so the diagnosis software is flashed.
        vendor.put("/Diagnostics/DiagnoseVersion.txt", "12");
        openDiagnose();
        tap(R.id.diagnose_description_EnterCodeButton);
        type(R.id.pin_enter_pincodeField, booster.diagCode);
        idle(3000);
        assertTrue(booster.memory.get(0x801b000L) == 'D');
    }

    @Test
    public void lostServerTurnsItsLedRedAndIsReconnected() {
        openDiagnose();
        tap(R.id.diagnose_description_EnterCodeButton);
        type(R.id.pin_enter_pincodeField, booster.diagCode);
        waitFor(() -> screen() instanceof DiagnosticTransferFragment && server.hasClient());
        // Dropping the server's client turns led3 red. After 5 s the app connects to the server
        // again and led3 turns green.
        server.dropClient();
        waitFor(() -> led(R.id.led3) == R.drawable.led_red);
        assertEquals(R.drawable.led_red, led(R.id.led3));
        idle(5000);
        waitFor(() -> led(R.id.led3) == R.drawable.led_green);
        assertTrue(server.hasClient());
        assertEquals(R.drawable.led_green, led(R.id.led3));
    }

    @Test
    public void threeWrongCodesBanTheDiagnosis() {
        openDiagnose();
        tap(R.id.diagnose_description_EnterCodeButton);
        type(R.id.pin_enter_pincodeField, "000000");
        // One wrong code leaves 2 attempts, so the limit is 3. The third wrong code returns to
        // DiagnoseFragment, shows the ban alert and disables the code button.
        assertEquals(string(R.string.attempts_left) + 2, text(R.id.diagnose_enterCode_failed_attempts));
        type(R.id.pin_enter_pincodeField, "000000");
        type(R.id.pin_enter_pincodeField, "000000");
        assertTrue(screen() instanceof DiagnoseFragment);
        assertEquals(string(R.string.ban_diagnosis_function_alert_msg), dialogMessage());
        assertFalse(activity.findViewById(R.id.diagnose_description_EnterCodeButton).isEnabled());
    }

    @Test
    public void functionUnlockStoresTheValidityAndChecksItLater() {
        startConnected();
        openDrawerItem(6);
        tap(R.id.technicalSupportButton);
        assertTrue(screen() instanceof PincodeFragment);
        assertEquals("0815", text(R.id.diagnose_enterCode_code));
        type(R.id.pin_enter_pincodeField, "111111");
        // One wrong unlock code leaves 9 attempts, so the unlock allows 10. The count is stored in
        // the functionUnlockLeftAttempts pref.
        assertEquals(string(R.string.attempts_left) + 9, text(R.id.diagnose_enterCode_failed_attempts));
        assertEquals(9, PrefsStore.getIntPref("functionUnlockLeftAttempts", true));
        type(R.id.pin_enter_pincodeField, booster.unlockCode);
        // A successful unlock shows up as a non-empty functionUnlockTimestamp pref, and the
        // download center buttons become visible.
        waitFor(() -> !PrefsStore.getStringPref("functionUnlockTimestamp", false).isEmpty());
        assertTrue(screen() instanceof DownloadCenterFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadCenterButtons).getVisibility());

        // The vendor clock moves 10 h and the unlock still holds. After 50 h more, 60 h in all,
        // the code screen comes back, so the unlock ends somewhere between 10 h and 60 h.
        vendor.now += 10 * 3600 * 1000L;
        tap(R.id.technicalSupportButton);
        waitFor(() -> !App.isProgressShowing());
        assertTrue(screen() instanceof DownloadCenterFragment);

        vendor.now += 50 * 3600 * 1000L;
        tap(R.id.technicalSupportButton);
        waitFor(() -> screen() instanceof PincodeFragment);
        assertTrue(screen() instanceof PincodeFragment);
    }
}
