package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.Box;
import standin.StandIns;

/** Switch channel (tap, menu "Switch to") and the channel menu (events, Record, Timer, EPG). */
public class ChannelMenuTest extends AppTestBase {

    static final String ZDF = "1:0:19:2B66:3F3:1:C00000:0:0:0:";


    /** Long-presses a row of a page, as the finger reaches the list. */
    void longPress(int page, int row) {
        ListView lv = ChannelPageTest.rows(app, page);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
        idle(50);
    }

    /** The entries of the latest dialog's list. */
    static List<String> menuItems() {
        ListView lv = listIn(dialog().getWindow().getDecorView());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) items.add(lv.getAdapter().getItem(i).toString());
        return items;
    }

    static void pick(int i) {
        ListView lv = listIn(dialog().getWindow().getDecorView());
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(i), i, i);
        idle(50);
    }

    /** "HH:mm  title" of a service's events from now, as the menu lists them. */
    static List<String> events(String ref, int n) {
        List<String> list = new ArrayList<>();
        for (Box.Event e : StandIns.box.eventsFromNow(StandIns.box.service(ref), n)) {
            ServiceInfo si = new ServiceInfo();
            si.eventStart = e.start;
            list.add(si.eventStartTimeString() + "  " + e.title);
        }
        return list;
    }

    void assertSwitchedTo(String name, int row) {
        String ref = StandIns.box.tvBouquets.get(0).services.get(row).ref;
        waitFor(() -> ref.equals(StandIns.box.current) && app.title_text.getText().toString().equals(name));
        idle(100);
        ListView lv = ChannelPageTest.rows(app, 0);
        assertNotNull(lv.getChildAt(row).findViewById(R.id.list_item).getBackground());
        assertNull(lv.getChildAt(0).findViewById(R.id.list_item).getBackground());
    }

    @Test
    public void tapSwitchesChannelDirectly() {
        settings().edit().putBoolean("directSwitch", true).commit();
        start();
        ListView lv = ChannelPageTest.rows(app, 0);
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertSwitchedTo("3sat HD", 2);
    }

    @Test
    public void menuSwitchesChannel() {
        start();
        longPress(0, 3);
        clickInDialog("Switch to");
        assertSwitchedTo("arte HD", 3);
    }

    /** The box went off meanwhile: the switch fails and its progress dialog still closes. */
    @Test
    public void switchToABoxThatWentOffClosesTheProgress() {
        start();
        synchronized (StandIns.box) {
            StandIns.box.deepStandby = true;
        }
        Object before = app.progressDialog;
        longPress(0, 3);
        clickInDialog("Switch to");
        waitFor(() -> app.progressDialog != before && !app.progressDialog.isShowing());
    }

    @Test
    public void menuEventRecordsByEventId() {
        start();
        longPress(0, 1);
        assertNotNull(find(dialog().getWindow().getDecorView(), "2  ZDF HD"));
        assertEquals(events(ZDF, 4), menuItems());
        Box.Event next = StandIns.box.eventsFromNow(StandIns.box.service(ZDF), 2).get(1);
        pick(1);
        assertNotNull(find(dialog().getWindow().getDecorView(), next.title));
        clickInDialog("Record");
        waitFor(() -> StandIns.box.timers.stream().anyMatch(t -> t.eit == next.id && t.ref.equals(ZDF)));
    }

    @Test
    public void menuEventOpensTimerDialog() {
        start();
        longPress(0, 1);
        pick(0);
        clickInDialog("Timer");
        View timer = dialog().getWindow().getDecorView();
        assertEquals("ZDF HD", ((TextView) timer.findViewById(R.id.service)).getText().toString());
        assertEquals(StandIns.box.eventsFromNow(StandIns.box.service(ZDF), 1).get(0).title,
                ((TextView) timer.findViewById(R.id.edit_title)).getText().toString());
    }

    @Test
    public void menuEpgShowsServiceEvents() {
        start();
        longPress(0, 1);
        clickInDialog("EPG");
        waitFor(() -> app.epg_layout.getVisibility() == View.VISIBLE);
        assertEquals("EPG   ZDF HD", app.title_text.getText().toString());
        assertEquals(StandIns.box.eventsFromNow(StandIns.box.service(ZDF), 100).size(), app.epg_list.size());
        assertTrue(app.epg_list.stream().allMatch(e -> e.serviceRef.equals(ZDF)));
    }

    /** Radio lists hold 2 events a channel: the menu lists the channel's own, also in the list's second half. */
    @Test
    public void radioMenuListsChannelsOwnEvents() {
        settings().edit().putBoolean("pagesConfigured", true).commit();
        start();
        app.viewPager.setCurrentItem(1);
        idle(100);
        waitFor(() -> !app.loading[1]);
        longPress(1, 2);
        assertEquals(events(StandIns.box.radioBouquets.get(0).services.get(2).ref, 2), menuItems());
    }
}
