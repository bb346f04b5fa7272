/*
 * Shows a non-cancelable dialog listing new items and, until terms have been accepted, a checkbox
 * and an underlined terms link. The accepted flag lives in AppPreferences: the checkbox writes it
 * on every change, and the OK button writes true once the user may proceed. The host supplies a
 * WhatsNewListener to react to OK and to terms taps. The dialog does not dismiss itself, so the
 * listener decides what happens next. After layout, the scroll view jumps to the bottom and then
 * animates back to the top.
 */
package com.jaldarix.ludo.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.ToastManager;

public class WhatsNewDialog extends Dialog {
    private final Context context;
    private WhatsNewListener listener;
    private CheckBox checkBox;
    private ScrollView scrollView;

    public WhatsNewDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
        // With cancel disabled, back presses and outside taps do not close the dialog, so closing
        // is left to the host through the listener.
        setCancelable(false);
        this.context = context;
    }

    public interface WhatsNewListener {
        void onConfirmClicked();

        void onTermsClicked();
    }

    public void setListener(WhatsNewListener listener) {
        this.listener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_whats_new_2);
        checkBox = (CheckBox) findViewById(R.id.tNcCheckbox_whatsNew);
        TextView tncTextView = (TextView) findViewById(R.id.tncMessage_whatsNew);
        // OR-ing in the underline flag keeps the existing paint flags while underlining the terms
        // text.
        tncTextView.setPaintFlags(tncTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        scrollView = (ScrollView) findViewById(R.id.newItemsScroller);

        // If terms were accepted earlier, the checkbox and link are hidden, and the OK check below
        // lets the user through without them.
        if(AppPreferences.getInstance().isTermsAndConditions()) {
            checkBox.setVisibility(View.GONE);
            tncTextView.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            tncTextView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.ok_whatsNew1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // OK is blocked only when the box is unchecked and the stored flag is false. For
                // example, an earlier acceptance with the box hidden passes straight through. The
                // toast needs the application context for its string and is skipped when that
                // context is null.
                if (!checkBox.isChecked() && !AppPreferences.getInstance().isTermsAndConditions()) {
                    if(LudoApp.getAppContext() != null) {
                        ToastManager.getInstance().showMessage(LudoApp.getAppContext().getString(R.string.tNcNonAgreementMsg), false);
                    }

                } else {
                    // Writing true here also covers the hidden-checkbox case, where the flag is
                    // already true.
                    AppPreferences.getInstance().setTermsAndConditions(true);
                    if (listener != null) {
                        listener.onConfirmClicked();
                    }
                }
            }
        });

        tncTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTermsClicked();
                }
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    if (LudoApp.getAppContext() != null && buttonView != null) {
                                                        // Saves the live checked state, so unchecking after
                                                        // checking stores false again and OK will then
                                                        // refuse.
                                                        AppPreferences.getInstance().setTermsAndConditions(buttonView.isChecked());
                                                    }
                                                }
                                            });

        // Posting waits until the scroll view is laid out, so fullScroll knows the content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null) {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    animateScrollBack();
                }
            }
        });
    }

    private void animateScrollBack() {
        // After a 500 ms pause, scrollY is animated from its bottom position back to 0 over 1000
        // ms.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null) {
                    ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
                    anim.setDuration(1000).start();
                }
            }
        }, 500);
    }
}
