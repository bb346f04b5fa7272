package com.jaldarix.ludo.screen;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TooltipManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the board, the seat avatars and the per-seat emote and gift animations, all mapped through
 * boardRotation from engine seat index to on-screen corner.
 */
public class GameFragment2 extends Fragment
{
    /**
     * Milliseconds a received gift icon stays up after the most recent gift aimed at that seat;
     * each new gift restarts the count.
     */
    private static final long PAUSE_GIFT_TIME = 5000L;

    private static final String SHAKE_ANIM_TEARS = "tears.json";

    /**
     * Emote type codes arrive as strings; playActionAnimation switches on these exact values, and
     * any other code plays nothing.
     */
    private static final String ACTION_HEART = "4";
    private static final String ACTION_DOLL = "3";
    private static final String ACTION_GIFT = "2";
    private static final String ACTION_SHAKE = "1";

    private static final int SEAT_0 = 0;
    private static final int SEAT_1 = 1;
    private static final int SEAT_2 = 2;
    private static final int SEAT_3 = 3;

    /**
     * Same "what" value is used to post and to remove the delayed move sync, so scheduleMoveSync
     * and cancelScheduledSync must agree on it.
     */
    private static final int MSG_SEND_MOVE = 11;

    private static final long LOW_COIN_THRESHOLD = 10000L;

    public static HashMap<Integer, int[]> safePositions;
    public static HashMap<Integer,int[]> startPositions;

    private PlayerTurn gameEngine;
    private View boardRoot;
    private RelativeLayout boardLayout;
    private BoardView boardView2;
    private View boardPanel;
    private View overlayView;
    private View headerView;
    private View footerView;
    private View contentView;

    private boolean isActive;
    private boolean attached;
    private boolean timerStarted;

    private TextView infoLabel;
    private TextView hintLabel;
    private TextView statusLabel;

    private TextView countdownLabel;
    private TextView coinsLabel;

    private ImageView gift3Icon;
    private ImageView bonusIcon;

    private GameView gameController;
    private TooltipManager boardLayoutHelper;

    private View playerDpParentTopLeft;
    private View playerDpParentTopRight;

    private ImageView avatarBottom;
    private ImageView arrowImage;
    private ImageView avatarFour;
    private ImageView avatarLeft;
    private View drawBanner;
    private View loseBanner;

    private View bottomLeftPlayerView;
    private View bottomRightPlayerView;
    private View seat3Container;

    private LottieAnimationView dpAnimationTopLeft;
    private LottieAnimationView dpAnimationTopRight;
    private LottieAnimationView dpAnimationBottomRight;
    private LottieAnimationView confettiView;
    private View confettiRoot;

    private ImageView giftViewTopRight;
    private ImageView giftViewTopLeft;
    private ImageView giftViewBottomLeft;
    private ImageView giftViewBottomRight;

    private float boardRotation;

    private boolean isSendToAll;
    private View checkBox;
    private View giftPanel;
    private String selectedGift;

    private MoveSyncHandler bundleHandler;
    private Bundle savedState;
    private GameState lastTurn;
    private String lastMoveId;
    private String endToken;
    private String lastMessage;

    private Handler handlerOne;
    private Handler handlerTwo;
    private Handler handlerThree;
    private Handler handlerFour;

    private ArrayList<View> animatingViews;

