/*
 * Shows a text bubble in a PopupWindow beside an anchor view, with its text taken from that view's
 * content description. A Builder collects the anchor, offsets, look, animation, config and
 * duration, and create() makes the Tooltip. show() measures the text, works out the window
 * position for the chosen side, opens the popup, starts the bobbing animation and, when a duration
 * is set, schedules dismiss on the main thread. dismiss() undoes all of this and may be called
 * repeatedly.
 */
package com.jaldarix.tooltip_lib.kt;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A bubble shown next to an anchor view in a popup window. It shows the anchor's content
 * description, bobs towards the anchor while shown and closes after its duration.
 */
public class Tooltip {

    public enum Position {
        TOP, RIGHT, BOTTOM, LEFT
    }

    /**
     * The bobbing movement: distance in pixels and the time of one way in milliseconds.
     */
    public static class Animation {
        /**
         * Gives access to the default movement through Animation.Companion.getDefault().
         */
        public static final Companion Companion = new Companion();

        private final int distance;
        private final long duration;

        public Animation(int distance, long duration) {
            this.distance = distance;
            this.duration = duration;
        }

        public int getDistance() {
            return distance;
        }

        public long getDuration() {
            return duration;
        }

        public static class Companion {
            private Companion() {
            }

            /**
             * 8 pixels out, 400 milliseconds each way.
             */
            public Animation getDefault() {
                return new Animation(8, 400L);
            }
        }
    }

    private final Builder builder;
    /**
     * Posts the timed dismiss on the main thread, where the popup was created.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PopupWindow popup;
    private TextView content;

    /**
     * A single instance, so dismiss can remove it from the handler before it runs.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Tooltip(Builder builder) {
        this.builder = builder;
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Shows the bubble at position of the anchor given to the builder (or of parent when there is
     * none). fitToScreen keeps the popup inside the screen.
     */
    public void show(View parent, Position position, boolean fitToScreen) {
        dismiss();
        View anchor = builder.anchor != null ? builder.anchor : parent;
        content = new TextView(builder.context, null, 0, builder.style);
        if (builder.typeface != null) {
            content.setTypeface(builder.typeface);
        }
        if (builder.maxWidth > 0) {
            content.setMaxWidth(builder.maxWidth);
        }
        CharSequence text = anchor.getContentDescription();
        // A missing content description gives an empty bubble rather than a null text.
        content.setText(text != null ? text : "");

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setClippingEnabled(fitToScreen);
        // Without a config, both outside touches and focus are on, the same as the
        // TooltipConfig.Builder defaults.
        boolean outside = builder.config == null || builder.config.isDismissOnOutsideTouch();
        popup.setOutsideTouchable(outside);
        popup.setFocusable(builder.config == null || builder.config.isCancelable());

        // Measures before showing because the width and height are needed to centre or place the
        // bubble; without it both would be 0.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0] + builder.anchorX;
        int y = location[1] + builder.anchorY;
        int offset = builder.offset;
        // Unit direction away from the anchor for the bobbing, set per side below.
        int dx = 0;
        int dy = 0;
        switch (position) {
            case RIGHT:
                x += anchor.getWidth() + offset;
                y += (anchor.getHeight() - height) / 2;
                dx = 1;
                break;
            case BOTTOM:
                x += (anchor.getWidth() - width) / 2;
                y += anchor.getHeight() + offset;
                dy = 1;
                break;
            case LEFT:
                x -= width + offset;
                y += (anchor.getHeight() - height) / 2;
                dx = -1;
                break;
            // TOP and any other value: centred above the anchor.
            default:
                x += (anchor.getWidth() - width) / 2;
                y -= height + offset;
                dy = -1;
                break;
        }
        popup.showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, x, y);

        if (builder.animation != null) {
            // moves away from the anchor and back; once, or for as long as shown with a looping config
            int distance = builder.animation.getDistance();
            TranslateAnimation move = new TranslateAnimation(0, dx * distance, 0, dy * distance);
            move.setDuration(builder.animation.getDuration());
            // REVERSE with a repeat count of 1 plays out and back once; INFINITE keeps bobbing
            // until dismiss clears the animation.
            move.setRepeatMode(android.view.animation.Animation.REVERSE);
            move.setRepeatCount(builder.config != null && builder.config.isLoop()
                    ? android.view.animation.Animation.INFINITE : 1);
            content.startAnimation(move);
        }
        // Zero or less keeps the bubble open until dismiss is called or a touch closes it.
        if (builder.duration > 0) {
            handler.postDelayed(dismissRunnable, builder.duration);
        }
    }

    /**
     * Safe to call when nothing is showing; popup is always cleared so isShowing turns false.
     */
    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        if (content != null) {
            content.clearAnimation();
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
    }

    /**
     * Fields default to zero, false and null; only context is needed, and without an anchor show()
     * uses its parent argument.
     */
    public static class Builder {
        private final Context context;
        private View anchor;
        private int anchorX;
        private int anchorY;
        private boolean follow;
        private int offset;
        private int style;
        private Typeface typeface;
        private int maxWidth;
        private boolean arrow;
        private Animation animation;
        private TooltipConfig config;
        private long duration;
        private boolean overlay;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The view the bubble points at, shifted by x and y; follow is kept for callers, the
         * bubble does not track later moves of the anchor.
         */
        public Builder anchor(View view, int x, int y, boolean follow) {
            this.anchor = view;
            this.anchorX = x;
            this.anchorY = y;
            this.follow = follow;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder style(int style) {
            this.style = style;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder arrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder animation(Animation animation) {
            this.animation = animation;
            return this;
        }

        public Builder config(TooltipConfig config) {
            this.config = config;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder overlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Tooltip create() {
            return new Tooltip(this);
        }
    }
}
