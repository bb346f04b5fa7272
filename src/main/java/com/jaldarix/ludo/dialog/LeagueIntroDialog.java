/*
 * Plain dialog introducing the league, built with the sliding dialog style and stretched to full
 * width with wrapped height. Its know-more button only notifies a KnowMoreListener and leaves the
 * dialog open. The close button dismisses it.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.jaldarix.ludo.R;

public class LeagueIntroDialog extends Dialog {

    private KnowMoreListener knowMoreListener;

    /**
     * Passes the sliding dialog style to the base Dialog constructor.
     */
    public LeagueIntroDialog(Context context) {
        super(context, R.style.SlidingDialog);
    }

    public void setKnowMoreListener(KnowMoreListener knowMoreListener) {
        this.knowMoreListener = knowMoreListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_league_intro);
        final WindowManager.LayoutParams params;
        // The catch covers a missing window, in which case the dialog keeps its default size.
        try {
            params = getWindow().getAttributes();
            if( params != null ) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(params);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        // When no listener is set, the click does nothing. The dialog stays open either way.
        findViewById(R.id.knowMore).setOnClickListener( (view) -> {
            if( knowMoreListener != null)
                knowMoreListener.onKnowMore();
        } );
        findViewById( R.id.close_leagueIntroDialog).setOnClickListener( (view) -> {
            try {
                LeagueIntroDialog.this.dismiss();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        } );
    }

    public interface KnowMoreListener {
        void onKnowMore();
    }
}
