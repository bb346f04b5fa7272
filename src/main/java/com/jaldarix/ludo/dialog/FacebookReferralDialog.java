/*
 * Shows a full-width sliding dialog that greets a user by name and lists six perks for accepting a
 * referral. It only reports back: the accept button calls onAccept, while the close button and
 * cancelling (such as back) call onClose. The caller must call setName and setListener before the
 * dialog is created, because onCreate reads the name once. Both cancel and dismiss clear the
 * weakly held context.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaldarix.ludo.R;

import java.lang.ref.WeakReference;

public class FacebookReferralDialog extends Dialog {

    public interface FacebookReferralListener {
        void onAccept();

        void onClose();
    }

    /**
     * Optional; each button and the cancel path check it for null, so with no listener the clicks
     * do nothing.
     */
    private FacebookReferralListener listener;
    /**
     * Read once in onCreate; string concatenation shows a null name as the text null.
     */
    private String name;
    private final WeakReference<Context> contextRef;

    public FacebookReferralDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
        contextRef = new WeakReference<>(context);
        // Cancelling counts as closing: it drops the context and tells the listener onClose, the
        // same callback as the close button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                contextRef.clear();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        // Dismissal only drops the context; it does not notify the listener.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                contextRef.clear();
            }
        });
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListener(FacebookReferralListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_facebook_referral);
        try {
            // Runs after setContentView here, still widening the window to full width; failures
            // are only logged.
            ViewGroup.LayoutParams params = getWindow().getAttributes();
            if (params != null) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView nameView = (TextView) findViewById(R.id.name);
        TextView message = (TextView) findViewById(R.id.message);
        // If the context was already cleared, the name and perk texts keep whatever the layout
        // defines.
        Context context = contextRef.get();
        if (context != null) {
            nameView.setText(context.getString(R.string.congrats) + " " + name);
            // Starts with a blank line, then the six perk strings one per line, with no trailing
            // newline after the last.
            String messageText = "\n";
            messageText += context.getString(R.string.fbPerk1) + "\n";
            messageText += context.getString(R.string.fbPerk2) + "\n";
            messageText += context.getString(R.string.fbPerk3) + "\n";
            messageText += context.getString(R.string.fbPerk4) + "\n";
            messageText += context.getString(R.string.fbPerk5) + "\n";
            messageText += context.getString(R.string.fbPerk6);
            message.setText(messageText);
        }
        // Only notifies the listener; the dialog stays open unless the listener closes it.
        findViewById(R.id.yes_fbReferralDialog).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAccept();
                        }
                    }
                }
        );
        // Calls the same onClose as cancelling, but through a click instead of the cancel
        // listener.
        findViewById(R.id.close_fbReferralDialog).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClose();
                        }
                    }
                }
        );
    }
}
