/*
 * Shows a chat message as a floating callout placed next to an anchor view on screen. The caller
 * sets the message id before the dialog is first shown, because onCreate reads it only once.
 * onCreate then picks which of three views (emoji image, the bollyImage view, or plain text) shows
 * the message, and posts a positioning step that runs after layout. The host context is held
 * weakly and cleared on dismiss, so content lookups stop once the dialog is gone.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.GameImageUtils;

import java.lang.ref.WeakReference;

public class ChatCalloutDialog extends Dialog {
    /**
     * Weak so the dialog does not keep the host context alive; showMessageContent bails out once
     * this is cleared.
     */
    private final WeakReference<Context> contextRef;

    // Ui components
    private View topBackground;
    private View bottomBackground;
    private TextView textView;
    private ImageView bollyImage;
    private ImageView emojiImage;

    /**
     * Read only inside onCreate, so setMessageText must be called before the dialog is first shown
     * to have any effect.
     */
    private String messageText;
    private final boolean isOwnMessage;
    private int anchorOffset = 0;
    /**
     * View the callout is placed against; when null the window keeps its default position.
     */
    private View anchorView;

    /**
     * Registers a dismiss listener that clears the weak context, so every dismissal, however
     * triggered, drops the reference.
     */
    public ChatCalloutDialog(Context context, View anchorView, boolean isOwnMessage) {
        super(context, R.style.callout);
        this.anchorView = anchorView;
        this.isOwnMessage = isOwnMessage;
        this.contextRef = new WeakReference<>(context);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearContext();
            }
        });
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * After this runs, getHostContext returns null and later content updates do nothing.
     */
    public void clearContext() {
        try {
            contextRef.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Context getHostContext() {
        return contextRef.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Widens the window to full width before the layout is inflated; any failure is only
            // logged and the dialog still shows with default sizing.
            ViewGroup.LayoutParams windowLayoutParams = getWindow().getAttributes();
            if (windowLayoutParams != null) {
                windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes((android.view.WindowManager.LayoutParams) windowLayoutParams);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.dialog_chat_call_out);
        // Initialize views
        topBackground = findViewById(R.id.bg_topChat);
        bottomBackground = findViewById(R.id.bg_bottomChat);
        textView = (TextView) findViewById(R.id.textMessage);
        bollyImage = (ImageView) findViewById(R.id.bollyMessage);
        emojiImage = (ImageView) findViewById(R.id.emojiMessage);

        // Own messages use the bottom background and others the top one; the visible one is later
        // handed to positionCallout as the view to shift horizontally.
        if (isOwnMessage) {
            topBackground.setVisibility(View.GONE);
            bottomBackground.setVisibility(View.VISIBLE);
        } else {
            topBackground.setVisibility(View.VISIBLE);
            bottomBackground.setVisibility(View.GONE);
        }

        // With no message set, all three content views keep their layout defaults.
        if (messageText != null){
            showMessageContent(messageText);
        }
        View callOuts = findViewById(R.id.parentCallOut);
        positionCallout(callOuts, isOwnMessage ? bottomBackground : topBackground);
    }

    /**
     * Chooses the content view from the id: emoji ids show a drawable, the ids matched by
     * isBollywoodDialogueId show an image resource, and any other id is resolved to text; the
     * other two views are hidden each time so only one is visible.
     */
    private void showMessageContent(String messageId) {
        Context context = getHostContext();
        // A cleared context (dialog already dismissed) leaves every content view untouched.
        if (context != null) {
            if (GameImageUtils.isEmojiId(messageId)) {
                textView.setVisibility(View.GONE);
                bollyImage.setVisibility(View.GONE);
                Drawable message = GameImageUtils.getEmojiDrawable(context, messageId);
                emojiImage.setImageDrawable(message);
                emojiImage.setVisibility(View.VISIBLE);
            } else if (GameImageUtils.isBollywoodDialogueId(messageId)) {
                textView.setVisibility(View.GONE);
                emojiImage.setVisibility(View.GONE);
                int message = GameImageUtils.getBollywoodDialogueResource(messageId);
                bollyImage.setImageResource(message);
                bollyImage.setVisibility(View.VISIBLE);
            } else {
                emojiImage.setVisibility(View.GONE);
                bollyImage.setVisibility(View.GONE);
                CharSequence message = GameImageUtils.getMessage(context, messageId);
                textView.setText(message);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the dialog window so it is centred on the anchor, then shifts calloutView inside the
     * window so it sits under the anchor's centre.
     */
    private void positionCallout(final View parentView, final View calloutView) {
        try {
            // Posted to the view's queue so it runs after layout, when parentView and calloutView
            // report real widths and heights instead of zero.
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
                            // With TOP|LEFT gravity, layoutParams.x and y act as offsets from the
                            // screen's top-left corner.
                            window.setGravity(Gravity.TOP | Gravity.LEFT);
                            final WindowManager.LayoutParams layoutParams = window.getAttributes();
                            // Calculate calloutView position.
                            int anchorX = (x * 2 + anchorView.getWidth()) / 2;
                            int windowX = anchorX - parentView.getWidth() / 2;
                            int quarterWidth = calloutView.getWidth() / 2;
                            float x1 = calloutView.getX();
                            int calloutRelativeX;
                            // A negative left edge falls back to the anchor's own left edge, so
                            // -20 becomes 100 in that example.
                            windowX = windowX < 0 ? x : windowX;
                            int windowY;
                            // Own messages sit above the anchor (anchor top minus window height);
                            // others sit just below the anchor's bottom edge.
                            if (isOwnMessage) {
                                windowY = y - parentView.getHeight();
                            } else {
                                windowY = anchorView.getHeight() + y;
                            }
                            int anchorHalfHeight = anchorView.getHeight();
                            // If placing above would start off screen (y=50 with a window 120 tall
                            // gives -70), the window goes below the anchor instead, at its full
                            // height plus y.
                            if (windowY < 0) {
                                windowY = anchorHalfHeight + y;
                            }
                            // Offsets calloutView from the window's left so its centre lines up
                            // with the anchor: 130 - 20 (half of a 40-wide callout) - 100 = 10.
                            calloutRelativeX = anchorX - quarterWidth - windowX;
                            calloutView.setX(calloutRelativeX);
                            layoutParams.x = windowX;
                            layoutParams.y = windowY;
                            window.setAttributes(layoutParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
