/*
 * Holds nine checkable debug options in a sliding dialog. onCreate finds all nine views, calls
 * refreshOptions once, and then attaches one shared listener. The listener forwards clicks only
 * from visible options to onOptionClick, which calls refreshOptions again.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.jaldarix.ludo.R;

public class DebugDialog extends Dialog {

    /**
     * The nine views are assigned in onCreate and are null before it runs.
     */
    private CheckedTextView option1, option2, option3, option4, option5, option6, option7, option8, option9;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks from hidden options are ignored.
            if (view.getVisibility() == View.VISIBLE)
                onOptionClick(view);
        }
    };

    public DebugDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_debug);
        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);
        option4 = findViewById(R.id.option4);
        option5 = findViewById(R.id.option5);
        option6 = findViewById(R.id.option6);
        option7 = findViewById(R.id.option7);
        option8 = findViewById(R.id.option8);
        option9 = findViewById(R.id.option9);
        // This runs before the listeners are attached, so the options reflect the current state
        // before any click can arrive.
        refreshOptions();

        option1.setOnClickListener(clickListener);
        option2.setOnClickListener(clickListener);
        option3.setOnClickListener(clickListener);
        option4.setOnClickListener(clickListener);
        option5.setOnClickListener(clickListener);
        option6.setOnClickListener(clickListener);
        option7.setOnClickListener(clickListener);
        option8.setOnClickListener(clickListener);
        option9.setOnClickListener(clickListener);
    }

    private void refreshOptions() {
    }

    private void onOptionClick(View view) {
        refreshOptions();
    }
}
