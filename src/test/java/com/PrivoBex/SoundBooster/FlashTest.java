/*
 * Tests the download center against a vendor server started fresh for each test. It covers
 * checking for and installing updates, picking a new car through a chain of list activities,
 * reset, server files that fail or are missing, empty, half-flashed and old-firmware boosters, a
 * NACKed frame, the cancel-programming dialog and a missing network. yes() confirms the latest
 * dialog and then advances 15 s of looper time, enough for a whole programming run in these tests.
 * assertProgrammed checks the shared end state: the completion message, the home screen, the
 * booster out of bootloader and the link connected.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Booster;
import standin.VendorServer;

/** The download center with the vendor server: updates, a new car, reset, empty, corrupted and old boosters, and the cancel-programming dialog. */
public class FlashTest extends AppTestBase {
    private VendorServer server;

    @Before
    public void startServer() {
        server = VendorServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void openDownloadCenter() {
        openDrawerItem(6);
    }

    private void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(15000);
    }

    private void assertProgrammed() {
        assertEquals(string(R.string.programming_completed_alert_msg), dialogMessage());
        assertTrue(screen() instanceof HomeFragment);
        assertFalse(booster.bootloader);
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateConnected, BoosterBluetooth.getConnectionState());
    }

    @Test
    public void checkForUpdatesShowsThemAndInstallsFirmwareAndCarData() {
        startConnected();
        openDownloadCenter();
        tap(R.id.checkUpdateButton);
        waitFor(() -> screen() instanceof CheckUpdateFragment);
        assertTrue(text(R.id.revision).startsWith("v9.5"));
        assertEquals("Car data 3.4 for Audi A4 B8 2.0 TFSI: new sport sound profile and smoother idle", text(R.id.carSoftware));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.DownloadInstall).getVisibility());

        tap(R.id.DownloadInstall);
        // The confirmation dialog states the download size in KB.
        assertTrue(dialogMessage().contains("KB"));
        yes();
        assertEquals("9.5", booster.firmwareVersion);
        // Both the firmware and the car data were written: the firmware to 9.5 and the car data to
        // the "3&4" the booster stores.
        assertEquals("3&4", booster.carVersion);
        assertProgrammed();
        assertEquals(java.util.Collections.emptyList(), server.cleartext);
    }

    @Test
    public void selectingANewCarWalksTheListAndFlashesItsData() {
        startConnected();
        openDownloadCenter();
        tap(R.id.selectNewCarButton);
        Intent[] started = new Intent[1];
        // The car list is started on the application context, so it is read from the application's
        // shadow. The loop waits until one has been started.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent intent = started[0];
        // Pausing home lets the list activities built below act as the foreground screen.
        controller.pause();
        ViewList list = null;
        // Each pick starts the next list with a new intent, which becomes the input for the next
        // level. There are four levels, from brand down to engine.
        for (String item : new String[]{"BMW", "3 Series", "F30", "330i"}) {
            list = Robolectric.buildActivity(ViewList.class, intent).setup().get();
            ListView view = list.getListView();
            shadowOf(view).performItemClick(items(view).indexOf(item));
            idle(1000);
            intent = shadowOf(list).getNextStartedActivity();
        }
        // two car lists under one node show the node once
        assertEquals(java.util.Arrays.asList("320d", "330i"), items(list.getListView()));
        // The confirmation dialog begins with the four chosen levels joined by spaces.
        assertTrue(dialogMessage().startsWith("BMW 3 Series F30 330i"));
        yes();
        assertEquals("BMW 3 Series F30 330i", booster.carName);
        assertTrue(booster.carData);
        Intent home = shadowOf(list).getNextStartedActivity();
        assertTrue(home.getBooleanExtra("HomeFragment", false));
    }

    private static java.util.List<Object> items(ListView view) {
        java.util.List<Object> items = new java.util.ArrayList<>();
        // A list without an adapter gives an empty item list.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            items.add(view.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void failingServerFilesOfferNoUpdateAndKeepTheStoredCarList() {
        startConnected();
        openDownloadCenter();
        tap(R.id.checkUpdateButton);
        waitFor(() -> screen() instanceof CheckUpdateFragment);
        // The files are removed after the first check has stored the car list. The second check
        // then offers nothing and hides the install button, and the stored car list keeps the
        // booster's car under the brand label plus the car name.
        server.remove("/list/Data.csv");
        server.remove("/firmware/Revision.txt");
        back();
        tap(R.id.checkUpdateButton);
        waitFor(() -> screen() instanceof CheckUpdateFragment);
        assertEquals(string(R.string.updateNoUpdateText), text(R.id.revision));
        assertEquals(string(R.string.updateNoUpdateText), text(R.id.carSoftware));
        assertEquals(View.GONE, activity.findViewById(R.id.DownloadInstall).getVisibility());
        assertTrue(PrefsStore.loadMaxHaustData().containsKey(Constants.carBrandsLabel + " " + booster.carName));
    }

    @Test
    public void carWithoutDataOnTheServerHasNoUpdateAndIsNotFlashed() {
        startConnected();
        // The car list is replaced by a single row for the booster's car. With this list the check
        // finds no car data update, and starting a car data flash writes nothing.
        server.put("/list/Data.csv", "Maxhaust,Audi,A4,B8,2.0 TFSI,AUDI_A4_B8_20TFSI\n");
        openDownloadCenter();
        tap(R.id.checkUpdateButton);
        waitFor(() -> screen() instanceof CheckUpdateFragment);
        assertEquals(string(R.string.updateNoUpdateText), text(R.id.carSoftware));
        assertNothingFlashed(BoosterBluetooth.UpdateStep.softwareUpdateCarData);
    }

    /** Starts programming the given step: with nothing to write, the booster stays empty at step 1. */
    private void assertNothingFlashed(BoosterBluetooth.UpdateStep step) {
        // Sets the update step and sends the start-flash command directly. With nothing to write,
        // the booster's memory stays empty and the flash step stays at 1.
        BoosterBluetooth.setUpdateStep(step);
        BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeFlash, BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
        idle(3000);
        assertTrue(booster.memory.isEmpty());
        assertEquals(1, BoosterBluetooth.getFlashStep());
    }

    @Test
    public void unreadableDiagnosisVersionOffersTheFirmwareAtUnlock() {
        startConnected();
        // A diagnosis version of "v9" cannot be read, so the unlock button offers the firmware
        // update instead, and confirming it installs 9.5.
        App.diagSoftwareVersion = "v9";
        openDownloadCenter();
        tap(R.id.technicalSupportButton);
        assertEquals(string(R.string.updateFirmware_diagnosis_function_alert_msg), dialogMessage());
        yes();
        assertEquals("9.5", booster.firmwareVersion);
    }

    @Test
    public void resetFlashesTheFirmwareAndLeavesAnEmptyBooster() {
        startConnected();
        openDownloadCenter();
        tap(R.id.resetButton);
        yes();
        assertFalse(booster.carData);
        assertEquals("9.5", booster.firmwareVersion);
        // After a reset the booster has firmware but no car data. The app shows the empty-booster
        // title and hides the check-update button.
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateEmptyBooster, BoosterBluetooth.getConnectionState());
        assertEquals(string(R.string.empty_booster_alert_title), text(R.id.carNameLabel));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.checkUpdateButton).getVisibility());
    }

    @Test
    public void emptyBoosterLeadsToTheCarSelection() {
        booster = new Booster();
        booster.carData = false;
        booster.powerOn();
        start();
        assertEquals(string(R.string.empty_booster_alert_msg), dialogMessage());
        // The neutral button of the empty-booster dialog leads to the download center.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(1000);
        assertTrue(screen() instanceof DownloadCenterFragment);
    }

    @Test
    public void halfFlashedBoosterOffersTheDownloadAgain() {
        startConnected();
        openDownloadCenter();
        // The link drops during the write, so the booster stays in bootloader and the app offers
        // the download again. Confirming writes both firmware and car data. The firmware area,
        // from FIRMWARE up to CAR_DATA, then holds exactly as many bytes as the firmware file.
        booster.dropLinkWhileWriting = true;
        tap(R.id.resetButton);
        yes();
        assertTrue(booster.bootloader);
        assertEquals(string(R.string.re_download_msg), dialogMessage());
        yes();
        assertTrue(booster.carData);
        assertEquals("Audi A4 B8 2.0 TFSI", booster.carName);
        assertEquals(new java.io.File("stubs/device/vendor/firmware/firmware.bin").length(),
                booster.memory.subMap(Booster.FIRMWARE, Booster.CAR_DATA).size());
        assertProgrammed();
    }

    @Test
    public void oldFirmwareIsOfferedAndInstalledOnConnect() {
        booster = new Booster();
        booster.firmwareVersion = "8.2";
        booster.powerOn();
        start();
        // A booster with firmware 8.2 gets the firmware update dialog as soon as it connects.
        assertEquals(string(R.string.firmware_update_alert_title), shadowOf(dialog()).getTitle().toString());
        yes();
        assertEquals("9.5", booster.firmwareVersion);
        assertProgrammed();
    }

    @Test
    public void nackedFrameIsRepeated() {
        startConnected();
        openDownloadCenter();
        // The booster NACKs one frame. It counts one NACK and still ends at 9.5, so the refused
        // frame was sent again.
        booster.nackNextFrame = true;
        tap(R.id.resetButton);
        yes();
        assertEquals(1, booster.nacks);
        assertEquals("9.5", booster.firmwareVersion);
    }

    @Test
    public void backDuringProgrammingAsksToCancel() {
        startConnected();
        openDownloadCenter();
        // A silent booster never answers, so the run stays at 0%. Back then asks whether to
        // cancel, and confirming sets the flash step back to 0.
        booster.silent = true;
        tap(R.id.resetButton);
        yes();
        assertEquals("0%", hud());
        back();
        assertEquals(string(R.string.cancel_programming_title), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(0, BoosterBluetooth.getFlashStep());
    }

    @Test
    public void withoutNetworkOrFileNothingIsFlashed() {
        startConnected();
        openDownloadCenter();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved and then removed. The update check shows the internet
        // requirement and stays on the download center. The network is put back before the next
        // step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(R.id.checkUpdateButton);
        assertEquals(string(R.string.updateRequirementInternet), hud());
        assertTrue(screen() instanceof DownloadCenterFragment);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the firmware file gone, a firmware flash writes nothing and the booster stays in
        // bootloader.
        server.remove("/firmware/firmware.bin");
        assertNothingFlashed(BoosterBluetooth.UpdateStep.softwareUpdateFirmware);
        assertTrue(booster.bootloader);
    }
}
