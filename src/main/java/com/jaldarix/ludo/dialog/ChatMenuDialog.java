/*
 * Pops up a chat menu just above an anchor view. It offers a grid of preset messages and a
 * horizontal row of emoji. Both adapters send their selection to one ChatMenuListener, so the
 * caller gets message and emoji picks through the same onItemSelected callback. Window placement
 * is posted so it runs after layout has measured the dialog.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.EmojiAdapter;
import com.jaldarix.ludo.adapter.MessageAdapter;

public class ChatMenuDialog extends Dialog {

    /**
     * Receives the id of whatever the player picked; message ids and emoji ids arrive through the
     * same method.
     */
    public interface ChatMenuListener {
        void onItemSelected(String messageId);
    }

    /**
     * Final and never reassigned; when null the window stays where the theme puts it.
     */
    private final View anchorView;
    private ChatMenuListener listener;

    public ChatMenuDialog(Context context, View anchorView) {
        super(context, R.style.callout);
        this.anchorView = anchorView;
    }

    /**
     * The adapter callbacks read this field at selection time, so it may be set or replaced after
     * the dialog is created; with no listener, selections are dropped.
     */
    public void setListener(ChatMenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Forces full-width, content-height sizing before inflating; errors are logged and the
            // default size is kept.
            ViewGroup.LayoutParams windowLayoutParams = getWindow().getAttributes();
            if (windowLayoutParams != null) {
                windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes((android.view.WindowManager.LayoutParams) windowLayoutParams);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.dialog_game_over_chat_menu);
        RecyclerView messageRecycler = (RecyclerView) findViewById(R.id.messageGrid_gameOver);
        // Three rows that scroll sideways; moving items between spans lets the manager close gaps
        // left by items of different sizes.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        messageRecycler.setLayoutManager(layoutManager);

        final MessageAdapter messageAdapter = new MessageAdapter(getContext());
        // Passes a chosen message id straight on to the dialog's listener.
        messageAdapter.setListener(new MessageAdapter.MessageListener() {
            @Override
            public void onMessageSelected(String messageId) {
                if (listener != null) {
                    listener.onItemSelected(messageId);
                }
            }
        });
        messageRecycler.setAdapter(messageAdapter);

        RecyclerView emojiRecycler = (RecyclerView) findViewById(R.id.emojiGrid_gameOver);
        LinearLayoutManager emojiLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        emojiRecycler.setLayoutManager(emojiLayoutManager);

        // Emoji picks go to the same listener as messages.
        EmojiAdapter emojiAdapter = new EmojiAdapter(getContext(), 1);
        emojiAdapter.setListener(new EmojiAdapter.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(String emoji) {
                if (listener != null) {
                    listener.onItemSelected(emoji);
                }
            }
        });
        emojiRecycler.setAdapter(emojiAdapter);

        // Position dialog above the anchor view
        positionWindow(findViewById(R.id.parent));
    }

    /**
     * Centres the window horizontally on the anchor and puts its bottom edge half the anchor's
     * height above the anchor's top. Unlike the callout, there is no fallback when this comes out
     * negative.
     */
    private void positionWindow(final View parentView) {
        try {
            parentView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (anchorView == null) {
                            return;
                        }
                        int[] location = new int[2];
                        anchorView.getLocationOnScreen(location);
                        int x = location[0];
                        int y = location[1];
                        Log.d("source", "x is:" + x + " y is:" + y);
                        Window window = getWindow();
                        if (window != null) {
                            window.setGravity(Gravity.TOP | Gravity.LEFT);
                            final WindowManager.LayoutParams layoutParams = window.getAttributes();
                            // Doubling x before adding the width keeps the centre in integers
                            // until the single division: x=100, width 60 gives 260, centre 130; a
                            // window 300 wide then starts at x=-20.
                            int anchorX2 = x * 2 + anchorView.getWidth();
                            int anchorHorizontalCenter = anchorX2 / 2;
                            int windowX = anchorHorizontalCenter - parentView.getWidth() / 2;
                            // With anchor top y=800, window height 200 and anchor height 60: 800 -
                            // (200 + 30) = 570.
                            int windowY = y - (parentView.getHeight() + anchorView.getHeight() / 2);
                            layoutParams.x = windowX;
                            layoutParams.y = windowY;
                            window.setAttributes(layoutParams);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
