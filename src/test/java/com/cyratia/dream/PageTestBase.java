package com.cyratia.dream;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Page, row and dialog-list steps a user takes, on top of AppTestBase. */
public abstract class PageTestBase extends AppTestBase {

    /** Swipes to the page showing list i and waits until the list is loaded. */
    void page(int i) {
        app.set_view_pager(i);
        // A page whose list stays empty never passes this wait.
        waitFor(() -> app.current_view == i && !app.loading[i] && !app.getList(i).isEmpty());
    }

    ListView list(int page) {
        return app.adapter[page].getListView();
    }

    void tapRow(int page, int pos) {
        ListView lv = list(page);
        // Builds the row through the adapter because the list may not be laid out. Position and id
        // are both pos.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle(100);
    }

    void longPressRow(int page, int pos) {
        ListView lv = list(page);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle(100);
    }

    /** Picks the entry with this text in the latest dialog's list. */
    static void pick(String text) {
        ListView lv = listIn(dialog().getWindow().getDecorView());
        assertTrue("no list in dialog", lv != null);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (text.equals(lv.getAdapter().getItem(i).toString().trim())) {
                // A null view: only the position and id reach the listener.
                lv.performItemClick(null, i, i);
                idle(100);
                return;
            }
        // Fails instead of silently clicking nothing.
        throw new AssertionError("no '" + text + "' in dialog list");
    }


    /** Whether the latest dialog shows a text holding part. */
    static boolean dialogHas(String part) {
        // False while no dialog exists yet, so waitFor can poll it before one opens.
        return dialog() != null && holds(dialog().getWindow().getDecorView(), part);
    }

    /**
     * Depth-first search over every TextView, which includes buttons and edit fields.
     */
    static boolean holds(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (holds(((ViewGroup) v).getChildAt(i), part)) return true;
        return false;
    }

    List<String> titles(int page) {
        List<String> list = new ArrayList<>();
        for (ServiceInfo s : app.getList(page)) list.add(s.eventTitle);
        return list;
    }

    String title() {
        return app.title_text.getText().toString();
    }
}
