/*
 * Shows a full-screen end-of-game dialog with the winner's avatar, the coins won and the finishing
 * place, and routes its two buttons to a WinnerListener. Callers must call setWinnerData before
 * the dialog is first shown, because onCreate reads rank, coins and avatarUrls once to fill the
 * views. Both buttons share one click listener that dispatches on the view id.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.MediaUtils;

public class WinnerDialog extends Dialog {
    private final Context context;
    private int rank;
    private int coins;
    private String[] avatarUrls;
    private WinnerListener listener;

    public interface WinnerListener {
        void onHomeClicked();
        void onWatchClicked();
    }

    /**
     * Shared by the home and watch buttons. onButtonClick tells them apart by id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };

    public WinnerDialog(Context context, int themeResId) {
        super(context, R.style.newFullScreenTransparentDialog);  //Forming it a full sized Dialog
        this.context = context;
    }

    /**
     * Only stores the values, and the views read them in onCreate. Calls made after the dialog has
     * been created therefore do not change what is shown.
     */
    public void setWinnerData(String[] avatarUrls, int rank, int coins) {
        this.avatarUrls = avatarUrls;
        this.rank = rank;
        this.coins = coins;
    }

    public void setListener(WinnerListener listener) {
        this.listener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_winner);

        ImageView winnerImage = (ImageView) findViewById(R.id.winnerDp_winnerDialog);
        TextView coinsText = (TextView) findViewById(R.id.coins_winnerDialog);
        TextView rankingText = (TextView) findViewById(R.id.gzText);

        Button buyCoinsButton = (Button) findViewById(R.id.home_winnerDialog);
        // The emphasis animation starts on the button with the home id as soon as the views are
        // built.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
        buyCoinsButton.startAnimation(anim);

        buyCoinsButton.setOnClickListener(clickListener);
        findViewById(R.id.watch_winnerDialog).setOnClickListener(clickListener);

        //winnerImage
        if (avatarUrls != null && avatarUrls.length > 1) {
            // The avatar loads only when the array has more than one entry, and then uses element
            // 0. Otherwise the image view is left as inflated.
            MediaUtils.loadProfileImage(getContext(), winnerImage, avatarUrls[0]);
        }
        coinsText.setText("You have won " + coins + " coins");
        String positionSuffix = "";
        // Suffix choice: 2 gives 2nd, 3 gives 3rd, and any other rank takes st, so 1 gives 1st.
        switch (rank) {
            case 2:
                positionSuffix = "nd";
                break;

            case 3:
                positionSuffix = "rd";
                break;

            default:
                positionSuffix = "st";
                break;
        }
        rankingText.setText("You are the " + rank + positionSuffix + " winner");
    }

    /**
     * Ids that match neither case do nothing, and a missing listener makes both buttons do
     * nothing.
     */
    private void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.home_winnerDialog:
                if (listener != null) {
                    listener.onHomeClicked();
                }
                break;

            case R.id.watch_winnerDialog:
                if (listener != null) {
                    listener.onWatchClicked();
                }
                break;
        }
    }
}
