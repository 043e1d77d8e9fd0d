package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;

import standin.StandIns;

/** Refresh, Back, the title bar and the previous channel. */
public class ButtonTest extends PageTestBase {

    @Test
    public void refreshReloadsAndLongPressSortsRecordingsByTitle() {
        start();
        page(3);
        StandIns.box.delete(StandIns.box.file("/media/hdd/movie/20240115 1915 - ZDF HD - Terra X.ts"));
        app.button5.performClick();
        waitFor(() -> titles(3).equals(Arrays.asList("Star Trek: Voyager", "Wiener Philharmoniker", "Tatort")));
        waitFor(() -> !app.loading[3]);   // the page's progress bar is gone
        app.button5.performLongClick();
        waitFor(() -> titles(3).equals(Arrays.asList("Star Trek: Voyager", "Tatort", "Wiener Philharmoniker")));
    }

    @Test
    public void backClosesTheEpgViewElseAsksToExit() {
        start();
        longPressRow(0, 0);
        clickInDialog("EPG");
        waitFor(() -> app.epg_layout.getVisibility() == View.VISIBLE);
        app.onBackPressed();
        waitFor(() -> app.main_layout.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, app.epg_layout.getVisibility());
        app.onBackPressed();
        assertTrue(dialogHas("Do you really want to exit ?"));
        clickInDialog("Yes");
        assertTrue(app.isFinishing());
    }

    @Test
    public void titleAndPreviousChannelKeysGoToTheTv() {
        start();
        waitFor(() -> app.samsung_rc.isConnected());
        StandIns.tv.key("KEY_5");        // the TV's own remote: channel 5
        StandIns.tv.key("KEY_ENTER");
        StandIns.tv.keys.clear();
        app.title_bar.performClick();
        waitFor(() -> "Channel 5".equals(StandIns.tv.overlay));
        app.button1.performClick();
        waitFor(() -> StandIns.tv.channel == 1);
        app.button1.performLongClick();
        waitFor(() -> StandIns.tv.keys.size() == 3);
        assertEquals("[KEY_SHOW, KEY_PRECH, KEY_ENTER]", StandIns.tv.keys.toString());
    }

    @Test
    public void aKeyWhileTheTvIsOffSaysTheConnectionFailed() {
        start();
        waitFor(() -> app.samsung_rc.isConnected());
        StandIns.tv.powerOff();
        waitFor(() -> !app.samsung_rc.isConnected());
        app.title_bar.performClick();
        waitFor(() -> dialogHas("Connection failed."));
    }

    @Test
    public void titleAndPreviousChannelGoToTheTvAppInAppMode() {
        settings().edit().putBoolean("useSamsungApp", true).commit();
        start();
        waitFor(() -> app.samsungApp.isConnected());
        app.title_bar.performClick();
        app.button1.performClick();
        waitFor(() -> title().equals("1  Das Erste HD"));
        assertTrue(StandIns.tv.appCommands.contains("show info"));
        assertTrue(StandIns.tv.appCommands.contains("channel prev"));
    }
}
