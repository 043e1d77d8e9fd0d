package com.cyratia.dream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Instant;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** Starts the stand-ins and the app as a user would, with the settings of the README. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<DreamBoxControl> controller;
    protected DreamBoxControl app;

    @Before
    public void startStandIns() {
        StandIns.start();
        StandIns.reset();
        // Robolectric's clock starts near the epoch; the app reads the time through it.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        settings().edit()
                .putString("dreamHost", "127.0.0.1").putString("dreamPort", "80")
                .putString("homeHost", "127.0.0.1").putBoolean("connectDreambox", true)
                .putString("tvHost", "127.0.0.1").putString("tvPort", "8001")
                .putString("tvMac", "02:00:00:00:00:08").putBoolean("useSamsungApp", false)
                .putString("remoteHost", "127.0.0.1").putString("remotePort", "8443")
                .putString("loginName", "root").putString("loginPassword", "dreambox")
                .commit();
        wifi(true);
    }

    /** Closes the app as Android would, so its connections end with the test. */
    @After
    public void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
        idle(200);
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DreamRoot.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Starts DreamBoxControl and waits until the splash gives way to the pages. */
    protected DreamBoxControl start() {
        controller = Robolectric.buildActivity(DreamBoxControl.class).setup();
        app = controller.get();
        waitFor(() -> app.main_layout.getVisibility() == View.VISIBLE && app.initialized);
        idle(300);
        return app;
    }

    /** Runs the main looper while background threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Lets background threads and the main looper run for a while. */
    static void idle(int ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) { }
    }

    /** The first view under root whose text is the given text. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = find(group.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The first ListView under v. */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = listIn(((ViewGroup) v).getChildAt(i));
                if (lv != null) return lv;
            }
        return null;
    }

    /** Clicks the view with this text in the latest dialog. */
    static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no '" + text + "' in dialog", v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the title bar's menu and picks the item with this title. */
    protected void menu(String title) {
        app.menu_button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
