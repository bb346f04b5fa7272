/*
 * Inflates the dialog_coming_soon layout and shows it, with no further logic.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.jaldarix.ludo.R;

public class ComingSoonDialog extends Dialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_coming_soon);
    }

    protected ComingSoonDialog() {
        super(null);
    }
}
