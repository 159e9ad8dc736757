/*
 * Checks how the app reacts to events that come from the booster: an alert text, a changed ECU
 * name, a lost link and the app spending time in the background. Every test here starts connected.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.Test;

/** What the booster starts: an alert, a new ECU name, a dropped link, and the app in the background. */
public class BoosterEventsTest extends AppTestBase {
    @Test
    public void alertTextIsShownInADialog() {
        startConnected();
        booster.sendAlert("Exhaust flap blocked");
        idle(500);
        assertEquals("Exhaust flap blocked", dialogMessage());
    }

    @Test
    public void aPacketStartingAtTheEndOfANotificationIsRead() {
        startConnected();
        // The first notification carries the whole "One" frame plus the first byte of the "Two"
        // frame, and the second notification carries the rest of "Two". The reader therefore has
        // to keep a byte left after a complete frame and join it with the next notification. The
        // dialog then shows "Two", the latest alert.
        byte[] first = alert("One"), second = alert("Two");
        byte[] chunk = java.util.Arrays.copyOf(first, first.length + 1);
        chunk[first.length] = second[0];
        booster.notifyApp(chunk);
        booster.notifyApp(java.util.Arrays.copyOfRange(second, 1, second.length));
        idle(500);
        assertEquals("Two", dialogMessage());
    }

    private static byte[] alert(String text) {
        // Builds an alert frame with the write-request opcode and the text as UTF-8 bytes.
        return standin.Booster.frame(BoosterBluetooth.PacketType.packetTypeAlert, BoosterBluetooth.Opcode.opcodeWriteRequest,
                text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void newEcuNameReachesTheDownloadCenter() {
        startConnected();
        // Drawer item 6 opens the download center, the screen that holds
        // softwareVersionCurrentECU.
        openDrawerItem(6);
        booster.changeEcuName("ECU-EDC17");
        idle(500);
        assertEquals(string(R.string.dlcenter_external_module) + "ECU-EDC17", text(R.id.softwareVersionCurrentECU));
    }

    @Test
    public void droppedLinkShowsDisconnectedThenReconnects() {
        startConnected();
        // With advertising off, the app cannot reconnect yet, so the disconnected state can be
        // checked: ready state, a toast and a seek arc reset to "0". Turning advertising back on
        // lets the app reconnect within 2 s and show profile 1's first value again.
        booster.advertising = false;
        booster.dropLink();
        idle(100);
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateReady, BoosterBluetooth.getConnectionState());
        assertEquals(string(R.string.updateRequirementConnection), toast());
        assertEquals("0", text(R.id.seekArcProgress));
        booster.advertising = true;
        idle(2000);
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateConnected, BoosterBluetooth.getConnectionState());
        assertEquals(String.valueOf(booster.profiles[0][0]), text(R.id.seekArcProgress));
    }

    @Test
    public void tenSecondsInTheBackgroundDisconnect() {
        startConnected();
        // While paused, the link still holds at 9 s and is gone at 10.5 s, so the background limit
        // lies between the two. Resuming reconnects within 2 s.
        controller.pause();
        idle(9000);
        assertTrue(booster.isLinked());
        idle(1500);
        assertFalse(booster.isLinked());
        assertEquals(BoosterBluetooth.ConnectionState.connectionStateReady, BoosterBluetooth.getConnectionState());
        controller.resume();
        idle(2000);
        assertTrue(booster.isLinked());
    }
}
