/*
 * Drives the recording pages through taps, long-press menus and dialog clicks, and checks the
 * results on StandIns' box and TV. Page 3 lists the hard-disk folder named by HDD, VOYAGER and
 * TATORT, and page 4 shows /media/net/Dreambox/. Playback goes to the box when videoPlayback is
 * DBOX and to the TV's app when that app setting is on. Stopping ends with the box in standby and,
 * for box playback, the TV back on its TV source.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;

import standin.Box;
import standin.StandIns;

/** Recording pages (info, play, stop, move, delete) and video control. */
public class RecordingTest extends PageTestBase {

    /**
     * Full paths as the box stores them. The box's current reference for a playing file is
     * FILE_PREFIX plus one of these.
     */
    static final String HDD = "/media/hdd/movie/";
    static final String VOYAGER = HDD + "20240116 2200 - ONE HD - Star Trek: Voyager.ts";
    static final String TATORT = HDD + "20240112 2015 - Das Erste HD - Tatort.ts";

    @Test
    public void infoPlayOnTheBoxAndStop() {
        settings().edit().putString("videoPlayback", "DBOX").commit();
        start();
        page(3);
        assertEquals(Arrays.asList("Star Trek: Voyager", "Terra X", "Wiener Philharmoniker", "Tatort"), titles(3));
        // A plain tap opens the info dialog with the description; a long press opens the action
        // list.
        tapRow(3, 0);
        assertTrue(dialogHas("Die Voyager entdeckt im Delta-Quadranten ein verlassenes Raumschiff."));
        clickInDialog("Play");
        waitFor(() -> title().equals("Video: 20240116 2200 - ONE HD - Star Trek: Voyager"));
        assertEquals(Box.FILE_PREFIX + VOYAGER, StandIns.box.current);
        waitFor(() -> "HDMI".equals(StandIns.tv.source));

        // Stop puts the box back into standby, sets the TV back to its TV source and leaves the
        // box on a service reference instead of the file.
        longPressRow(3, 0);
        pick("Stop");
        waitFor(() -> StandIns.box.standby);
        assertEquals("TV", StandIns.tv.source);
        assertTrue(StandIns.box.keys.contains("128"));
        assertEquals("1:0:19:283D:3FB:1:C00000:0:0:0:", StandIns.box.current);
    }

    @Test
    public void moveToTheArchiveAndDelete() {
        start();
        page(3);
        // Row 3 is Tatort. OK without picking a target moves it to /media/net/Dreambox/, as
        // checked below.
        longPressRow(3, 3);
        pick("Move");
        clickInDialog("OK");
        waitFor(() -> !titles(3).contains("Tatort"));
        assertNotNull(StandIns.box.file("/media/net/Dreambox/20240112 2015 - Das Erste HD - Tatort.ts"));

        longPressRow(3, 2);
        pick("Move");
        // Picking the /raid1/Videos/Konzerte entry sends the file to /media/net/Konzerte/ on the
        // box.
        clickInDialog("  /raid1/Videos/Konzerte");
        clickInDialog("OK");
        waitFor(() -> !titles(3).contains("Wiener Philharmoniker"));
        assertNotNull(StandIns.box.file("/media/net/Konzerte/20240114 2130 - 3sat HD - Wiener Philharmoniker.ts"));

        longPressRow(3, 0);
        pick("Delete");
        clickInDialog("Yes");
        // After two moves and one delete, only Terra X is left on page 3.
        waitFor(() -> titles(3).equals(Arrays.asList("Terra X")));
        assertNull(StandIns.box.file(VOYAGER));

        page(4);
        assertEquals(Arrays.asList("Tatort", "Der Bergdoktor", "Metropolis"), titles(4));
    }

