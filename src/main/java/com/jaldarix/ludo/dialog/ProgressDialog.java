/*
 * Shows an indeterminate progress spinner, tinted with newYellowBlock, and an optional message in
 * a dialog using the progressTheme style. onCreate reads the message once: a non-null message is
 * shown, and null hides the text view.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldarix.ludo.R;

public class ProgressDialog extends Dialog {
    private CharSequence message;

    public ProgressDialog(Context context) {
        super(context, R.style.progressTheme);
    }

    /**
     * Only stores the text. Call it before the dialog is first created, because a later call does
     * not update a view that is already built.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        // SRC_IN gives the spinner drawable the colour newYellowBlock while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.newYellowBlock), PorterDuff.Mode.SRC_IN);
        TextView progressText = (TextView) findViewById(R.id.progressText);
        if (message != null) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(message);
        }else{
            progressText.setVisibility(View.GONE);
        }

    }
}
