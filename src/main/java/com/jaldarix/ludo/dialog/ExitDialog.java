/*
 * A full-width yes/no prompt. Its title, message, button texts, backgrounds and animations, and
 * whether the no and close buttons show, are stored by setters and only applied in onCreate, so
 * they must be set before the dialog is first shown. Every button goes through one click listener
 * to handleClick, which maps the close and yes buttons to onYes and the no button to onNo.
 * Cancelling the dialog also reports onYes. Button taps do not dismiss the dialog; that is left to
 * the listener.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.SoundManager;

public class ExitDialog extends Dialog {
    private final Context context;
    private ExitDialogListener listener;

    private String title, yesText, noText;
    private Drawable yesBackground, noBackground;
    private Animation yesAnimation, noAnimation;
    private CharSequence message;
    /**
     * Defaults to false, so the close button stays hidden unless setCloseVisible(true) is called
     * before showing.
     */
    private boolean closeVisible;
    /**
     * When true, the no button is removed from the layout (GONE).
     */
    private boolean noHidden;

    public interface ExitDialogListener {
        void onYes();

        void onNo();
    }

    public ExitDialog(Context context, int theme) {
        super(context, R.style.SlidingDialog);
        this.context = context;

        // Cancelling, for example with the back key, calls onYes, the same as the close and yes
        // buttons.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface arg0) {
                if (listener != null)
                    listener.onYes();
            }
        });
    }

    public void setListener(ExitDialogListener listener) {
        this.listener = listener;
    }

    public void setCloseVisible(boolean closeVisible) {
        this.closeVisible = closeVisible;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public void setMessage (CharSequence message) {
        this.message = message;
    }

    public void setYesText (String text) {
        this.yesText = text;
    }

    public void setNoText (String text) {
        this.noText = text;
    }

    public void setYesBackground(Drawable background) {
        this.yesBackground = background;
    }

    public void setNoBackground(Drawable background) {
        this.noBackground = background;
    }

    public void setYesAnimation (Animation animation) { this.yesAnimation = animation; }

    public void setNoHidden(boolean hidden) {
        this.noHidden=hidden;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_exit);

        try {
            // Stretches the window to full width and wraps its height to the content.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            if (layoutParams != null) {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button yesButton = (Button) findViewById(R.id.yes_exitDialog);
        final Button noButton = (Button) findViewById(R.id.no_exitDialog);

        // The yes button always starts with the emphasis animation. A yesAnimation set through the
        // setter replaces it below, because startAnimation swaps the running animation.
        Animation emphasize = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
        yesButton.startAnimation(emphasize);
        yesButton.setOnClickListener(clickListener);

        noButton.setOnClickListener(clickListener);

        TextView titleText = (TextView)findViewById(R.id.title);
        TextView messageText = (TextView)findViewById(R.id.message);
        // Setters left null keep the layout's default texts and backgrounds.
        if (title != null) {
            titleText.setText(title);
        }
        if (message != null) {
            messageText.setText(message);
        }
        if (yesText != null) {
            yesButton.setText(yesText);
        }
        if (noText != null) {
            noButton.setText(noText);
        }

        if (noHidden) noButton.setVisibility(View.GONE);

        if (noBackground != null) {
            noButton.setBackground(noBackground);
        }
        if (yesBackground != null) {
            yesButton.setBackground(yesBackground);
        }

        if (yesAnimation != null) yesButton.startAnimation(yesAnimation);
        if (noAnimation != null) noButton.startAnimation(noAnimation);

        View close = (View)findViewById(R.id.close_exitDialog);
        close.setOnClickListener(clickListener);

        if(closeVisible){
            close.setVisibility(View.VISIBLE);
        }
        else {
            close.setVisibility(View.GONE);
        }

        // Plays the popup sound each time onCreate runs.
        if (context != null)
            SoundManager.getInstance().playPopup(context);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v.getId());
        }
    };

    /**
     * Maps a view id to a callback. Ids other than the three buttons are ignored, and nothing
     * happens without a listener.
     */
    private void handleClick(int id) {
        switch (id) {
            case R.id.close_exitDialog: {
                if (listener != null)
                    listener.onYes();
                break;
            }
            case R.id.no_exitDialog: {
                if (listener != null)
                    listener.onNo();
                break;
            }
            case R.id.yes_exitDialog: {
                if (listener != null)
                    listener.onYes();
                break;
            }
        }
    }
}