    @Test
    public void archiveAndBoxErrorsAreShown() {
        start();
        page(3);
        // Deleting the file on the box first makes the app's move fail. The error dialog names
        // HTTP 404 and the recording, and the list still drops it.
        StandIns.box.delete(StandIns.box.file(TATORT));   // gone behind the app's back
        longPressRow(3, 3);
        pick("Move");
        clickInDialog("OK");
        waitFor(() -> dialogHas("HTTP 404 Not Found"));
        assertTrue(dialogHas("Tatort"));
        waitFor(() -> !titles(3).contains("Tatort"));

        StandIns.box.delete(StandIns.box.file(VOYAGER));
        longPressRow(3, 0);
        pick("Delete");
        clickInDialog("Yes");
        // A failed delete shows a dialog containing "Movies" and "Could not delete Movie".
        waitFor(() -> dialogHas("Movies"));
        assertTrue(dialogHas("Could not delete Movie"));
    }

    @Test
    public void videoControlWindsAndPausesTheBox() {
        settings().edit().putString("videoPlayback", "DBOX").commit();
        start();
        page(3);
        longPressRow(3, 0);
        pick("Play");
        // currentState 3 means playback from page 3. A click on button3 pauses the box.
        waitFor(() -> app.currentState == 3);
        app.button3.performClick();
        waitFor(() -> StandIns.box.paused);

        app.button3.performLongClick();
        // +10 min moves to 600 s, then -15 sec to 600 - 15 = 585 s. The keys the box received, the
        // pause included, are checked in order.
        pick("+10 min");
        waitFor(() -> StandIns.box.playPosition == 600);
        pick("-15 sec");
        waitFor(() -> StandIns.box.playPosition == 585);
        assertEquals(Arrays.asList("207", "10", "10", "2"), StandIns.box.keys);
        // The box is paused here, so Pause resumes it.
        clickInDialog("Pause");
        waitFor(() -> !StandIns.box.paused);
        clickInDialog("Stop");
        waitFor(() -> StandIns.box.standby);
        assertFalse(StandIns.box.playingFile());
    }

    @Test
    public void playOnTheTvAppAndControlIt() {
        settings().edit().putBoolean("useSamsungApp", true).commit();
        start();
        // Waits for the TV app link so that the file goes to the TV. The path sent is the
        // recording's path without /media/hdd.
        waitFor(() -> app.samsungApp.isConnected());
        page(3);
        longPressRow(3, 0);
        pick("Play");
        waitFor(() -> title().equals("Video: Star Trek: Voyager"));
        assertEquals("/movie/20240116 2200 - ONE HD - Star Trek: Voyager.ts", StandIns.tv.videoFile);
        assertEquals("HTML", StandIns.tv.videoMode);

        app.button3.performLongClick();
        // The control dialog holds four seek bars, collected in view order. Bar 0 seeks and is
        // driven through start and stop touch so that 90 is sent on release. Bars 2 and 3 are set
        // so that speed becomes 2.0 and scale 1.5.
        SeekBar[] bars = new SeekBar[4];
        seekBars(dialog().getWindow().getDecorView(), bars, new int[] {0});
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bars[0]).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bars[0]);
        bars[0].setProgress(90);
        seek.onStopTrackingTouch(bars[0]);
        bars[2].setProgress(1);
        bars[3].setProgress(100);
        clickInDialog("Pause");
        waitFor(() -> StandIns.tv.videoPaused);
        assertEquals("2.0", StandIns.tv.videoSpeed);
        assertEquals("1.5", StandIns.tv.videoScale);
        assertEquals(90, StandIns.tv.videoPosition);
        clickInDialog("Stop");
        waitFor(() -> StandIns.tv.videoFile == null);
        assertTrue(StandIns.tv.appCommands.contains("stop_video "));
    }

    /**
     * Depth-first walk that fills bars in view order. n is a one-element counter shared across the
     * recursion, so the array must have room for every seek bar found.
     */
    static void seekBars(View v, SeekBar[] bars, int[] n) {
        if (v instanceof SeekBar) bars[n[0]++] = (SeekBar) v;
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                seekBars(((ViewGroup) v).getChildAt(i), bars, n);
    }
}
