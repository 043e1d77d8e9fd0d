/*
 * Checks the EPG screen opened from a channel's long-press menu, from the search dialog and on a
 * failed fetch, against the events StandIns' box lists from now on. The EPG layout replaces the
 * main layout and Back reverses this. Each test waits for that visibility change before reading
 * epg_list, epg_adapter and the title. One test calls the XML tag reader directly on an activity
 * that is built but not set up.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import standin.Box;
import standin.StandIns;

public class EpgTest extends AppTestBase {

    /** Long-presses the row of a page's list (what the user's finger does). */
    static void longPress(DreamBoxControl app, int page, int row) {
        // Child 1 of a page is its list. The listener is called directly with a freshly built row
        // view, and the row index serves as both position and id.
        ListView lv = (ListView) app.pages[page].getChildAt(1);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row, row);
        idle(100);
    }


    void search(String word) {
        app.button4.performLongClick();
        ((EditText) dialog().findViewById(R.id.search_txt)).setText(word);
        clickInDialog("Search");
        waitFor(() -> app.epg_layout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void channelMenuOpensEpgAndBackReturns() {
        start();
        Box.Service s = StandIns.box.tvBouquets.get(0).services.get(0);
        longPress(app, 0, 0);
        clickInDialog("EPG");
        waitFor(() -> app.epg_layout.getVisibility() == View.VISIBLE);
        // The channel title is "EPG", three spaces and the channel name; the search title uses two
        // spaces before "Search".
        assertEquals("EPG   " + s.name, app.title_text.getText().toString());
        // Asks the box for up to 100 events, and the app must list the same number.
        List<Box.Event> events = StandIns.box.eventsFromNow(s, 100);
        assertEquals(events.size(), app.epg_adapter.getCount());
        View row = app.epg_adapter.getView(1, null, app.epg_view);
        assertTrue(find(row, events.get(1).description) != null);
        assertTrue(find(row, events.get(1).title) != null);

        app.onBackPressed();
        waitFor(() -> app.main_layout.getVisibility() == View.VISIBLE);
        assertFalse(app.epg_layout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void radioChannelEpgShowsItsEvents() {
        settings().edit().putBoolean("pagesConfigured", true).commit();
        start();
        app.viewPager.setCurrentItem(1);
        // The radio page needs pagesConfigured and a swipe. The test waits until page 1 is
        // current, loaded and non-empty before long-pressing row 1.
        waitFor(() -> app.current_view == 1 && !app.loading[1] && app.adapter[1].getCount() > 0);
        Box.Service s = StandIns.box.radioBouquets.get(0).services.get(1);
        longPress(app, 1, 1);
        clickInDialog("EPG");
        waitFor(() -> app.epg_layout.getVisibility() == View.VISIBLE);
        assertEquals("EPG   " + s.name, app.title_text.getText().toString());
        assertEquals(StandIns.box.eventsFromNow(s, 100).size(), app.epg_list.size());
        // Every listed event must belong to the pressed radio service.
        assertTrue(app.epg_list.stream().allMatch(e -> e.serviceRef.equals(s.ref)));
    }

    @Test
    public void searchShowsMatchingEventsAndNoMatchAnEmptyList() {
        start();
        search("voyager");
        assertEquals("EPG  Search", app.title_text.getText().toString());
        assertEquals(StandIns.box.search("voyager", 100).size(), app.epg_list.size());
        // The lower-case query must match titles spelled "Voyager", so the search ignores case.
        for (ServiceInfo e : app.epg_list) assertTrue(e.eventTitle.contains("Voyager"));

        app.onBackPressed();
        waitFor(() -> app.main_layout.getVisibility() == View.VISIBLE);
        search("Quizduell");
        // A word with no match still opens the EPG layout, with an empty list.
        assertEquals(0, app.epg_adapter.getCount());
    }

    /** An event's "<tag>" is read before a later event's self-closing "<tag/>". */
    @Test
    public void nextTagValueReadsTheNearerTag() {
        DreamBoxControl web = Robolectric.buildActivity(DreamBoxControl.class).get();
        String xml = "<e2event><e2eventtitle>Tatort</e2eventtitle></e2event><e2event><e2eventtitle/></e2event>";
        // pos is a one-element array so that nextTagValue can advance it between calls. The second
        // call starts after the first event and reads the self-closing tag as "".
        int[] pos = {0};
        assertEquals("Tatort", web.nextTagValue(xml, "e2eventtitle", pos));
        assertEquals("", web.nextTagValue(xml, "e2eventtitle", pos));
    }

    @Test
    public void failedEpgFetchFinishesTheSpinner() {
        start();
        // Port 1 makes the EPG request fail. The progress dialog must still be dismissed and the
        // EPG layout stay hidden.
        app.config.epgPort = "1";   // the EPG server can't be reached
        longPress(app, 0, 0);
        clickInDialog("EPG");
        waitFor(() -> "Network Problem".equals(toast()));
        idle(200);
        assertFalse(app.progressDialog.isShowing());
        assertFalse(app.epg_layout.getVisibility() == View.VISIBLE);
    }
}
