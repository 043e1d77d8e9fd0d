/*
 * Entries are TextViews in a vertical LinearLayout shown by a PopupWindow; subclasses override
 * callMenuAction and dismissHandler to react. Call setAnchorView and add entries before show,
 * which applies the current text size and width to every entry, so setters called earlier hold for
 * all of them.
 */
package com.cyratia.share.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

//------------------------------------------------------------------------------------------------
// A popup list of text entries below an anchor view. A tap calls callMenuAction with the entry's
// action and action_id; closing the popup calls dismissHandler.
public class MyPopupMenu {

    Activity     activity;
    View         anchor;
    LinearLayout list;
    PopupWindow  popup;
    boolean      auto_dismiss = true;
    int          text_size = 18;
    int          width = 200;   // dip

    public MyPopupMenu(Activity activity) {
        this.activity = activity;
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Focusable, so the popup takes key and touch focus while open.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFF333333));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                dismissHandler();
            }
        });
    }

    public void callMenuAction(View v, int action, int action_id) {
    }

    public void dismissHandler() {
    }

    public void setAnchorView(View v) {
        anchor = v;
    }

    public void setAutoDismiss(boolean auto) {
        auto_dismiss = auto;
    }

    public void setTextSize(int size) {
        text_size = size;
    }

    public void setWidth(int dip) {
        width = dip;
    }

    public void add(String label, final int action, final int action_id) {
        TextView tv = new TextView(activity);
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(30, 20, 30, 20);
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is closed before callMenuAction runs; with auto_dismiss off it stays
                // open for further taps.
                if (auto_dismiss) popup.dismiss();
                callMenuAction(v, action, action_id);
            }
        });
        list.addView(tv);
    }

    // x and y are offsets from the anchor's lower left corner; the popup is kept on the screen.
    public void show(int x, int y) {
        // Text size is set here rather than in add, so a setTextSize call covers entries added
        // before it.
        for (int i = 0; i < list.getChildCount(); i++) {
            ((TextView) list.getChildAt(i)).setTextSize(text_size);
        }
        // dip to pixels: the default 200 at density 2.0 gives 400 pixels.
        popup.setWidth((int) (width * activity.getResources().getDisplayMetrics().density));
        popup.showAsDropDown(anchor, x, y);
    }
}
