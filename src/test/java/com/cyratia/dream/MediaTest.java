/*
 * Checks that media pages 5 and 6 list the entries of their folders and that a picked entry plays
 * on the box when videoPlayback is DBOX. Playing sets the title to "Video: " plus the entry name,
 * the box's current reference to FILE_PREFIX plus the full path, and currentState to the page
 * number. Both pages are loaded through page() before their rows are tapped.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import standin.Box;
import standin.StandIns;

/** Media pages 1 and 2 list the files of their folders; the box plays one. */
public class MediaTest extends PageTestBase {

    @Test
    public void mediaPagesListFilesAndTheBoxPlaysOne() {
        settings().edit().putString("videoPlayback", "DBOX").commit();
        start();
        page(5);
        // the sub-folder /media/net/Filme/Serien/ is left out
        assertEquals(Arrays.asList("Casablanca.mkv", "Der Himmel ueber Berlin", "Metropolis 1927.mp4"), titles(5));
        tapRow(5, 0);
        pick("Play");
        waitFor(() -> title().equals("Video: Casablanca.mkv"));
        assertEquals(Box.FILE_PREFIX + "/media/net/Filme/Casablanca.mkv", StandIns.box.current);
        assertEquals(5, app.currentState);

        page(6);
        assertEquals(Arrays.asList("Queen - Live at Wembley.mkv", "Silvesterkonzert 2023"), titles(6));
        tapRow(6, 1);
        pick("Play");
        waitFor(() -> title().equals("Video: Silvesterkonzert 2023"));
        assertEquals(6, app.currentState);
    }

    @Test
    public void playingWhileTheBoxSleepsWakesItFirst() {
        settings().edit().putString("videoPlayback", "DBOX").commit();
        StandIns.box.standby = true;
        start();
        page(5);
        // The box starts in standby, so Play must wake it and switch the TV to HDMI as well as
        // start the file.
        tapRow(5, 2);
        pick("Play");
        waitFor(() -> title().equals("Video: Metropolis 1927.mp4"));
        assertFalse(StandIns.box.standby);
        waitFor(() -> "HDMI".equals(StandIns.tv.source));
    }
}
