package com.cyratia.share.compat;

import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;

//------------------------------------------------------------------------------------------------
public class Activity extends android.app.Activity {

    // The first child of the content frame is the view set by setContentView.
    public void adjustContentView(int colour) {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        adjustLayout(content.getChildAt(0), colour);
    }

    // Keeps the view clear of the system bars: their insets become its padding, and the bars and
    // the window behind them are painted in the colour.
    public void adjustLayout(View view, int colour) {
        Window window = getWindow();
        window.setStatusBarColor(colour);
        window.setNavigationBarColor(colour);
        window.getDecorView().setBackgroundColor(colour);

        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                // Padding is replaced, not added, so any padding set on the view earlier is lost.
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // CONSUMED keeps the insets from reaching child views, so they are not padded a
                // second time.
                return WindowInsets.CONSUMED;
            }
        });
        // Asks for a new inset pass, so the listener also runs when insets were already
        // dispatched.
        view.requestApplyInsets();
    }
}
