package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small working replacement for the material design library's progress dialog: a spinner and
 * its title, driven by show() and dismiss().
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout layout = new LinearLayout(context);
        layout.setPadding(32, 32, 32, 32);
        layout.addView(new ProgressBar(context));
        final TextView text = new TextView(context);
        text.setText(title);
        layout.addView(text);
        setContentView(layout);
    }
}
