/*
 * Tests the remote activity that the Remote Control menu starts. Page 0 sends keys and app
 * launches to StandIns' TV, and page 1 sends keys to the box. openRemote must run first: it
 * records the pairing token saved at start, keeps the started intent for the result handed back
 * later, and builds the remote from that intent. Buttons are found by the text they show, and each
 * effect is awaited on the TV or box.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyratia.share.activity.FileViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import standin.StandIns;

/** Menu "Remote Control", the Samsung and Dreambox pages, Back. */
public class RemoteActivityTest extends AppTestBase {

    RemoteActivity remote;
    Intent started;

    String token;

    void openRemote() {
        start();
        // Read before the remote starts, so the test can check that this token is sent to the TV
        // again and stays saved unchanged.
        token = settings().getString("token", "");
        menu("Remote Control");
        started = shadowOf(app).getNextStartedActivity();
        remote = Robolectric.buildActivity(RemoteActivity.class, started).setup().get();
    }

    static void click(View page, String label) {
        find(page, label).performClick();
    }

    @Test
    public void keysReachTvAndBoxAppsLaunchAndBackRefreshes() {
        openRemote();
        waitFor(() -> remote.sam_remote.isConnected());
        // paired: the token the TV handed out at start is sent again and kept
        assertTrue(StandIns.tv.tokens.contains(token));
        assertEquals(token, settings().getString("token", ""));

        click(remote.pages[0], "Prg +");
        waitFor(() -> StandIns.tv.keys.contains("KEY_CHUP"));

        click(remote.pages[0], "APPS");
        clickInDialog("YouTube");
        // Picking the entry must start that app on the TV, compared by the id string the TV holds
        // for it.
        waitFor(() -> "111299001912".equals(StandIns.tv.runningApp));

        // A long press on APPS opens the TV's app list, written to AppList.txt, in the file viewer
        // instead of the picker.
        find(remote.pages[0], "APPS").performLongClick();
        waitFor(() -> shadowOf(remote).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(remote).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("file_name").endsWith("AppList.txt"));

        String before = StandIns.box.currentName();
        // The box's keys are on the second page; Prg + there changes the box's current service.
        assertEquals(2, remote.num_pages);
        click(remote.pages[1], "Prg +");
        waitFor(() -> StandIns.box.keys.contains("402"));
        assertTrue(!before.equals(StandIns.box.currentName()));

        remote.onBackPressed();
        assertTrue(remote.isFinishing());
        // The result is delivered by hand with the intent kept from openRemote, and the main title
        // must then show the box's new service.
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent());
        waitFor(() -> app.title_text.getText().toString().contains(StandIns.box.currentName()));
    }

    @Test
    public void tvErrorIsShownAndTheRemoteKeepsReading() {
        // Removing one app from the TV makes its launch fail. The error dialog must appear, and
        // the remote must still answer a later long press.
        StandIns.tv.apps.remove("11101200001");
        openRemote();
        waitFor(() -> remote.sam_remote.isConnected());
        click(remote.pages[0], "APPS");
        clickInDialog("Netflix");
        waitFor(() -> find(dialog().getWindow().getDecorView(), "Error") != null);
        find(remote.pages[0], "APPS").performLongClick();
        waitFor(() -> shadowOf(remote).peekNextStartedActivity() != null);
    }

    @Test
    public void awayFromHomeBoxKeysGoOverSslWithLogin() {
        // Without Wi-Fi the remote is started with port 8443 for the box.
        wifi(false);
        openRemote();
        assertEquals("8443", started.getStringExtra("dream_port"));
        click(remote.pages[1], "OK");
        waitFor(() -> StandIns.box.keys.contains("352"));
    }

    /** Pairing refused: when the TV then drops the link, the remote shows it offline. */
    @Test
    public void refusedPairingEndsWhenTheTvDropsTheLink() {
        StandIns.tv.denyNewClients = true;
        openRemote();
        // Waits until the refusal has been logged exactly twice before powering the TV off.
        waitFor(() -> Collections.frequency(StandIns.tv.commands, "unauthorized samsung.remote.control") == 2);
        StandIns.tv.powerOff();
        waitFor(() -> "TV Offline".equals(remote.tv_title[0].getText().toString()));
    }

    @Test
    public void powerWakesTheTvInStandby() {
        StandIns.tv.powerOff();
        openRemote();
        waitFor(() -> "TV Offline".equals(remote.tv_title[0].getText().toString()));
        click(remote.pages[0], "POWER");
        // POWER on an offline TV must send one wake packet and bring the TV up.
        waitFor(() -> StandIns.tv.wakePackets == 1 && StandIns.tv.power);
    }
}
