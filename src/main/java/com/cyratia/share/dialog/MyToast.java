package com.cyratia.share.dialog;

import android.content.Context;
import android.widget.Toast;

//------------------------------------------------------------------------------------------------
// May be built on any thread; the Toast itself is only made in show(), on the thread that shows it.
public class MyToast {

    Context context;
    String  text = "";

    public MyToast(Context context) {
        this.context = context;
    }

    public MyToast(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread. This one uses
     * LENGTH_SHORT, show_long uses LENGTH_LONG.
     */
    public void show() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void show_long() {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
