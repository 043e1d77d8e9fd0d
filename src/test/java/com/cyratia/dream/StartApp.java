/*
 * Builds the app through AppTestBase's start(), then walks every pager page that the config marks
 * visible, printing its label and one flattened line of text for each list row. text() turns a
 * row's view tree into one string of its visible texts. Once the pages are printed, the whole
 * window is drawn into an ARGB bitmap and saved as a PNG. The PNG's absolute path is printed last.
 */
package com.cyratia.dream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-ins and the app with the home-route settings, waits until
 * the pages show, prints the screen's text and writes a PNG of the window. Run only by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        start();
        System.out.println("Title: " + app.title_text.getText());
        for (int page = 0; page < app.pages.length; page++) {
            // Hidden pages are skipped before their views are looked up, so their adapters are
            // never asked for rows.
            if (!app.config.viewVisible[page]) continue;
            ListView list = (ListView) app.pages[page].findViewById(R.id.list_view);
            TextView label = (TextView) app.pages[page].findViewById(R.id.list_label);
            System.out.println("== Page " + page + ": " + label.getText());
            ListAdapter adapter = list.getAdapter();
            for (int pos = 0; pos < adapter.getCount(); pos++) {
                // A null convertView makes the adapter build a fresh row each time. text() gives
                // "a | b | " for two labels, and trim() drops only the trailing space, leaving "a
                // | b |".
                System.out.println("  " + text(adapter.getView(pos, null, list)).trim());
            }
        }
        View root = app.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and getAbsoluteFile makes the printed
        // path a full one.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    /**
     * Works recursively. Any view that is not VISIBLE yields "" together with its whole subtree. A
     * TextView, including its subclasses such as buttons, yields its text plus " | " and is not
     * descended into. A ViewGroup concatenates its children in order, and any other leaf yields
     * "".
     */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        String s = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += text(((ViewGroup) view).getChildAt(i));
        }
        return s;
    }
}
