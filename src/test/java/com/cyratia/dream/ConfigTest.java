/*
 * Drives the main activity's option-menu dialogs and checks both the saved preferences and their
 * visible effect on the pager and on StandIns' box and TV. Each test starts the app, opens a
 * dialog by its menu label, clicks entries by their shown text and confirms with Apply or Yes.
 * Reloads and reconnections run asynchronously, so their results are awaited with waitFor and
 * never read straight after the click. The page count is the main sign of a connection: six pages
 * while the box is found, one when it is not.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import standin.StandIns;

/** Page selection, locations, settings, network, reset. */
public class ConfigTest extends AppTestBase {

    /**
     * Counts through the pager's adapter, so the result drops for pages unticked in Page Selection
     * and for pages lost with the connection.
     */
    int pageCount() {
        return app.viewPager.getAdapter().getCount();
    }

    /**
     * Sets a field of the latest dialog, found by view id; callers click Apply afterwards.
     */
    static void edit(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    @Test
    public void pageSelectionShowsTickedPages() {
        start();
        assertEquals(6, pageCount());
        menu("Page Selection");
        // The two leading spaces are part of the entry labels that clickInDialog matches.
        // Unticking two of six pages leaves 4.
        clickInDialog("  Timer");
        clickInDialog("  Recordings 2");
        clickInDialog("Apply");
        assertEquals(4, pageCount());
        // Visibility is saved per index as viewVisible-<n>, here 2 and 4. The default true makes
        // the assert fail if nothing was written.
        assertFalse(settings().getBoolean("viewVisible-2", true));
        assertFalse(settings().getBoolean("viewVisible-4", true));
    }

    /** Picks this location in the Locations dialog's spinner and applies it. */
    void pickLocation(int spinnerId, String location) {
        menu("Locations");
        Spinner spinner = dialog().findViewById(spinnerId);
        // Finds the spinner position by scanning the app's movie location list for the name, so
        // the spinner must follow that list's order. A name that is not in the list runs past the
        // end and throws.
        int pos = 0;
        while (!app.config.movieLocationList.get(pos).name.equals(location)) pos++;
        spinner.setSelection(pos);
        // Idles so the selection settles before Apply reads it.
        idle(100);
        clickInDialog("Apply");
    }

    @Test
    public void locationsSavedAndPagesRefresh() {
        start();
        pickLocation(R.id.movie_location2_spinner, "/media/net/Konzerte/");
        assertEquals("/media/net/Konzerte/", settings().getString("movieLocation2", null));
        // New locations start a reload of the current page, seen as its loading flag turning true.
        waitFor(() -> app.loading[app.current_view]);
    }

    @Test
    public void pickedLocationIsTheRecordingsPage() {
        start();
        pickLocation(R.id.movie_location1_spinner, "/media/net/Dreambox/");
        app.set_view_pager(3);
        TextView label = app.pages[3].findViewById(R.id.list_label);
        // Waits until the reload has finished with the folder's two recordings before checking the
        // label and the first entry's reference.
        waitFor(() -> !app.loading[3] && app.lists[3].size() == 2);
        assertEquals("/media/net/Dreambox/", label.getText().toString());
        assertTrue(app.lists[3].get(0).serviceRef.contains("/media/net/Dreambox/20231231 1800"));
    }

    @Test
    public void settingsAppliedAndSaved() {
        start();
        // Channel count taken before the change. With 3 events per channel and, say, 5 channels,
        // the list must reach 15 entries while the adapter still shows 5 rows.
        int channels = app.adapter[0].getCount();
        menu("Settings");
        clickInDialog("  3 Zeilen");
        clickInDialog("  Dreambox");
        clickInDialog("  Direct Switching");
        clickInDialog("  Use volume buttons");
        clickInDialog("Apply");
        waitFor(() -> app.lists[0].size() == 3 * channels && app.adapter[0].getCount() == channels);
        assertEquals(3, settings().getInt("entriesPerChannel", 0));
        assertEquals(2, app.adapter[1].entries_per_channel); // radio rows keep 2 events
        assertEquals("DBOX", settings().getString("videoPlayback", null));
        assertEquals(true, settings().getBoolean("directSwitch", false));
        // volume keys off: the key is left to the system, the box's volume stays
        int volume = StandIns.box.volume;
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Idles a second so that any volume request that was sent would have reached the box
        // before the comparison.
        idle(1000);
        assertEquals(volume, StandIns.box.volume);
        assertFalse(settings().getBoolean("volumeButtons", true));
    }

    @Test
    public void twoLinesKeptWhenSettingsAppliedAgain() {
        start();
        menu("Settings");
        clickInDialog("  2 Zeilen");
        clickInDialog("Apply");
        menu("Settings");
        clickInDialog("Apply");
        // Applying Settings again without picking a line count must keep 2 in memory at once, and
        // in the preferences once the save has had time to run.
        assertEquals(2, app.entries_per_channel);
        idle(1500);
        assertEquals(2, settings().getInt("entriesPerChannel", 0));
    }

    @Test
    public void networkAppliedSavedAndReconnects() {
        // A non-default TV port is stored before start so that the change to 8001 is a real
        // change.
        settings().edit().putString("tvPort", "8009").commit();
        start();
        menu("Network");
        edit(R.id.tv_port_edit, "8001");
        edit(R.id.local_port_edit, "81");
        clickInDialog("Apply");
        assertEquals("81", settings().getString("dreamPort", null));
        assertEquals("8001", settings().getString("tvPort", null));
        // the box is looked for on the new port: none there, only the TV page stays
        waitFor(() -> !app.dreamBoxFound && pageCount() == 1);
        // the TV is reached on its new port
        app.button1.performClick();
        waitFor(() -> StandIns.tv.keys.contains("KEY_PRECH"));
    }

    @Test
    public void pagesComeBackAfterAFailedConnection() {
        start();
        menu("Network");
        edit(R.id.local_port_edit, "81");
        clickInDialog("Apply");
        waitFor(() -> !app.dreamBoxFound && pageCount() == 1);
        menu("Network");
        edit(R.id.local_port_edit, "80");
        clickInDialog("Apply");
        // Switching back to port 80 brings the box and all six pages back and saves page 3 as
        // visible again.
        waitFor(() -> app.dreamBoxFound && pageCount() == 6);
        assertTrue(settings().getBoolean("viewVisible-3", false));
    }

    @Test
    public void resetSavesDefaultsAndReconnects() {
        start();
        menu("Reset");
        clickInDialog("Yes");
        // Reset writes defaults rather than removing the keys: an empty host, box connection off
        // and a placeholder MAC. After that only the TV page remains.
        assertEquals("", settings().getString("dreamHost", null));
        assertFalse(settings().getBoolean("connectDreambox", true));
        assertEquals("xx:xx:xx:xx:xx:xx", settings().getString("tvMac", null));
        waitFor(() -> !app.dreamBoxFound && pageCount() == 1);
    }
}
