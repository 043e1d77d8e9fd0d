/*
 * Each test first changes the saved settings, the box's data or the network, and only then starts
 * the app, so the changes are in place when the app reads them at launch. It then checks the
 * pager, the title and the toasts. assertPagesFromBox holds the one expectation shared by every
 * route that reaches the box. noNetworkAsksToExit builds the activity itself instead of calling
 * start(), because it checks the dialog that replaces the normal start-up.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Box;
import standin.StandIns;

/** Start on the home route, on the remote route (SSL + login), with no box, with no network. */
public class StartTest extends AppTestBase {

    /**
     * Reads a page's header by position: the first child of the page's first child. Any page laid
     * out another way throws a ClassCastException here.
     */
    static String label(DreamBoxControl app, int page) {
        return ((TextView) ((ViewGroup) app.pages[page].getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Splash gone, the pager with the TV bouquet first, labels from the box, the box's service in the title. */
    void assertPagesFromBox() {
        assertEquals(View.GONE, app.splash_layout.getVisibility());
        assertEquals(0, app.current_view);
        assertEquals(DreamRoot.DISPLAY_TV, app.what[0]);
        assertEquals("Favourites (TV)", label(app, 0));
        assertEquals("Favourites (Radio)", label(app, 1));
        assertEquals("Timer", label(app, 2));
        assertEquals("Das Erste HD", app.title_text.getText().toString());
        assertEquals(6, app.viewPager.getAdapter().getCount());   // default pages: TV, timer, 2 recordings, 2 media
    }

    @Test
    public void homeRouteShowsPagesFromBox() {
        start();
        assertTrue(app.atHome);
        assertTrue(ShadowToast.showedToast("DM920"));
        assertPagesFromBox();
    }

    @Test
    public void remoteRouteLogsInOverSsl() {
        // With wifi off, start() takes the remote route, which the assertion on atHome confirms.
        wifi(false);
        start();
        assertFalse(app.atHome);
        assertTrue(ShadowToast.showedToast("remote.example"));
        assertPagesFromBox();
    }

    /** More bouquets than the seven pages hold: the first TV and radio bouquet are laid out. */
    @Test
    public void moreBouquetsThanPagesKeepTheFirstOfEach() {
        Box.Bouquet news = new Box.Bouquet();
        // The new radio bouquet is added after the ones the box already has. The expected labels
        // therefore stay the same as without it.
        news.ref = "1:7:2:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.news.radio\" ORDER BY bouquet";
        news.name = "News (Radio)";
        news.radio = true;
        StandIns.box.radioBouquets.add(news);
        start();
        assertPagesFromBox();
    }

    @Test
    public void wrongPasswordLeavesOnlyTvPage() {
        // The bad password is committed before start() reads the settings. wifi(false) sends the
        // app down the remote route that logs in.
        settings().edit().putString("loginPassword", "wrong").commit();
        wifi(false);
        start();
        assertTrue(ShadowToast.showedToast("No Dreambox"));
        assertEquals(1, app.viewPager.getAdapter().getCount());
        // Only the TV page is left, and its header carries the TV's name instead of a bouquet's.
        assertEquals("Samsung TV", label(app, 0));
    }

    @Test
    public void noBoxLeavesOnlyTvPage() {
        settings().edit().putBoolean("connectDreambox", false).commit();
        start();
        assertTrue(ShadowToast.showedToast("No Dreambox"));
        assertEquals(1, app.viewPager.getAdapter().getCount());
        // Without a box, the title falls back to the TV's state.
        assertEquals("TV Standby", app.title_text.getText().toString());
    }

    @Test
    public void noNetworkAsksToExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection when the activity is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        app = Robolectric.buildActivity(DreamBoxControl.class).setup().get();
        assertTrue(find(dialog().getWindow().getDecorView(), app.lang.no_connection) != null);
        // Choosing the exit entry in the dialog is what makes the activity finish.
        clickInDialog(app.lang.exit);
        assertTrue(app.isFinishing());
    }
}
