package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Box;
import standin.StandIns;

/** The TV page (EPG server) and the radio page (box). */
public class ChannelPageTest extends AppTestBase {

    /** The page's list with its rows laid out. */
    static ListView rows(DreamBoxControl app, int page) {
        // The list is the page's child at index 1. populateItems makes Robolectric create the row
        // views, so getChildAt(n) returns real rows.
        ListView lv = (ListView) app.pages[page].getChildAt(1);
        shadowOf(lv).populateItems();
        return lv;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row's name line with its station number, spaces folded. */
    static String name(View row) {
        // Runs of whitespace and no-break spaces fold to one space, so the gap between the number
        // and the name compares the same however it is padded.
        return text(row, R.id.name).replaceAll("[\\s\u00a0]+", " ").trim();
    }

    /** "HH:mm - HH:mm  title" of the service's events from now, as a row line shows them. */
    static String line(String ref, int n) {
        Box.Service s = StandIns.box.service(ref);
        // Asks for n + 1 events so that index n exists. n counts from 0, so line(ref, 2) is the
        // third event from now.
        Box.Event e = StandIns.box.eventsFromNow(s, n + 1).get(n);
        // Formats through the app's own ServiceInfo so the expected text follows the app's time
        // format. Two spaces separate the times from the title.
        ServiceInfo si = new ServiceInfo();
        si.eventStart = e.start;
        si.eventDuration = e.duration;
        return si.eventTimeString() + "  " + e.title;
    }

    @Test
    public void tvPageShowsChannelsWithEventsFromEpgServer() {
        settings().edit().putInt("entriesPerChannel", 3).commit();
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);   // the app's clock (Time.setToNow) = the stand-ins' clock
        start();
        ListView lv = rows(app, 0);
        List<Box.Service> tv = StandIns.box.tvBouquets.get(0).services;
        assertEquals(tv.size() - 1, lv.getCount());   // one row per channel, the marker left out
        View row = lv.getChildAt(1);
        String ref = tv.get(1).ref;
        assertEquals("2 ZDF HD", name(row));
        assertEquals(line(ref, 0), text(row, R.id.line1));
        // With 3 entries per channel, line3 holds the third event and line4 is hidden.
        assertEquals(line(ref, 2), text(row, R.id.line3));
        assertEquals(View.GONE, row.findViewById(R.id.line4).getVisibility());
        Box.Event running = StandIns.box.eventsFromNow(StandIns.box.service(ref), 1).get(0);
        // Times are in seconds. For example, 1800 s into a 5400 s event gives 100 * 1800 / 5400 =
        // 33.3, and adding 0.5 before the cast rounds it to 33.
        int done = (int) (now / 1000 - running.start);
        assertEquals((int) (100f * done / running.duration + 0.5f),
                ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress());
        // Das Erste HD is running on the box: its row is highlighted, no other
        assertNotNull(lv.getChildAt(0).findViewById(R.id.list_item).getBackground());
        assertNull(row.findViewById(R.id.list_item).getBackground());
    }

    /** Radio page shown too (pages set before), swiped to, its list read. */
    void swipeToRadio(boolean boxOff) {
        settings().edit().putBoolean("pagesConfigured", true).commit();
        start();
        // Set after start, so only the radio list, loaded on the swipe, sees the box switched off.
        StandIns.box.deepStandby = boxOff;
        app.viewPager.setCurrentItem(1);
        // Lets the swipe begin its load before the wait checks the loading flag.
        idle(100);
        waitFor(() -> !app.loading[1]);
    }

    @Test
    public void radioPageShowsNowAndNextFromBox() {
        swipeToRadio(false);
        ListView lv = rows(app, 1);
        assertEquals("Favourites (Radio)", StartTest.label(app, 1));
        assertEquals(4, lv.getCount());
        View row = lv.getChildAt(1);
        String ref = StandIns.box.radioBouquets.get(0).services.get(1).ref;
        assertEquals("2 Deutschlandfunk", name(row));
        assertEquals(line(ref, 0), text(row, R.id.line1));
        // Radio rows keep two events: line2 is filled and line3 is hidden.
        assertEquals(line(ref, 1), text(row, R.id.line2));
        assertEquals(View.GONE, row.findViewById(R.id.line3).getVisibility());
    }

    @Test
    public void radioPageWithBoxOffNamesRadioList() {
        swipeToRadio(true);
        // The box in deep standby can't deliver the list, and the toast names the radio display.
        assertTrue(ShadowToast.showedToast("Init List failed: disp = DISPLAY_RADIO"));
    }
}
