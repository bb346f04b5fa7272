/*
 * Holds three behaviour flags for a tooltip, fixed when built: whether its animation repeats
 * without end, whether a touch outside closes it, and whether it can be cancelled. Tooltip reads
 * them in show() to set the popup's touch and focus settings and the animation repeat count.
 */
package com.jaldarix.tooltip_lib.kt;

/**
 * How a tooltip behaves once shown: whether its animation loops and what closes it.
 */
public class TooltipConfig {

    private final boolean loop;
    private final boolean dismissOnOutsideTouch;
    private final boolean cancelable;

    private TooltipConfig(Builder builder) {
        loop = builder.loop;
        dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
        cancelable = builder.cancelable;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isDismissOnOutsideTouch() {
        return dismissOnOutsideTouch;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public static class Builder {
        private boolean loop;
        /**
         * Both closing options start on, so an unset builder behaves like having no config;
         * looping starts off.
         */
        private boolean dismissOnOutsideTouch = true;
        private boolean cancelable = true;

        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setDismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public TooltipConfig build() {
            return new TooltipConfig(this);
        }
    }
}
