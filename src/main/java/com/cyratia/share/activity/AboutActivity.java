/*
 * Builds its whole screen in code in onCreate: a title bar, the file's text in a scroll view and a
 * row of three buttons made by addButton. Each button either records a result on the intent and
 * then finishes, or just finishes, so the caller reads the choice in onActivityResult.
 * adjustLayout from the compat base keeps the content clear of the system bars.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

//------------------------------------------------------------------------------------------------
// Shows a title and a text file (release notes). Update and Uninstall finish with RESULT_OK and
// the extra "extra_about_result" = "update" / "uninstall"; OK and Back just close.
public class AboutActivity extends Activity {

    static final int BLUE = 0xFF003d8f;

    /**
     * Returns the file's lines, each followed by a newline; on a read error the exception text is
     * appended after whatever was read, so the failure shows in place of the notes.
     */
    String readFile(String file_name) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file_name));
            String s;
            while ((s = br.readLine()) != null) sb.append(s).append("\n");
            br.close();
        } catch (IOException e) {
            sb.append(e.toString());
        }
        return sb.toString();
    }

    /**
     * A null result finishes without setResult, so the caller gets the default cancel code. Zero
     * width with weight 1 gives the three buttons equal shares of the row.
     */
    Button addButton(LinearLayout row, String label, final String result) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (result != null) {
                    Intent i = new Intent();
                    i.putExtra("extra_about_result", result);
                    setResult(RESULT_OK, i);
                }
                finish();
            }
        });
        row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        // The title feature must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setBackgroundColor(BLUE);
        title.setPadding(20, 10, 10, 10);
        title.setText(b.getString("title"));

        TextView text = new TextView(this);
        text.setTextSize(16);
        text.setPadding(20, 10, 20, 10);
        text.setText(readFile(b.getString("file_name")));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);

        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, "Update", "update");
        addButton(buttons, "Uninstall", "uninstall");
        addButton(buttons, "OK", null);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        // Zero height with weight 1 lets the scroll view take the height left between title and
        // buttons, keeping the buttons on screen for long files.
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(buttons);
        setContentView(layout);

        adjustLayout(layout, 0xFF222222);
    }
}
