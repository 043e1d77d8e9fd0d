/*
 * The constructor builds the full view tree once, with title row, message and button row hidden;
 * each setter fills its part and makes it visible, so a part never set takes no space. Every
 * button, the title button and list items route their clicks through click, which calls the
 * listener and then dismisses according to auto_dismiss. The static style is shared by every
 * dialog built after setStyle, and the new... factories create widgets in the dialog's own themed
 * context.
 */
package com.cyratia.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

//------------------------------------------------------------------------------------------------
// A dialog built in code: title row, message, content, then Negative / Neutral / Positive buttons.
// Buttons and list items close it unless setAutoDismiss(false); a null listener always closes.
public class MyDialog extends Dialog {

    public static final int STYLE_HOLO_LIGHT = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;

    /**
     * Read only in the constructor, so setStyle affects dialogs built afterwards, not ones already
     * made.
     */
    static int style = 0;   // 0: the context's own dialog theme

    LinearLayout layout, title_row, body, button_row;
    TextView     title_text, message;
    Button       positive, negative, neutral;
    boolean      auto_dismiss = true;

    public static void setStyle(int s) {
        style = s;
    }

    public MyDialog(Context context) {
        super(context, style);
        // Must come before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();

        title_text = new TextView(c);
        title_text.setTextSize(20);
        title_text.setTypeface(null, Typeface.BOLD);
        title_text.setPadding(20, 15, 20, 10);
        title_row = new LinearLayout(c);
        title_row.addView(title_text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        title_row.setVisibility(View.GONE);

        message = new TextView(c);
        message.setTextSize(18);
        message.setPadding(20, 10, 20, 10);
        message.setVisibility(View.GONE);

        body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);

        button_row = new LinearLayout(c);
        button_row.setVisibility(View.GONE);
        // Added in this order, the buttons sit left to right as Negative, Neutral, Positive, each
        // of equal width.
        negative = newDialogButton(DialogInterface.BUTTON_NEGATIVE);
        neutral  = newDialogButton(DialogInterface.BUTTON_NEUTRAL);
        positive = newDialogButton(DialogInterface.BUTTON_POSITIVE);

        layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title_row);
        layout.addView(message);
        // Weight 1 lets the body take the height left over when content is tall, keeping the
        // buttons visible.
        layout.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(button_row);
        setContentView(layout);
    }

    public MyDialog(Context context, String title) {
        this(context);
        setTitle(title);
    }

    Button newDialogButton(int which) {
        Button b = newButton("");
        // The tag holds the DialogInterface constant passed to the listener as which.
        b.setTag(which);
        b.setVisibility(View.GONE);
        button_row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    /**
     * The listener runs before any dismiss. Example: after setAutoDismiss(false), a Positive
     * listener keeps the dialog open and must dismiss it itself, while a button with a null
     * listener still closes it.
     */
    void click(DialogInterface.OnClickListener listener, int which) {
        if (listener != null) listener.onClick(this, which);
        if (auto_dismiss || listener == null) dismiss();
    }

    /**
     * Calling again for the same button replaces its label and listener.
     */
    void setButton(Button b, String label, final DialogInterface.OnClickListener listener) {
        b.setText(label);
        b.setVisibility(View.VISIBLE);
        button_row.setVisibility(View.VISIBLE);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                click(listener, (Integer) v.getTag());
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    @Override public void setTitle(CharSequence title) {
        title_text.setText(title);
        title_row.setVisibility(View.VISIBLE);
    }

    public void setTitleButton(int drawable, final DialogInterface.OnClickListener listener) {
        ImageButton b = new ImageButton(getContext());
        b.setImageResource(drawable);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The title button reports 0 as which.
                click(listener, 0);
            }
        });
        // Added after the title text, which has weight 1, so each title button sits at the row's
        // right end.
        title_row.addView(b);
        title_row.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    public void setMessageTextSize(int size) {
        message.setTextSize(size);
    }

    /**
     * Each call adds another scroll view to the body; earlier views stay.
     */
    public void setView(View view) {
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(view);
        body.addView(scroll);
    }

    public View setView(int layout_res) {
        // Inflated with body as parent for its layout params but not attached, since setView adds
        // it inside a scroll view.
        View view = LayoutInflater.from(getContext()).inflate(layout_res, body, false);
        setView(view);
        return view;
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        body.setPadding(left, top, right, bottom);
    }

    public void setItems(String[] items, DialogInterface.OnClickListener listener) {
        addListView(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items), listener);
    }

    /**
     * which is the item's position. The list is added straight to the body, not inside a scroll
     * view.
     */
    public void addListView(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        ListView lv = new ListView(getContext());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                click(listener, position);
            }
        });
        body.addView(lv);
    }

    public void setPositiveButton(String label, DialogInterface.OnClickListener listener) {
        setButton(positive, label, listener);
    }

    public void setNegativeButton(String label, DialogInterface.OnClickListener listener) {
        setButton(negative, label, listener);
    }

    public void setNeutralButton(String label, DialogInterface.OnClickListener listener) {
        setButton(neutral, label, listener);
    }

    public void setAutoDismiss(boolean auto) {
        auto_dismiss = auto;
    }

    public void show_fullscreen() {
        show();
        // Stretches the already shown window to the full screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    //--------------------------------------------------------------------------------------------
    public TextView newTextView() {
        // These factories use the dialog's context, so the widgets take the dialog's theme.
        return new TextView(getContext());
    }

    public EditText newEditText() {
        return new EditText(getContext());
    }

    public CheckBox newCheckBox() {
        return new CheckBox(getContext());
    }

    public RadioButton newRadioButton() {
        return new RadioButton(getContext());
    }

    public Button newButton(String label) {
        Button b = new Button(getContext());
        b.setText(label);
        return b;
    }

    public SeekBar newSeekBar() {
        return new SeekBar(getContext());
    }
}
