/*
 * Full-screen dialog for a hosted room that shows the room code, the bet amount and a player-count
 * message, and forwards invite, copy, share, back and start actions to a HostDialogListener
 * together with the room code. Setters store their values in fields. setPlayerCount and setMode
 * also update views, but only after onCreate has looked them up, and onCreate replays both from
 * the stored fields. setBetAmount and setRoomCode are read only in onCreate, so they must be
 * called before the dialog is created. setMode decides which control pulses and whether the start
 * button looks active, and handleClick starts the game only in mode 2.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.AuthManager;

public class HostDialog extends Dialog{
    private final Context context;
    private HostDialogListener listener;
    /**
     * In mode 2 the start button is styled active and accepts taps; with any other value it is
     * styled inactive and its taps are swallowed.
     */
    private int mode;
    private String roomCode;
    private int playerCount;
    private TextView messageView;
    private View facebookInviteView;
    private View whatsAppView;
    private Button startButton;
    /**
     * Read only once, when onCreate formats the bet text.
     */
    private long betAmount;

    /**
     * One shared listener routes all five clickable views to handleClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };
    public HostDialog(Context context, int mode){
        super(context, R.style.newFullScreenTransparentDialog);
        this.mode = mode;
        this.context = context;
    }

    public void setBetAmount(long amount){
        this.betAmount = amount;
    }

    public void setRoomCode(String roomCode){
        this.roomCode = roomCode;
    }

    public void setMode(int mode){
        this.mode = mode;
        // A null startButton means onCreate has not run yet; the mode is only stored, and onCreate
        // applies it later by calling setMode.
        if(startButton != null) {
            int authType = AuthManager.getInstance().getAuthState(((MainActivity)context).getCurrentUser());
            // In mode 2 the count picks what pulses: with 4 players the start button pulses, and
            // with 2 the Facebook or WhatsApp invite pulses while the start button's animation is
            // cleared.
            if (mode == 2) {
                // Both invite animations are cleared first, so only one control is left pulsing.
                facebookInviteView.clearAnimation();
                whatsAppView.clearAnimation();


                if(playerCount > 3) {
                    emphasizeButton(startButton);
                } else {
                    if(authType == 5){
                        emphasizeButton(facebookInviteView);
                    } else {
                        emphasizeButton(whatsAppView);
                    }

                    startButton.clearAnimation();
                }

                // Mode 2 always styles the start button as active, whatever the player count.
                startButton.setBackgroundResource(R.drawable.red_button_bg);
                startButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                // Outside mode 2 an invite control always pulses, chosen by the same auth state
                // check that decides whether the Facebook invite is shown.
                if(authType == 5){
                    emphasizeButton(facebookInviteView);
                } else {
                    emphasizeButton(whatsAppView);
                }

                startButton.clearAnimation();
                startButton.setBackgroundResource(R.drawable.inactive_button_bg);
                startButton.setTextColor(ContextCompat.getColor(context, R.color.inactiveBetRoomText));
            }
        }
    }

    private void emphasizeButton(View button){
        // A new animation is loaded on each call, so each emphasized view gets its own instance.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
        button.startAnimation(anim);
    }

    public void setPlayerCount(int playerCount){
        this.playerCount = playerCount;

        // messageView is null before onCreate; the count is kept and applied when onCreate calls
        // this method.
        if(messageView != null) {
            switch (playerCount) {
                case 2:
                    messageView.setText(context.getString(R.string.roomMsg2P));
                    break;
                case 3:
                    messageView.setText(context.getString(R.string.roomMsg3P));
                    break;
                case 4:
                    messageView.setText(context.getString(R.string.roomMsg4P));
                    break;
                // Covers 1 and any count outside 2 to 4, for example 0 or 5.
                default:
                    messageView.setText(context.getString(R.string.roomMsg1P));
                    break;
            }
        }
    }

    public void setListener(HostDialogListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_host);

        TextView roomIdView = (TextView) findViewById(R.id.roomId_hostDialog);
        startButton = (Button) findViewById(R.id.startGame_hostDialog);
        messageView = (TextView)findViewById(R.id.message_hostDialog);
        TextView priceView = (TextView)findViewById(R.id.roomFee_hostDialog);
        // The amount is formatted by LudoUtils with 10000 as the second argument, spaces are
        // stripped, and the result is parsed as HTML.
        priceView.setText(Html.fromHtml("(Bet : "+LudoUtils.formatCompactNumber(betAmount, 10000L).replace(" ", "")+" Coins)"));

        facebookInviteView = findViewById(R.id.facebookFriendInvite_hostDialog);
        View descView = findViewById(R.id.facebookInviteDesc_hostDialog);
        whatsAppView = findViewById(R.id.whatsApp_hostDialog);
        // The cast requires the dialog to have been built with a MainActivity as its context,
        // otherwise it throws ClassCastException.
        int authType = AuthManager.getInstance().getAuthState(((MainActivity)context).getCurrentUser());
        // The Facebook invite option is only offered in auth state 5
        if(authType == 5){
            facebookInviteView.setVisibility(View.VISIBLE);
            descView.setVisibility(View.VISIBLE);
        } else {
            facebookInviteView.setVisibility(View.GONE);
        }
        roomIdView.setText(roomCode);
        // Replays the stored count and mode now that the views exist.
        setPlayerCount(playerCount);
        setMode(this.mode);

        facebookInviteView.setOnClickListener(clickListener);
        roomIdView.setOnClickListener(clickListener);
        whatsAppView.setOnClickListener(clickListener);
        findViewById(R.id.share_hostDialog).setOnClickListener(clickListener);
        startButton.setOnClickListener(clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed, even with no listener, so the back key never closes this
            // dialog by itself.
            case KeyEvent.KEYCODE_BACK:
                if(listener != null)
                    listener.onBack();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void handleClick(View view){
        // Taps on hidden views are ignored, for example the Facebook invite while it is GONE.
        if(view.getVisibility() != View.VISIBLE) return;
        switch (view.getId()) {
            case R.id.facebookFriendInvite_hostDialog:
                if(listener != null)
                    listener.onInviteFacebook(roomCode);
                break;
            case R.id.roomId_hostDialog:
                if(listener != null)
                    listener.onCopyRoomId(roomCode);
                break;
            case R.id.whatsApp_hostDialog:
                if(listener != null)
                    listener.onInviteWhatsApp(roomCode);
                break;
            case R.id.share_hostDialog:
                if(listener != null)
                    listener.onShare(roomCode);
                break;
            case R.id.startGame_hostDialog:
                // The start tap reaches the listener only in mode 2; in any other mode it does
                // nothing.
                if(listener != null) {
                    if(mode == 2)
                        listener.onStartGame();
                }
                break;
        }
    }

    public interface HostDialogListener{
        void onBack();
        void onCopyRoomId(String roomId);
        void onInviteFacebook(String roomId);
        void onInviteWhatsApp(String roomId);
        void onShare(String roomId);
        void onStartGame();
    }
}
