/*
 * Tells the player they dropped a league. It shows the new league's name and badge next to the
 * badge of the league they left. The activity context is held through a weak reference that is
 * cleared on dismiss, and every view is filled only if that context is still reachable. setLeague
 * and setPreviousLeague must be called before the dialog is first shown, because onCreate reads
 * them once.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;

public class LeagueLevelDownDialog extends Dialog {

    /**
     * Weak so that a dialog which outlives its screen does not keep the Context alive. Once
     * cleared, getStoredContext returns null.
     */
    private final WeakReference<Context> contextRef;

    private int league;
    private int previousLeague;

    public LeagueLevelDownDialog(Context context) {
        super(context, R.style.SlidingDialog);
        this.contextRef = new WeakReference<>(context);
        // Clearing on dismiss means that if onCreate later runs again, it finds no context and
        // leaves the views as the layout defines them.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    LeagueLevelDownDialog.this.clearContext();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        } );
    }

    public void clearContext() {
        contextRef.clear();
    }

    public void setLeague(int league) {
        this.league = league;
    }

    public void setPreviousLeague(int previousLeague) {
        this.previousLeague = previousLeague;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_league_level_down);

        TextView levelText = (TextView) findViewById(R.id.level);
        ImageView leagueBadge = (ImageView) findViewById(R.id.league_badge);
        ImageView previousLeagueBadge = (ImageView) findViewById(R.id.pLeague_badge);

        // Without a context, no text or badge is set. The dialog still shows with the layout's
        // defaults.
        Context context = getStoredContext();
        if( context != null ) {
            // Builds the title from the tier name and the league word joined by a single space.
            levelText.setText( context.getString(LudoUtils.getTierNameRes(league)) + " " + context.getString( R.string.league ));
            GameImageUtils.loadResourceInto( context, GameImageUtils.getRankBadgeResource(league), leagueBadge );
            GameImageUtils.loadResourceInto( context, GameImageUtils.getRankBadgeResource(previousLeague), previousLeagueBadge );
        }
    }

    private Context getStoredContext() {
        return contextRef.get();
    }
}
