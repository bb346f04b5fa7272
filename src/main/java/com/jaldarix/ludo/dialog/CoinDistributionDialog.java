/*
 * Shows, in a full-screen transparent dialog, the coins each finishing rank receives. The caller
 * passes the winner count to the constructor and calls setResult before the dialog is shown,
 * because onCreate reads both. One shared click listener sends the close button and the backdrop
 * to cancel(). Each row shows a rank label and an amount in yellow, which Html.fromHtml renders
 * from an inline font tag.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.game.CoinDistribution;

public class CoinDistributionDialog extends Dialog {
    /**
     * Chooses how many rank rows stay visible; only 2, 3 and 4 change the layout.
     */
    private final int winnerCount;
    /**
     * Read once, in onCreate; setting it after the dialog is created does not update the text.
     */
    private CoinDistribution gameResult;

    public CoinDistributionDialog(Context context, int winnerCount) {
        super(context, R.style.fullscreenTransparentDialog);
        this.winnerCount = winnerCount;
    }

    /**
     * A single listener is shared by the body, the backdrop and the close button, and it delegates
     * to handleClick, which switches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };

    private void handleClick(View view) {
        // The main body's id has no case here, so taps on it do nothing.
        switch (view.getId()) {
            case R.id.close_coinDistributionDialog:
                cancel();
                break;
            case R.id.parent_coinDistributionDialog:
                cancel();
                break;
        }
    }

    public void setResult(CoinDistribution gameResult) {
        this.gameResult = gameResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_coin_distribution);

        LinearLayout winnerLayout1 = findViewById(R.id.winner1Parent_coinDistributionDialog);
        LinearLayout winnerLayout2 = findViewById(R.id.winner2Parent_coinDistributionDialog);
        LinearLayout winnerLayout3 = findViewById(R.id.winner3Parent_coinDistributionDialog);
        LinearLayout winnerLayout4 = findViewById(R.id.winner4Parent_coinDistributionDialog);
        TextView winnerText_1 = findViewById(R.id.winner1Text__coinDistributionDialog);
        TextView winnerText_2 = findViewById(R.id.winner2Text__coinDistributionDialog);
        TextView winnerText_3 = findViewById(R.id.winner3Text__coinDistributionDialog);
        TextView winnerText_4 = findViewById(R.id.winner4Text__coinDistributionDialog);
        findViewById(R.id.winner1Coin__coinDistributionDialog);
        findViewById(R.id.winner2Coin__coinDistributionDialog);
        findViewById(R.id.winner3Coin__coinDistributionDialog);
        findViewById(R.id.winner4Coin__coinDistributionDialog);

        // Giving the body a listener makes it clickable, so a tap inside it is consumed and does
        // not fall through to the parent backdrop, which would cancel the dialog.
        findViewById(R.id.mainBody_coinDistributionDialog).setOnClickListener(clickListener);
        findViewById(R.id.parent_coinDistributionDialog).setOnClickListener(clickListener);
        findViewById(R.id.close_coinDistributionDialog).setOnClickListener(clickListener);

        // Without a result, all four rows keep their layout defaults.
        if (gameResult != null) {
            // The visible row count is one less than winnerCount. For example, 4 leaves rows 1 to
            // 3 for C1 to C3 and hides row 4. Any value other than 2, 3 or 4 leaves every row
            // visible and unset.
            switch (winnerCount) {
                case 2:
                    winnerLayout2.setVisibility(View.GONE);
                    winnerLayout3.setVisibility(View.GONE);
                    winnerLayout4.setVisibility(View.GONE);
                    winnerText_1.setText(Html.fromHtml("1st Rank :   <font color='#f9c61d'>" + gameResult.getC1() + "</font>"));
                    break;
                case 3:
                    winnerLayout3.setVisibility(View.GONE);
                    winnerLayout4.setVisibility(View.GONE);
                    winnerText_1.setText(Html.fromHtml("1st Rank :   <font color='#f9c61d'>" + gameResult.getC1() + "</font>"));
                    winnerText_2.setText(Html.fromHtml("2nd Rank :   <font color='#f9c61d'>" + gameResult.getC2() + "</font>"));
                    break;
                case 4:
                    winnerLayout4.setVisibility(View.GONE);
                    winnerText_1.setText(Html.fromHtml("1st Rank :   <font color='#f9c61d'>" + gameResult.getC1() + "</font>"));
                    winnerText_2.setText(Html.fromHtml("2nd Rank :   <font color='#f9c61d'>" + gameResult.getC2() + "</font>"));
                    winnerText_3.setText(Html.fromHtml("3rd Rank :   <font color='#f9c61d'>" + gameResult.getC3() + "</font>"));
                    break;
            }
        }
    }
}
