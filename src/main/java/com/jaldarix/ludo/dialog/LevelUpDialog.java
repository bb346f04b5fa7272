/*
 * Full-screen level-up celebration. It displays the level, spins a rays image without end, and
 * plays the level-up sound once on creation. setLevel must run before the first show. The Context
 * is held weakly and cleared on dismiss, so the message text and the sound depend on it still
 * being reachable. The share button only notifies a ShareListener.
 */
package com.jaldarix.ludo.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.SoundManager;

import java.lang.ref.WeakReference;

public class LevelUpDialog extends Dialog {

    private final WeakReference<Context> contextRef;

    private String level;

    private ShareListener listener;

    public LevelUpDialog(Context context, int theme) {
        // The dialog always uses the full-screen transparent style.
        super( context, R.style.newFullScreenTransparentDialog );
        this.contextRef = new WeakReference<>(context);
        setOnDismissListener( new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    LevelUpDialog.this.clearContext();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        } );
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_level_up);
        // The rays start spinning as soon as the content is set, before any level text is filled.
        animateRays( findViewById( R.id.levelUpRays ));

        TextView levelText = (TextView) findViewById( R.id.levelTextView_levelUp );
        TextView butYouAreToo = (TextView) findViewById( R.id.levelUpMsg );

        findViewById( R.id.share_levelUp).setOnClickListener( (view) -> {
            if( listener != null )
                listener.onShare();
        } );
        // With a null level, both texts keep their layout values. The level text itself needs no
        // context, but the formatted message does.
        if( level != null ) {
            levelText.setText( level );
            Context context = contextRef.get();
            if( context != null ) {
                butYouAreToo.setText( context.getString( R.string.youHaveReachedToLevel, level ));
            }
        }
        // Looked up again because the sound plays whether or not a level was set.
        Context context = contextRef.get();
        if( context != null )
            SoundManager.getInstance().playLevelUp( context );
    }

    /**
     * One full turn about the view's centre every 10000 ms, repeating indefinitely.
     */
    private void animateRays( View view ) {
        GameImageUtils.rotateView( view, 0, 360, 0.5f, 0.5f, 10000, ObjectAnimator.INFINITE );
    }

    public interface ShareListener {
        void onShare();
    }

    public void clearContext() {
        contextRef.clear();
    }
}