    /**
     * Each hide runnable is kept in a field so removeCallbacks can match the very instance that
     * was posted.
     */
    private Runnable noMoveRunnable = new Runnable() {
        @Override
        public void run() {
            handleNoMoveAvailable();
        }
    };
    private Runnable hideGiftBottomRightRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewBottomRight.setVisibility(View.GONE);
        }
    };
    private Runnable hideGiftBottomLeftRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewBottomLeft.setVisibility(View.GONE);
        }
    };
    private Runnable hideGiftTopRightRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewTopRight.setVisibility(View.GONE);
        }
    };
    private Runnable hideGiftTopLeftRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewTopLeft.setVisibility(View.GONE);
        }
    };

    private void notifyMainActivity() {
        // The cast to MainActivity and the activity calls sit inside the try, so a host of another
        // type is caught here rather than thrown.
        try
        {
            // The state is set to 1 only while the host reports a game in progress; otherwise
            // nothing changes.
            if((getActivity()!=null)&&((MainActivity)getActivity()).isGameInProgress())
                ((MainActivity)getActivity()).setGameState(1);
        }
        catch (Exception e)
        {
           com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    private void updateCoinCount()
    {
        if(getContext() == null)
        {
            return;
        }

        // The label tag holds a Long when the count is valid and an Integer 0 otherwise, so code
        // that reads the tag back has to accept both boxed types.
        if((coinsLabel!=null))
        {
            Account account = AppPreferences.getInstance().getUserStats();

            if(account!=null)
            {
                long coins = account.getGems();
                // A negative count is shown as 0; zero itself still goes through the compact
                // formatter.
                if(coins > -1L)
                {
                    coinsLabel.setTag(coins);
                    // Spaces produced by the formatter are stripped so the short form fits the
                    // label.
                    coinsLabel.setText(LudoUtils.formatCompactNumber(coins,LOW_COIN_THRESHOLD).replace(" ",""));
                }
                else
                {
                    coinsLabel.setTag(0);
                    coinsLabel.setText(String.valueOf(0));
                }
            }
            else
            {
                coinsLabel.setTag(0);
                coinsLabel.setText(String.valueOf(0));
            }
        }

    }

    private void resetTurnState()
    {
        if(getContext() == null)
        {
            return;
        }
        // Timer is stopped before the label is cleared so no pending tick can write the old value
        // back.
        stopCountdown();

       countdownLabel.setText("");

        if(gameController!=null)
        {
            gameController.pause();
        }
    }


    private void scheduleMoveSync() {
        // obtainMessage ties the message to bundleHandler, so only that handler receives it and
        // removeMessages can find it.
        final Message message = bundleHandler.obtainMessage(MSG_SEND_MOVE);
        message.what = MSG_SEND_MOVE;
        final Bundle bundle = new Bundle();

        bundle.putString("rcd_move", new Gson().toJson(lastTurn));
        bundle.putString("rcvd_timer", lastMessage);
        bundle.putString("pId", gameEngine.getPlayerKey());
        bundle.putInt("pCount", gameEngine.getPlayerCount());
        bundle.putLong("ct", System.currentTimeMillis());
        bundle.putString("rcd_md", lastMoveId);
        bundle.putString("rcd_ud", endToken);
        bundle.putInt("mt", gameEngine.getGameType());

        // A copy of the outgoing bundle is kept in savedState before the original is handed to the
        // message.
        savedState = (Bundle) bundle.clone();
        message.setData(bundle);


        // Sent after one second; cancelScheduledSync within that window drops it.
        bundleHandler.sendMessageDelayed(message,1000L);

        // The pending fields are cleared only after they were copied into the bundle, so the next
        // move starts from null values.
        lastTurn = null;
        lastMoveId = null;
        endToken = null;
        lastMessage = null;


    }


    private void cancelScheduledSync() {
        bundleHandler.removeMessages(MSG_SEND_MOVE);
    }

    private boolean isNexus7Device() {
        final String deviceName = android.os.Build.MODEL;
        return deviceName.equalsIgnoreCase("nexus 7");
    }

    private void playTapBounce(View child)
    {

        // Scales only Y, from 80% to full height, pivoted at the view's bottom-right corner. 150
        // ms with 16 reverse repeats gives 17 runs, about 2.55 s of bouncing.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f,1f,0.8f,1f, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF,1f);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setDuration(150);
        scaleAnimation.setRepeatCount(16);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        // Clearing first stops an earlier emote on the same view before this one starts.
        child.clearAnimation();
        child.startAnimation(animationSet);

        SoundManager.getInstance().playLaughing(getContext());


    }

    private void playTearsEffect(View parent,final LottieAnimationView child)
    {
        // 100 ms with 12 reverse repeats is 13 runs, about 1.3 s, which ends before the 1.5 s hide
        // below.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f,1f,0.8f,1f, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF,1f);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(12);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        parent.startAnimation(scaleAnimation);
        child.setVisibility(View.VISIBLE);


        // Loading is asynchronous, so the composition may begin after the view is already visible;
        // repeat count 0 plays the tears once.
        loadLottieAnimation(child,getContext(),SHAKE_ANIM_TEARS,0);
        child.setSpeed(0.8f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped once the fragment has no context, so a detached fragment never touches
                // the view.
                if(getContext() == null)
                {
                    return;
                }
                child.setVisibility(View.INVISIBLE);
            }
        },1500);

        SoundManager.getInstance().playCrying(getContext());

    }

    private void playSmokeEffect(final ImageView child, View parent)
    {


        // Shakes the avatar 5 px left and right; 50 ms with 10 reverse repeats is 11 runs, about
        // 0.55 s. The later setFillAfter(false) is the value in effect.
        TranslateAnimation animation = new TranslateAnimation(-5.0f, 5.0f, 0.0f, 0.0f);
        animation.setFillAfter(true);
        animation.setRepeatCount(10);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(50);
        animation.setFillAfter(false);

        child.startAnimation(animation);
        child.setColorFilter(Color.parseColor("#88FF4081"));
        // Particles need an Activity; without one only the shake, tint and sound play.
        if(getActivity() != null)
        {
            ParticleSystem particleSystem = new ParticleSystem(getActivity(),3, R.drawable.smoke, 2000L);
            particleSystem.a(-0.025f, 0.025f, -0.06f, -0.08f).a(0.0001f, 30).a(0, 360).a(new AlphaModifier(255, 0, 1000L, 2000L)).a(new ScaleModifier(0.5f, 2.0f, 0L, 1000L)).a(parent, 3);
            ParticleSystem particleSystem2 = new ParticleSystem(getActivity(),3, R.drawable.smoke, 2000L);
            particleSystem2.a(-0.025f, 0.025f, -0.06f, -0.08f).a(0.0001f, 320).a(0, 360).a(new AlphaModifier(255, 0, 1000L, 2000L)).a(new ScaleModifier(0.5f, 2.0f, 0L, 1000L)).a(parent, 3);
        }

        SoundManager.getInstance().playAngry(getContext());
        // The tint is removed after 2 s, the same length as the particle lifetime given above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                child.setColorFilter(null);


            }
        },2000);



    }

    private void playRotateBounce(final View parent)
    {
        // Tips the view 90 degrees about its centre while lifting it 3 px, both over 200 ms.
        RotateAnimation rotateAnimation = new RotateAnimation(0,90, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(200L);
        rotateAnimation.setInterpolator(new BounceInterpolator());
        rotateAnimation.setFillAfter(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(0f,
                0f, 0f, -3f); //x +ve right, x -ve left, y+ve down, -ve up
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);

        // A set built with true shares its own interpolator, so the DecelerateInterpolator set
        // below applies to both children in place of the rotation's BounceInterpolator.
        AnimationSet animationSet = new AnimationSet(true);

        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        parent.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Second phase starts from 90 degrees, where the first left the view. 80 ms with
                // 15 repeats is 16 runs, about 1.28 s of spinning.
                RotateAnimation rotateAnimation2 = new RotateAnimation(90,-360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                rotateAnimation2.setDuration(80);
                rotateAnimation2.setRepeatCount(15);
                rotateAnimation2.setInterpolator(new LinearInterpolator());
                rotateAnimation2.setFillAfter(true);

                // The 20 px drop back to rest begins 1 s in, near the end of the spin.
                TranslateAnimation translateAnimation2 = new TranslateAnimation(0f,
                        0f, -20f, 0f); //x +ve right, x -ve left, y+ve down, -ve up
                translateAnimation2.setStartOffset(1000);
                translateAnimation2.setDuration(200);
                translateAnimation2.setFillAfter(true);


                // Built with false, so each child keeps its own timing and interpolator.
                AnimationSet animationSet2 = new AnimationSet(false);
                animationSet2.addAnimation(rotateAnimation2);
                animationSet2.addAnimation(translateAnimation2);
                parent.startAnimation(animationSet2);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        SoundManager.getInstance().playRewardParticle(getContext());
    }


    /**
     * The callback fires later, and a null composition is ignored, leaving the view without a new
     * animation.
     */
    private void loadLottieAnimation(final LottieAnimationView lottieAnimationView, Context context, String animationName, final int repeatCount)
    {
        LottieComposition.Factory.fromAssetFileName(context,animationName,new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if(composition!=null)
                    setLottieComposition(lottieAnimationView,composition,repeatCount);
            }
        });


    }

    private void setLottieComposition(final LottieAnimationView lottieAnimationView, LottieComposition composition, int repeatCount)
    {
        lottieAnimationView.setComposition(composition);
        lottieAnimationView.c();
        lottieAnimationView.setRepeatCount(repeatCount);
    }

    private void playActionAnimation(View touchedView, ImageView imageView, View seat3Container, LottieAnimationView confettiView, String type)
    {
        // The overlay is hidden before every emote so a tears overlay from an earlier emote does
        // not carry over to another type.
        confettiView.setVisibility(View.INVISIBLE);

        switch (type)
        {
            case ACTION_SHAKE:
            {
                playTapBounce(touchedView);
                break;
            }
            case ACTION_GIFT:
            {
                playTearsEffect(touchedView,confettiView);
                break;
            }
            case ACTION_DOLL:
            {
                playSmokeEffect(imageView,seat3Container);
                break;
            }
            case ACTION_HEART:
            {
                playRotateBounce(touchedView);
                break;
            }
            default:
                break;
        }
    }

    public void onMoveReceived(String type,String playerId)
    {
        try
        {
            // Emotes are dropped while the board layout is hidden. A null boardLayout throws
            // inside the try and is caught below.
            if((type==null)||(playerId == null)||(gameEngine == null)||boardLayout.getVisibility() != View.VISIBLE|| type.isEmpty())
            {
                return;
            }

            // The seat index from the engine is rotated into a screen corner by playSeatAnimation.
            int playerPosition = gameEngine.getPlayerIndex(playerId);

            playSeatAnimation(playerPosition, type);
        }
        catch (Exception e)
        {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    /**
     * Maps engine seat to screen corner for the current rotation. At 0 degrees seat 0 is
     * bottom-left; at 270 every seat moves one corner on, so seat 1 becomes bottom-left. Other
     * rotation values play nothing. This table must stay in step with getSeatLocation.
     */
    private void playSeatAnimation(int playerPosition, String type)
    {
        if(boardRotation == 0)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                case SEAT_1:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                case SEAT_2:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                case SEAT_3:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 270)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                case SEAT_1:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                case SEAT_2:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                case SEAT_3:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 180)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                case SEAT_1:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                case SEAT_2:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                case SEAT_3:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 90)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                case SEAT_1:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                case SEAT_2:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                case SEAT_3:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The two zero-length animators snap the icon to the source point, the moves then run for 2 s
     * after a 1 s delay, and the bounce scale-up from 20% fills roughly that first second. The
     * whole flight takes about 3 s, inside the 5 s hide delay.
     */
    private void animateGiftFlight(View icon2, float sourceX, float destX, float sourceY, float destY) {

        if(icon2 != null)
        {
            // Clears any tween still attached to the icon before the property animators start.
            hideView(icon2);
            icon2.setVisibility(View.VISIBLE);

            ObjectAnimator xOriginal = ObjectAnimator.ofFloat(icon2,"x",sourceX);
            xOriginal.setDuration(0L);

            ObjectAnimator yOriginal = ObjectAnimator.ofFloat(icon2,"y",sourceY);
            yOriginal.setDuration(0L);

            ObjectAnimator translationX = ObjectAnimator.ofFloat(icon2,"x",sourceX,destX);
            translationX.setStartDelay(1000L);
            translationX.setDuration(2000L);
            translationX.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator translationY = ObjectAnimator.ofFloat(icon2,"y",sourceY,destY);
            translationY.setStartDelay(1000L);
            translationY.setDuration(2000L);
            translationY.setInterpolator(new AccelerateDecelerateInterpolator());

            PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX",0.2f, 1f);
            PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY",0.2f, 1f);

            ObjectAnimator scaleUpObject = ObjectAnimator.ofPropertyValuesHolder(icon2, scaleXHolder, scaleYHolder);
            scaleUpObject.setInterpolator(new BounceInterpolator());
            scaleUpObject.setStartDelay(1L);
            scaleUpObject.setDuration(1000L);

            AnimatorSet animatorSet1 = new AnimatorSet();
            animatorSet1.playTogether(xOriginal,yOriginal,translationX,translationY,scaleUpObject);
            animatorSet1.start();
        }
    }

    private void hideView(View icon2) {
        if(icon2 != null)
        {
            icon2.setVisibility(View.INVISIBLE);
            icon2.clearAnimation();
            icon2.setAnimation(null);
        }
    }

    private void sendGiftAnimation(ImageView giftView, int sourcePlayerPosition, int destinationPlayerPosition, String gift) {

        if(getContext() == null || gift == null)
        {
            return;
        }

        // The drawable comes from the gift code; a null result skips the animation.
        Drawable icon = ContextCompat.getDrawable(getContext(), GameImageUtils.getGiftResource(gift));

        if((giftView!=null)&&(icon!=null))
        {
            giftView.setBackground(null);
            giftView.setBackground(icon);

            Log.d("selectedGift"," fromPlayerPosition "+sourcePlayerPosition+" toPlayerPosition "+destinationPlayerPosition);


            // Source and destination come from window coordinates of the seat views, looked up
            // with the same rotation table as the emotes.
            int[] seatTo = getSeatLocation(destinationPlayerPosition);
            int[] seatFrom = getSeatLocation(sourcePlayerPosition);

            animateGiftFlight(giftView,seatFrom[0],seatTo[0],seatFrom[1],seatTo[1]);
        }
    }

    /**
     * Returns the window position of the seat's corner view. An unknown seat or rotation leaves
     * the array at {0, 0}.
     */
    private int[] getSeatLocation(int seatPosition) {
        int[] location = new int[2];
        if(boardRotation == 0)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 270)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 180)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 90)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        return location;
    }

    private void startGiftSelection(String giftCode, int playerPosition)
    {
        // Every one of these must hold before a gift is selected; any failure leaves selectedGift
        // unchanged and the panel hidden.
        if((giftCode == null)||
                (giftCode.isEmpty())||
                (getActivity() == null)||
                (getContext() == null)||(!isAdded())||(!attached)||
                (!isActive))
        {
            return;
        }
        selectedGift = giftCode;
        setGiftPanelVisible(true);
        boardLayoutHelper.dismiss(playerPosition);
    }


    private void setGiftPanelVisible(boolean isVisible)
    {
        if((getContext() == null)) {
            return;
        }

        if(isVisible)
        {
            // Clearing first stops a running exit animation, whose end listener would otherwise
            // set the panel to GONE after it was shown.
            giftPanel.clearAnimation();
           giftPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_gift_parent));
           giftPanel.setVisibility(View.VISIBLE);
        }
        else
        {
           giftPanel.clearAnimation();
            Animation animation =AnimationUtils.loadAnimation(getContext(), R.anim.exit_gift_parent);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is applied only once the exit animation ends, so the panel stays
                    // visible while it animates out.
                    giftPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
           giftPanel.startAnimation(animation);
        }
    }

    public void onGiftEvent(String content,String playerId)
    {
        // Gift events are dropped while the board layout is hidden, the same rule as emotes.
        if((content == null)||(playerId == null)||(gameEngine == null)||boardLayout.getVisibility() != View.VISIBLE|| content.isEmpty())
        {
            return;
        }
        dispatchGift(playerId, content);

    }

    // content is "<targetPlayer>#<1 = all opponents>#<giftCode>"
    private void dispatchGift(String playerId, String content) {
        // Fewer than three fields are ignored; fields past the third are ignored too. The second
        // field must parse as an integer, and 1 means all opponents.
        String[] metaData = content.split("#");

        if(metaData.length > 2)
        {
            String targetPlayer = metaData[0];
            boolean allPlayers = Integer.parseInt(metaData[1]) == 1;
            String giftCode = metaData[2];
            int sourcePlayerPosition =  gameEngine.getPlayerIndex(playerId);
            if(!allPlayers)
            {
                // single player
                animateGiftToPlayer(targetPlayer, sourcePlayerPosition, giftCode);
            }
            else
            {
                // all players
                String[] targetPlayers = getOpponentIds(playerId);
                if(targetPlayers != null)
                {
                    for(String targetId:targetPlayers)
                    {
                        animateGiftToPlayer(targetId, sourcePlayerPosition, giftCode);
                    }
                }

            }
        }
    }

    /**
     * Only "p1" to "p4" are known; any other id returns null and nothing is animated.
     */
    private String[] getOpponentIds(String playerId) {
        switch (playerId)
        {
            case "p1":
                return new String[]{"p2","p3","p4"};
            case "p2":
                return new String[]{"p1","p3","p4"};
            case "p3":
                return new String[]{"p1","p2","p4"};
            case "p4":
                return new String[]{"p1","p2","p3"};
        }
        return null;
    }

    private void animateGiftToPlayer(String targetPlayer, int sourcePlayerPosition, String giftCode) {
        ImageView giftIcon = getGiftIconForPlayer(targetPlayer);

        if(giftIcon!=null)
        {
            sendGiftAnimation(giftIcon,sourcePlayerPosition,gameEngine.getPlayerIndex(targetPlayer),giftCode);
        }

    }

    /**
     * Matches the target id case-insensitively against each gift view's tag, and the first match
     * wins. The matched view's hide timer is cancelled and restarted, so repeated gifts keep it up
     * 5 s after the last one.
     */
    private ImageView getGiftIconForPlayer(String targetPlayer)
    {
        if(targetPlayer.equalsIgnoreCase(((String)giftViewBottomLeft.getTag())))
        {
            cancelHideIcon1();
            handlerOne = new Handler();
            handlerOne.postDelayed(hideGiftBottomLeftRunnable,PAUSE_GIFT_TIME);
            return giftViewBottomLeft;
        }
        else if(targetPlayer.equalsIgnoreCase(((String)giftViewBottomRight.getTag())))
        {
            cancelHideIcon2();
            handlerTwo = new Handler();
            handlerTwo.postDelayed(hideGiftBottomRightRunnable,PAUSE_GIFT_TIME);
            return giftViewBottomRight;
        }
        else if(targetPlayer.equalsIgnoreCase(((String)giftViewTopLeft.getTag())))
        {
            cancelHideIcon3();
            handlerThree = new Handler();
            handlerThree.postDelayed(hideGiftTopLeftRunnable,PAUSE_GIFT_TIME);
            return giftViewTopLeft;
        }
        else if(targetPlayer.equalsIgnoreCase(((String)giftViewTopRight.getTag())))
        {
            cancelHideIcon4();
            handlerFour = new Handler();
            handlerFour.postDelayed(hideGiftTopRightRunnable,PAUSE_GIFT_TIME);
            return giftViewTopRight;
        }
        // No view carries this id as its tag, so the caller skips the animation.
        return null;
    }

    private void cancelHideIcon4() {
        if(handlerFour!=null)
        {
            handlerFour.removeCallbacks(hideGiftTopRightRunnable);
        }
        handlerFour = null;
    }

    private void cancelHideIcon3() {
        if(handlerThree!=null)
        {
            handlerThree.removeCallbacks(hideGiftTopLeftRunnable);
        }
        handlerThree = null;
    }

    private void cancelHideIcon2() {
        if(handlerTwo!=null)
        {
            handlerTwo.removeCallbacks(hideGiftBottomRightRunnable);
        }
        handlerTwo = null;
    }

    private void cancelHideIcon1() {
        if(handlerOne!=null)
        {
            handlerOne.removeCallbacks(hideGiftBottomLeftRunnable);
        }
        handlerOne = null;
    }

    private void updateCheckBox() {
        if(getContext() == null)
        {
            return;
        }

        if(isSendToAll)
        {
            checkBox.setBackgroundResource(R.drawable.emo_check_box);
        }
        else
        {
            checkBox.setBackgroundResource(R.drawable.emo_uncheck);
        }
    }

    private void trySendGift(String giftCode, long giftCost)
    {
        if((getContext() == null)||(getActivity() == null) ||(gameEngine==null)||(!isActive))
        {
            return;
        }

        Account account = AppPreferences.getInstance().getUserStats();
        // Cost scales with recipients. With 4 players and send-to-all there are 3 recipients, so a
        // 500 gift needs 1500 coins.
        int totalPlayers = isSendToAll?gameEngine.getPlayerCount()-1:1;

        if((account != null)&&(account.getCoins() >= giftCost*totalPlayers))
        {
            // Without a game controller the check passes but nothing is sent and no toast shows.
            if(gameController!=null)
            {
                ((MainActivity)getActivity()).onGiftSent(giftCode,totalPlayers);
                // Passes the code stored by startGiftSelection along with the one given here.
                gameController.showMessageWithTitle(selectedGift, isSendToAll, giftCode);
            }
        }
        else
        {
            ToastManager.getInstance().showToast(getString(R.string.noCoins),false);
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class MoveHandler extends Handler
    {
        private final WeakReference<GameFragment2> fragmentRef;

        private MoveHandler(GameFragment2 ref)
        {
            fragmentRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            GameFragment2 fragment = fragmentRef.get();
            if(fragment!=null)
            {
                fragment.handleMoveMessage(msg.getData());
            }
        }
    }

    /**
     * Weak reference for the same reason as MoveHandler. Messages are also dropped once the
     * fragment has no context.
     */
    private static class GameMessageHandler extends Handler
    {
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 ref)
        {
            fragmentRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {

            try
            {
                super.handleMessage(msg);
                GameFragment2 fragment  = getFragment();
                Bundle bundle = msg.getData();
                if((fragment!=null)&&(fragment.getContext()!=null)&&(bundle!=null))
                {
                    // Bundle.getInt returns 0 for a missing key, so an absent "tc" or "type"
                    // arrives as 0.
                    fragment.handleTurnTimeout(bundle.getInt("tc"), bundle.getInt("type"));
                }
            }
            catch (JsonSyntaxException e)
            {
                // Only JsonSyntaxException is caught here; any other exception from the handler
                // propagates.
                com.google.b.a.a.a.a.a_2.a(e);
            }

        }

        private GameFragment2 getFragment()
        {
            return fragmentRef.get();
        }
    }


}
