/*
 * Asks the player to confirm leaving a game in a full-width dialog with yes, no and close buttons,
 * and passes the choice to a GameExitListener. The hosting activity is held only through a weak
 * reference, which is cleared on dismiss so a dismissed dialog does not keep the activity
 * reachable. onCreate registers the dialog with the activity, then sets up the buttons, emphasis
 * animation, optional message and popup sound only while that activity is still referenced.
 * setMessage takes effect only if called before the dialog is first created. All three buttons
 * share one click listener that routes by view id.
 */
package com.jaldarix.ludo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.SoundManager;

import java.lang.ref.WeakReference;

public class GameExitDialog extends Dialog {
    private GameExitListener listener;
    private CharSequence message;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleButtonClick(v.getId());
        }
    };

    private final WeakReference<Activity> activityRef;

    public GameExitDialog(Context context, Activity act, int type) {
        super(context, R.style.SlidingDialog);
        activityRef = new WeakReference<>(act);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearActivity();
            }
        });
    }

    public void clearActivity() {
        activityRef.clear();
    }

    public void setListener(GameExitListener listener) {
        this.listener = listener;
    }

    public void setMessage(CharSequence msg) {
        message = msg;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_game_exit);
        // A failure while resizing the window or registering with the activity is logged and
        // skipped, so the buttons below are still set up.
        try {
            ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();

            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
            }

            Activity act = activityRef.get();
            if (act != null) ((MainActivity) act).registerDialog(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the weak reference is already empty, no button gets a listener and no sound plays, so
        // the dialog shows but taps do nothing.
        Context mContext = activityRef.get();

        if (mContext != null) {
            Button ok = findViewById(R.id.yes_exitDialog);
            Button no = findViewById(R.id.no_exitDialog);
            TextView textView = findViewById(R.id.message);
            Animation springButton = AnimationUtils.loadAnimation(mContext, R.anim.button_emphasis);

            ok.startAnimation(springButton);

            // A null or empty message keeps the layout's own text.
            if (message != null && message.length() > 0)
                textView.setText(message);

            ok.setOnClickListener(clickListener);
            no.setOnClickListener(clickListener);
            findViewById(R.id.close_exitDialog).setOnClickListener(clickListener);

            SoundManager.getInstance().playPopup(mContext);
        }
    }

    private void handleButtonClick(int id) {
        // With no listener set, every click is ignored; no case dismisses the dialog here.
        switch (id) {
            case R.id.no_exitDialog:
                if (listener != null) listener.onCancel();
                break;
            case R.id.yes_exitDialog:
                if (listener != null) listener.onConfirm();
                break;
            // The close button reports a cancel, the same as the no button.
            case R.id.close_exitDialog:
                if (listener != null) listener.onCancel();
                break;
        }
    }

    public interface GameExitListener {
        void onConfirm();

        void onCancel();
    }
}
