/*
 * A configurable confirmation dialog with yes, no and close buttons. Callers set its texts,
 * backgrounds, yes animation and visibility flags before it is first shown, because onCreate reads
 * those fields once to fill in the layout. After that, the setters only change fields and not the
 * views on screen. All three buttons share one click listener, which passes the view id to
 * handleButtonClick. That method then calls the matching ExitListener callback. The dialog also
 * plays the popup sound each time onCreate runs.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.SoundManager;

public class ExitDialog2 extends Dialog {

    private final Context context;

    private ExitListener listener;

    private String title, yesText, noText;
    private Drawable yesBackground, noBackground;
    private Animation yesAnimation, noAnimation;
    private CharSequence message;
    private boolean closeVisible;

    /**
     * Shared by the yes, no and close buttons. A click from a view that is not VISIBLE is dropped,
     * so a hidden button can never reach the listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getVisibility() == View.VISIBLE) {
                handleButtonClick(v.getId());
            }
        }
    };
    /**
     * Like the other configuration fields, this is only read in onCreate, so setNoHidden must be
     * called before the dialog is first shown.
     */
    private boolean noHidden;

    public ExitDialog2(Context context, int theme) {
        super(context, R.style.SlidingDialog);
        this.context = context;
    }

    public void setListener(ExitListener listener) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_exit);

        // Makes the window span the full screen width while its height follows the content. Any
        // exception here is only logged, so the rest of the layout setup still runs.
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp != null) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button yes = (Button)findViewById(R.id.yes_exitDialog);
        Button no = (Button)findViewById(R.id.no_exitDialog);
        TextView titleText = (TextView)findViewById(R.id.title);
        TextView messageText = (TextView)findViewById(R.id.message);
        // Each override is applied only when it was set, so a null field leaves the text or
        // background defined in the layout.
        if (title != null) {
            titleText.setText(title);
        }
        if (message != null) {
            messageText.setText(message);
        }
        if (yesText != null) {
            yes.setText(yesText);
        }
        if (noText != null) {
            no.setText(noText);
        }

        // GONE removes the no button from the layout, so it also takes up no space.
        if (noHidden) no.setVisibility(View.GONE);

        if (noBackground != null) {
            no.setBackground(noBackground);
        }
        if (yesBackground != null) {
            yes.setBackground(yesBackground);
        }

        // The animations start as soon as the content is built, which is before the window is
        // actually visible.
        if (yesAnimation != null) yes.startAnimation(yesAnimation);
        if (noAnimation != null) no.startAnimation(noAnimation);

        View close = (View)findViewById(R.id.close_exitDialog);

        // The close button gets a listener even when it is hidden. The visibility check in
        // clickListener is what keeps a hidden close button silent.
        yes.setOnClickListener(clickListener);
        no.setOnClickListener(clickListener);
        close.setOnClickListener(clickListener);

        // closeVisible defaults to false, so onCloseClicked can only fire once
        // setCloseVisible(true) has been called.
        if(closeVisible){
            close.setVisibility(View.VISIBLE);
        }
        else {
            close.setVisibility(View.GONE);
        }

        if (context != null) {
            SoundManager.getInstance().playPopup(context);
        }
    }

    /**
     * Maps the clicked id to exactly one callback. Nothing here dismisses the dialog, so closing
     * it is up to the listener. With no listener set, a click does nothing.
     */
    private void handleButtonClick(int id) {
        switch (id) {
            case R.id.yes_exitDialog:
                if (listener != null) {
                    listener.onYesClicked();
                }
                break;
            case R.id.no_exitDialog:
                if (listener != null) {
                    listener.onNoClicked();
                }
                break;
            case R.id.close_exitDialog:
                if (listener != null) listener.onCloseClicked();
                break;

        }
    }

    public void setNoHidden(boolean hidden) {
        this.noHidden=hidden;
    }


    public interface ExitListener {
        void onYesClicked();
        void onNoClicked();
        void onCloseClicked();
    }
}
