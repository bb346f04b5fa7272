/*
 * A full-width dialog that explains three game variations, classic, quick and challenge, with a
 * tab strip in a horizontal scroll view above one description text. Each tab tap goes through
 * clickListener and onTabClick to selectVariation. That method highlights the tab, writes its rule
 * text and, for the first and third tabs, slides the strip. The opening Context is held through a
 * WeakReference, and after clearContext tab taps stop changing anything. The close button only
 * calls VariationDescListener.onClose, so the owner must dismiss the dialog.
 */
package com.jaldarix.ludo.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.jaldarix.ludo.R;

import java.lang.ref.WeakReference;

public class VariationDescDialog extends Dialog {
    /**
     * Checked by selectVariation before each update. clearContext empties it to stop further
     * updates.
     */
    private final WeakReference<Context> context;
    private TextView classicTab;
    private TextView quickTab;
    private TextView challengeTab;

    private TextView descText;
    private HorizontalScrollView tabsScroll;

    private VariationDescListener listener;

    public interface VariationDescListener {
        void onClose();
    }

    public VariationDescDialog(Context context, int theme) {
        super(context, R.style.SlidingDialog);
        this.context = new WeakReference<>(context);
    }

    /**
     * After this call selectVariation returns at once, so the tabs and text stay as they are.
     */
    public void clearContext() {
        context.clear();
    }

    public void setListener(VariationDescListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_variation_desc);

        try {
            // Gives the window full width and a height that wraps the content, after the layout is
            // set.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            if (layoutParams != null) {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        classicTab = (TextView) findViewById(R.id.classic);
        quickTab = (TextView) findViewById(R.id.quick);
        challengeTab = (TextView) findViewById(R.id.challenge);
        descText = (TextView) findViewById(R.id.variationDescText);
        tabsScroll = (HorizontalScrollView) findViewById(R.id.tabsParent);

        classicTab.setOnClickListener(clickListener);
        quickTab.setOnClickListener(clickListener);
        challengeTab.setOnClickListener(clickListener);

        findViewById(R.id.close_variationDesc).setOnClickListener(clickListener);

        // The dialog opens on the classic rules.
        selectVariation(0);
    }

    /**
     * pos 0 is classic, 1 is quick and any other value is challenge. The chosen tab takes the
     * title color and the other two the inactive color. It returns early when the context has been
     * cleared or onCreate has not yet found the tabs.
     */
    private void selectVariation(int pos) {
        if (context.get() == null)
            return;

        if (classicTab == null || quickTab == null ||
                challengeTab == null)
            return;

        if (pos == 0) {
            classicTab.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogTitleColor));
            quickTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
            challengeTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));

            StringBuilder sb = new StringBuilder();
            sb.append("\n")
                    .append("- Not necessary to kill 1 opponent token to start entering home.")
                    .append("\n\n")
                    .append("- First player to move all tokens to home earns the 1st rank")
                    .append("\n\n")
                    .append("\n\n")
                    .append("* All other basic rules and Local rules would be applied.");

            descText.setText(sb.toString());
            // Slides the strip back to its left edge over 1000 ms.
            ObjectAnimator anim = ObjectAnimator.ofInt(tabsScroll, "scrollX", 0);
            anim.setDuration(1000).start();
        } else if (pos == 1) {
            quickTab.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogTitleColor));
            classicTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
            challengeTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));

            StringBuilder sb = new StringBuilder();
            sb.append("\n")
                    .append("- NECESSARY to kill at least 1 opponent token to start entering home.")
                    .append("\n\n")
                    .append("- First player to move 1 token to home earns the 1st rank. ")
                    .append("\n\n")
                    .append("\n\n")
                    .append("* All other basic rules and Local rules would be applied.");

            // Choosing the quick tab leaves the strip's scroll position as it is.
            descText.setText(sb.toString());
        } else {
            challengeTab.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogTitleColor));
            quickTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
            classicTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));

            StringBuilder sb = new StringBuilder();
            sb.append("\n")
                    .append("- NECESSARY to kill at least 1 opponent token to start entering home.")
                    .append("\n\n")
                    .append("- Two tokens of same colour forms a JOINT TOKEN. A JOINT TOKEN cannot be killed by an opponent.")
                    .append("\n\n")
                    .append("\n\n")
                    .append("* All other basic rules and Local rules would be applied.");

            descText.setText(sb.toString());
            // Posted so the measured width is read after the current UI work finishes. The strip
            // then slides over 1000 ms to that width minus 512 pixels.
            tabsScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (tabsScroll != null) {
                        int width = tabsScroll.getMeasuredWidth();
                        int toX = width - 512;
                        ObjectAnimator anim = ObjectAnimator.ofInt(tabsScroll, "scrollX", toX);
                        anim.setDuration(1000).start();
                    }
                }
            });
        }
    }

    /**
     * Maps each view id to a variation index or to the close callback. Other ids are ignored.
     */
    private void onTabClick(final View v) {
        switch (v.getId()) {
            case R.id.close_variationDesc: {
                if (listener != null)
                    listener.onClose();
                break;
            }
            case R.id.classic: {
                selectVariation(0);
                break;
            }
            case R.id.quick: {
                selectVariation(1);
                break;
            }
            case R.id.challenge: {
                selectVariation(2);
                break;
            }
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on views that are not visible are ignored.
            if (v.getVisibility() != View.VISIBLE) return;
            onTabClick(v);
        }
    };

}
