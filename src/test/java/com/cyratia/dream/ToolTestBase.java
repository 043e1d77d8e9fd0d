package com.cyratia.dream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Helpers for the menu jobs: texts of a view tree, dialog lists, popup menus, started activities. */
public abstract class ToolTestBase extends AppTestBase {

    /** FileProvider keeps the roots of the first test's data folder in a static cache; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private field of the library. If it were renamed, getDeclaredField would
        // throw NoSuchFieldException and every test would fail here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Every text under root, one a line. */
    static String text(View root) {
        // Visibility is not checked, so texts of hidden views are included too.
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) sb.append(text(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }

    static String dialogText() {
        return text(dialog().getWindow().getDecorView());
    }

    static <T extends View> T first(View root, Class<T> type) {
        // The search is depth-first: the root if it matches, otherwise the first match among the
        // children in order. It returns null if nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = first(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }

    /** Clicks the list entry showing this text in the latest dialog (or the activity's list). */
    static void pick(View root, Object item) {
        // With no list under root, lv is null and getAdapter() throws a NullPointerException.
        ListView lv = first(root, ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (item.equals(lv.getAdapter().getItem(i).toString())) lv.performItemClick(null, i, i);
        idle(50);
    }

    /** Clicks the entry with this label in the popup menu the activity shows. */
    static void popup(Activity activity, String label) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The popup is taken to be the last view added to the activity's window manager.
        find(views.get(views.size() - 1), label).performClick();
        idle(50);
    }

    /** The next activity the given one started, waiting for a background thread to start it. */
    static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Peek only waits; get then removes the intent, so the next call sees the one started
        // after it.
        return shadowOf(activity).getNextStartedActivity();
    }
}
