package com.jaldarix.ludo.dialog;

/**
 * Holds the listener of the option dialogs (ReferralLoginDialog): one callback per button.
 */
public class OptionDialog {

    public interface ReferralOptionListener {
        void onYesClicked();

        void onNoClicked();

        void onCloseClicked();
    }
}
