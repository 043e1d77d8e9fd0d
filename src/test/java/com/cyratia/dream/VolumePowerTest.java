/*
 * Checks where the volume and power actions go: to the box while its TV service plays, to the TV's
 * remote keys outside it, and to the TV app in app mode. Power goes to the box while it is awake
 * and to the TV while the box sleeps. holdKey sends one key-down per repeat and then a key-up.
 * Because the effects arrive on other threads, each step waits on the box's or TV's fields. The
 * box starts at volume 40 and moves in steps of 5.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import standin.StandIns;

/** Volume and power. */
public class VolumePowerTest extends PageTestBase {

    /** Holds a hardware key down for this many auto-repeats, then lets it go. */
    void holdKey(int keyCode, int repeats) {
        // The repeat count runs from 0 to repeats, and each key-down must be consumed
        // (dispatchKeyEvent returns true).
        for (int i = 0; i <= repeats; i++)
            assertTrue(app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, i)));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void volumeOfTheBoxWhileWatchingIt() {
        start();
        app.button4.performClick();
        // One press raises the box from 40 to 45, and button2 below brings it back to 40.
        waitFor(() -> StandIns.box.volume == 45);
        app.button2.performClick();
        waitFor(() -> StandIns.box.volume == 40);
        holdKey(KeyEvent.KEYCODE_VOLUME_UP, 6);    // the first press and the 6th repeat
        // 40 + 2 × 5 = 50: only the first press and the sixth repeat give a step.
        waitFor(() -> StandIns.box.volume == 50);
        idle(500);
        // After half a second no further step has arrived.
        assertEquals(50, StandIns.box.volume);
        app.button2.performLongClick();
        // A long click on button2 mutes the TV even while the box is being watched.
        waitFor(() -> StandIns.tv.muted);
    }

    @Test
    public void volumeGoesToTheTvOutsideTheBoxAndKeysCanBeLeftToTheSystem() {
        StandIns.box.zap("1:0:2:6F32:41B:1:C00000:0:0:0:");   // radio
        start();
        app.button4.performClick();
        waitFor(() -> StandIns.tv.volume == 11);
        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 11);
        // One KEY_VOLUP from the button, then two KEY_VOLDOWN from repeats 0 and 6; repeats 1 to 5
        // and 7 to 11 send nothing.
        waitFor(() -> StandIns.tv.keys.size() == 3);
        assertEquals("[KEY_VOLUP, KEY_VOLDOWN, KEY_VOLDOWN]", StandIns.tv.keys.toString());

        app.config.volumeButtons = false;
        // With volumeButtons off, the key is not consumed and is left to the system.
        assertFalse(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle(1000);
        assertEquals(3, StandIns.tv.keys.size());
        // Nothing was sent to the TV, and the box stays at its starting 40.
        assertEquals(40, StandIns.box.volume);
    }

    @Test
    public void volumeGoesToTheTvAppInAppMode() {
        settings().edit().putBoolean("useSamsungApp", true).commit();
        StandIns.box.standby = true;
        start();
        app.button4.performClick();
        waitFor(() -> StandIns.tv.volume == 11);
        app.button2.performLongClick();
        waitFor(() -> StandIns.tv.muted);
        // In app mode the volume goes through the TV app, so no remote keys are sent.
        assertTrue(StandIns.tv.keys.isEmpty());
    }

    @Test
    public void powerButtonAndMenuReachTheBox() {
        start();
        app.button3.performClick();
        waitFor(() -> StandIns.box.standby);
        // Each wake entry is tried from standby, which is set again before every one.
        for (String wake : new String[] {"DB: Wakeup", "DB: Reboot", "DB: Restart Enigma"}) {
            StandIns.box.standby = true;
            app.button3.performLongClick();
            clickInDialog(wake);
            waitFor(() -> !StandIns.box.standby);
        }
        app.button3.performLongClick();
        clickInDialog("DB: Standby");
        waitFor(() -> StandIns.box.standby);
        app.button3.performLongClick();
        clickInDialog("DB: Shutdown");
        // Shutdown is the only entry that puts the box into deep standby.
        waitFor(() -> StandIns.box.deepStandby);
    }

    @Test
    public void powerButtonSwitchesTheTvWhileTheBoxSleeps() {
        StandIns.box.standby = true;
        start();
        assertEquals("TV Standby", title());
        waitFor(() -> app.samsung_rc.isConnected());
        app.button3.performClick();
        // With the box asleep, power switches the TV off and closes the remote socket.
        waitFor(() -> !StandIns.tv.power && !app.samsung_rc.isConnected());
        app.button3.performClick();
        assertEquals("TV Power On", toast());
        waitFor(() -> StandIns.tv.power && "KEY_ENTER".equals(StandIns.tv.lastKey));
        assertEquals(1, StandIns.tv.wakePackets);
        // After waking, KEY_1 is the second-to-last key sent and KEY_ENTER the last.
        assertEquals("KEY_1", StandIns.tv.keys.get(StandIns.tv.keys.size() - 2));
    }

    @Test
    public void aWrongTvMacIsShownInsteadOfWaking() {
        // A malformed MAC is stored, so the app cannot build a wake packet.
        settings().edit().putString("tvMac", "xx:xx:xx:xx:xx:xx").commit();
        StandIns.box.standby = true;
        StandIns.tv.powerOff();
        start();
        app.button3.performClick();
        assertTrue(dialogHas("Falsche Mac-Adresse"));
        idle(500);
        // No packet was sent: after half a second the count is still 0.
        assertEquals(0, StandIns.tv.wakePackets);
    }

    @Test
    public void powerMenuConnectsAndStopsTheTvApp() {
        start();
        app.button3.performLongClick();
        clickInDialog("TV: Connect");
        waitFor(() -> TvApp.equals(StandIns.tv.runningApp) && app.samsungApp.isConnected());
        app.button3.performLongClick();
        clickInDialog("TV: Disconnect");
        waitFor(() -> StandIns.tv.appCommands.contains("unconnect "));
        assertFalse(app.samsungApp.isConnected());

        app.button3.performLongClick();
        clickInDialog("TV: Connect");
        waitFor(() -> app.samsungApp.isConnected());
        app.button3.performLongClick();
        clickInDialog("TV: Stop ControlTV");
        waitFor(() -> StandIns.tv.runningApp == null);
        // The order of the commands: disconnect, then stop as "text Exit" followed by "exit ".
        assertEquals("[unconnect , text Exit, exit ]", StandIns.tv.appCommands.toString());

        StandIns.tv.powerOff();
        app.button3.performLongClick();
        clickInDialog("TV: Wakeup");
        waitFor(() -> StandIns.tv.power);
        assertEquals(1, StandIns.tv.wakePackets);
    }

    /**
     * The app name the TV reports in runningApp while the TV app runs.
     */
    static final String TvApp = "com.cyratia.samsung1";
}
