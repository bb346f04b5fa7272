/*
 * Shows the league result after a season, covering both moving up and staying in the same league.
 * It also controls the gem reward and the crystal badge extras, and it writes claim state to
 * AppPreferences. The setters for league, newLeague, rank and gems must all run before the first
 * show, because onCreate reads them once to choose visibilities and texts. The Context is held
 * weakly and cleared on dismiss; when it is gone, only the collect and share handlers are
 * attached. Clicks go to a LevelUpListener, and share passes along the body view and the rank.
 */
package com.jaldarix.ludo.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;

public class LeagueLevelUpDialog extends Dialog {

    private final WeakReference<Context> contextRef;

    private int league;
    private int newLeague;
    private int rank;
    /**
     * This amount is not shown by the dialog. It is only written to AppPreferences as the claimed
     * reward string when no gem reward applies.
     */
    private int gems;

    /**
     * Kept as a field so the share handler can pass this view to the listener.
     */
    private View body;

    private LevelUpListener listener;

    public LeagueLevelUpDialog(Context context) {
        super( context, R.style.SlidingDialog );
        this.contextRef = new WeakReference<>(context);
        setOnDismissListener( new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LeagueLevelUpDialog.this.clearContext();
            }
        } );
    }

    public void setLeague(int league) {
        this.league = league;
    }

    public void setNewLeague(int newLeague) {
        this.newLeague = newLeague;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setGems(int gems) {
        this.gems = gems;
    }

    public void setListener(LevelUpListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_league_level_up);

        TextView levelText = (TextView) findViewById(R.id.level);
        ImageView leagueBadge = (ImageView) findViewById(R.id.league_badge);
        ImageView previousLeagueBadge = (ImageView) findViewById(R.id.pLeague_badge);
        TextView gems = (TextView) findViewById( R.id.gems );
        TextView rankText = (TextView) findViewById( R.id.rank );
        Button collect = (Button) findViewById( R.id.collect );
        Button share = (Button) findViewById( R.id.share );
        View gemIcon = findViewById( R.id.gemIcon );
        View gemsStart = findViewById( R.id.gemsStart );
        View gemsEnd = findViewById( R.id.gemsEnd );
        View badge;
        body = findViewById( R.id.body );
        TextView levelText2 = (TextView) findViewById( R.id.levelNote );
        View plus = findViewById( R.id.plus );
        View crystalBadge = findViewById( R.id.crystalBadge );
        badge = findViewById( R.id.badge );
        View one = findViewById( R.id.one );
        TextView butYouAreToo = (TextView) findViewById( R.id.levelIntro );
        View arrow = findViewById( R.id.arrow );
        View sLeagueTo = findViewById( R.id.sLeagueTo );
        ImageView psLeague_badge = (ImageView) findViewById( R.id.psLeague_badge );
        View rays = findViewById( R.id.rays );

        Context context = getStoredContext();
        if( context != null ) {
            levelText.setText( context.getString(LudoUtils.getTierNameRes(league)) + " " + context.getString( R.string.league ));
            // A positive rank counts as a placement. Zero or below shows the not-played text, and
            // the note changes from congratulations to good job.
            rankText.setText( rank > 0 ? context.getString( R.string.leagueRankFiller, String.valueOf( rank )) : context.getString( R.string.notPlayedLastWeek ) );
            if( rank > 0 )
                levelText2.setText( R.string.congratulations );
            else
                levelText2.setText( R.string.goodJob );
            // Same league means the player stayed. The arrow, rays and left badge are hidden, and
            // the stay label with its own badge is shown instead.
            if( newLeague == league ) {
                sLeagueTo.setVisibility(View.VISIBLE);
                psLeague_badge.setVisibility( View.VISIBLE );
                arrow.setVisibility( View.GONE );
                previousLeagueBadge.setVisibility( View.INVISIBLE );
                rays.setVisibility( View.INVISIBLE);
                leagueBadge.setImageResource( GameImageUtils.getRankBadgeResource(league) );
                psLeague_badge.setImageResource(GameImageUtils.getRankBadgeResource( newLeague ) );
                // 6 is the top league
                if( newLeague == 6 )
                    butYouAreToo.setText( R.string.youAreOnTopLeague );
                else {
                    butYouAreToo.setText(R.string.butYouAreStillOn);
                    // A stay below league 6 clears the claim flag and stores the gem amount as the
                    // claimed reward when the rank earns no gem reward.
                    if( rank <= 0 || rank > AppPreferences.getInstance().getMaxLeagueRewardRank() ) {
                        AppPreferences.getInstance().setCanClaimLeagueData( false );
                        AppPreferences.getInstance().setClaimedRewardLeague( String.valueOf( this.gems ));
                    }
                }
            } else {
                // A league change shows the arrow and spins the rays a full turn every 20000 ms,
                // repeating forever. The pLeague_badge view receives the newLeague badge.
                sLeagueTo.setVisibility(View.GONE);
                psLeague_badge.setVisibility( View.GONE );
                arrow.setVisibility( View.VISIBLE );
                previousLeagueBadge.setVisibility( View.VISIBLE );
                rays.setVisibility( View.VISIBLE);
                GameImageUtils.rotateView( rays, 0f, 360f, 0.5f, 0.5f, 20000, ObjectAnimator.INFINITE );
                leagueBadge.setImageResource( GameImageUtils.getRankBadgeResource(league) );
                previousLeagueBadge.setImageResource(GameImageUtils.getRankBadgeResource( newLeague ) );
            }
            // The gem row and collect button appear only for a rank from 1 up to the reward limit.
            // A larger positive rank leaves them at their layout visibility.
            if( rank > 0 ) {
                boolean showGem = false;
                if ( rank <= AppPreferences.getInstance().getMaxLeagueRewardRank() ) {
                    gems.setText( LudoUtils.getRankRewardText( context, newLeague, rank ) );
                    gems.setVisibility( View.VISIBLE );
                    gemIcon.setVisibility( View.VISIBLE );
                    gemsStart.setVisibility( View.VISIBLE );
                    gemsEnd.setVisibility( View.VISIBLE );
                    collect.setVisibility( View.VISIBLE );
                    showGem = true;
                }

                // Crystal badge extras apply only when the player stays in league 6 and the stored
                // badge rank is at least this rank. Example: with a badge rank of 3, rank 2
                // qualifies and rank 5 does not. The plus sign links the badge to gems, so it
                // appears only when the gem row was also shown.
                if( league == newLeague && newLeague == 6 ) {
                    if ( AppPreferences.getInstance().getLeagueBadgeRank() >= rank ) {
                        if (showGem)
                            plus.setVisibility(View.VISIBLE);
                        crystalBadge.setVisibility(View.VISIBLE);
                        badge.setVisibility( View.VISIBLE );
                        one.setVisibility( View.VISIBLE );
                        gemsStart.setVisibility( View.VISIBLE );
                        gemsEnd.setVisibility( View.VISIBLE );
                        collect.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With no placement, the claim flag is cleared and the gems value is stored as the
                // claimed reward. Every reward and badge view is hidden, including collect.
                AppPreferences.getInstance().setCanClaimLeagueData(false);
                AppPreferences.getInstance().setClaimedRewardLeague( String.valueOf( this.gems ));
                gems.setVisibility(View.GONE);
                gemIcon.setVisibility( View.GONE );
                gemsStart.setVisibility( View.GONE );
                gemsEnd.setVisibility( View.GONE );
                collect.setVisibility( View.GONE );
                plus.setVisibility(View.GONE);
                crystalBadge.setVisibility(View.GONE);
                badge.setVisibility( View.GONE );
                one.setVisibility( View.GONE );
            }
        }
        collect.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility check means a hidden collect button never reaches the listener.
                if( v.getVisibility() == View.VISIBLE && listener != null )
                    listener.onCollect();
            }
        } );
        share.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler gets the same visibility guard, but share's visibility is never
                // changed here, so it depends on the layout.
                if( v.getVisibility() == View.VISIBLE && listener != null )
                    listener.onShare( body, rank );
            }
        } );
    }

    private Context getStoredContext() {
        return contextRef.get();
    }

    public void clearContext() {
        contextRef.clear();
    }

    public interface LevelUpListener {
        void onCollect();
        void onShare( View body, int rank );
    }

}
