/*
 * Drives the timer features through dialogs and then compares two places: the box's timer list
 * (StandIns.box.timers) and the app's timer page (lists[2]). Because other threads change both,
 * reads of the box lock the box object, and reads of the page work on a toArray copy. waitFor
 * polls until the change arrives. New timers get a begin 120 s before the event's start and an end
 * 300 s after its end. The tests check this padding for normal input, for an unreadable start,
 * across midnight and from the EPG.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import standin.Box;
import standin.StandIns;

public class TimerTest extends AppTestBase {

    /** The app's clock (android.text.format.Time) is Robolectric's, which starts near 0: set it to now, as the box's. */
    @Before
    public void realClock() {
        // Sets Robolectric's shadow clock, not the host clock. Without this, "now" would lie
        // decades before the box's events.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Picks the item at index in the latest dialog's list. */
    static void pick(int index) {
        ListView lv = listIn(dialog().getWindow().getDecorView());
        // Clicks with a null view, using the index as both the position and the id.
        lv.performItemClick(null, index, index);
        // Gives the click's handler time to run and to open any follow-up dialog.
        idle(100);
    }

    /** Picks the item with this text in the latest dialog's list. */
    static void pick(String text) {
        ListView lv = listIn(dialog().getWindow().getDecorView());
        // Matches the item's toString() exactly and clicks the first hit. If nothing matches, the
        // AssertionError below is thrown.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (text.equals(lv.getAdapter().getItem(i).toString())) {
                pick(i);
                return;
            }
        throw new AssertionError("no item " + text);
    }

    Box.Timer timer(String name) {
        // Locks the box object while its timer list is walked.
        synchronized (StandIns.box) {
            // Returns the first timer with this name, or null if there is none.
            for (Box.Timer t : StandIns.box.timers) if (t.name.equals(name)) return t;
        }
        return null;
    }

    /** The timer page's row with this title, or null (a copy: the page is refilled by another thread). */
    ServiceInfo shown(String title) {
        // Null entries in the copy are skipped, and the first row with a matching title wins.
        for (Object e : app.lists[2].toArray()) if (e != null && ((ServiceInfo) e).eventTitle.equals(title)) return (ServiceInfo) e;
        return null;
    }

    /** Opens the timer page and the menu of the timer with this title. */
    void timerMenu(String title, String item) {
        // The timer page is selected only when it is not already shown. A full load is recognised
        // by the row count matching the box's timer count.
        if (app.current_view != 2) {
            app.set_view_pager(2);
            waitFor(() -> app.lists[2].size() == StandIns.box.timers.size());
        }
        waitFor(() -> !app.loading[2]);   // a refresh asked for while one runs is dropped
        int row = 0;
        while (!app.lists[2].get(row).eventTitle.equals(title)) row++;
        // A long press on the row opens its menu, and pick then chooses the entry by its text.
        EpgTest.longPress(app, 2, row);
        pick(item);
    }

    @Test
    public void timerPageDeleteAndCleanupChangeTheBoxList() {
        start();
        timerMenu("Tatort", "Delete");
        clickInDialog("Yes");
        waitFor(() -> shown("Tatort") == null);
        assertEquals(null, timer("Tatort"));
        // The box starts with four timers (see editedTimerReachesTheBoxAndThePage), so one
        // deletion leaves 3.
        assertEquals(3, app.lists[2].size());

        timerMenu("ARTE Journal", "Cleanup");   // "heute journal" is over, "ARTE Journal" records
        clickInDialog("Yes");
        waitFor(() -> shown("heute journal") == null);
        assertEquals(null, timer("heute journal"));
        // Cleanup removes only the finished timer, so the one still recording stays both on the
        // page and on the box.
        assertTrue(shown("ARTE Journal") != null && timer("ARTE Journal") != null);
    }

    @Test
    public void editedTimerReachesTheBoxAndThePage() {
        start();
        Box.Timer old = timer("Star Trek: Voyager");
        timerMenu("Star Trek: Voyager", "Edit");
        // The row object is kept so the later check can tell a fresh reload from this same row
        // edited in place.
        ServiceInfo row = shown("Star Trek: Voyager");
        ((EditText) dialog().findViewById(R.id.edit_title)).setText("Voyager");
        clickInDialog("OK");
        waitFor(() -> timer("Voyager") != null);
        // the page is read again from the box (the dialog edits its row in place)
        waitFor(() -> shown("Voyager") != null && shown("Voyager") != row);
        Box.Timer t = timer("Voyager");
        assertEquals(old.begin, t.begin);
        assertEquals(old.end, t.end);
        // 31 = 1+2+4+8+16, the first five day boxes, using the same bit per box as the 5 in
        // newTimerWithRepeatDaysAndPaddedTimes.
        assertEquals(31, t.repeated);
        // Editing replaces the timer: the count stays at the four the box had.
        assertEquals(4, StandIns.box.timers.size());
    }

    /** The channel menu's next event of the first channel, then Timer in its service dialog. */
    Box.Event timerDialogOfNextEvent() {
        start();
        // Long-presses the first row of the TV page, which is the first service of the first TV
        // bouquet, the same one looked up below.
        EpgTest.longPress(app, 0, 0);
        pick(1);
        clickInDialog("Timer");
        // Asks the box for two events from now: index 0 is the one running, and index 1 is the
        // next one that the dialog was opened for.
        List<Box.Event> events = StandIns.box.eventsFromNow(StandIns.box.tvBouquets.get(0).services.get(0), 2);
        return events.get(1);
    }

    @Test
    public void newTimerWithRepeatDaysAndPaddedTimes() {
        Box.Event e = timerDialogOfNextEvent();
        LinearLayout days = (LinearLayout) dialog().findViewById(R.id.cb_line);
        ((CheckBox) days.getChildAt(0)).setChecked(true);   // Monday
        ((CheckBox) days.getChildAt(2)).setChecked(true);   // Wednesday
        clickInDialog("OK");
        waitFor(() -> timer(e.title) != null);
        Box.Timer t = timer(e.title);
        // Monday is bit 1 and Wednesday bit 4, so 1 + 4 = 5.
        assertEquals(5, t.repeated);
        // The begin is padded 120 s before the start. The end line below pads 300 s after the end,
        // so an event from 20:15 to 21:00 gives a timer from 20:13 to 21:05.
        assertEquals(e.start - 120, t.begin);
        assertEquals(e.end() + 300, t.end);
        assertEquals(e.service.ref, t.ref);
    }

    @Test
    public void startTypedWrongKeepsTheEventStartAndToasts() {
        Box.Event e = timerDialogOfNextEvent();
        ((EditText) dialog().findViewById(R.id.edit_start)).setText("8.x5");
        clickInDialog("OK");
        waitFor(() -> timer(e.title) != null);
        // The typed start is joined to the event's date as "yyyy-MM-ddT8.x5Z". Parsing it fails,
        // the exception text is shown as a toast, and the begin falls back to e.start with no
        // padding.
        String typed = new java.text.SimpleDateFormat("yyyy-MM-dd").format(e.start * 1000L) + "T8.x5Z";
        assertTrue(ShadowToast.showedToast("java.text.ParseException: Unparseable date: \"" + typed + "\""));
        Box.Timer t = timer(e.title);
        assertEquals(e.start, t.begin);
        assertEquals(e.end() + 300, t.end);
        // No day box was checked, so the timer does not repeat.
        assertEquals(0, t.repeated);
    }

    @Test
    public void paddedStartBeforeMidnightStaysOnTheDayBefore() {
        // Local midnight at the start of tomorrow. The event set to 00:01 gets a padded begin of
        // 23:59 on the day before, which begin must still equal.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        for (int f : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
            midnight.set(f, 0);
        synchronized (StandIns.box) {   // the next event of the first channel starts at 00:01
            StandIns.box.eventsFromNow(StandIns.box.tvBouquets.get(0).services.get(0), 2).get(1).start =
                    (int) (midnight.getTimeInMillis() / 1000) + 60;
        }
        // This calls start() only after the change, so the app reads the new start time from the
        // box.
        Box.Event e = timerDialogOfNextEvent();
        clickInDialog("OK");
        waitFor(() -> timer(e.title) != null);
        assertEquals(e.start - 120, timer(e.title).begin);
        assertEquals(e.end() + 300, timer(e.title).end);
    }

    @Test
    public void timerFromTheEpgLeavesTheEpgRowAsItWas() {
        start();
        EpgTest.longPress(app, 0, 0);
        clickInDialog("EPG");
        waitFor(() -> app.epg_layout.getVisibility() == View.VISIBLE);
        // Remembers the EPG's second row and its times before the timer is made from it.
        ServiceInfo row = app.epg_list.get(1);
        int start = row.eventStart, duration = row.eventDuration;
        ((ListView) app.epg_view.getChildAt(1)).performItemClick(null, 1, 1);
        clickInDialog("Timer");
        clickInDialog("OK");
        waitFor(() -> timer(row.eventTitle) != null);
        assertEquals(start - 120, timer(row.eventTitle).begin);
        // Padding the timer must not write back into the EPG row: its start and duration stay the
        // same.
        assertEquals(start, app.epg_list.get(1).eventStart);
        assertEquals(duration, app.epg_list.get(1).eventDuration);
    }
}
