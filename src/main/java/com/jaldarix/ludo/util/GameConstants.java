/*
 * Shared game constants: dice maximum, animation delay, piece view ids grouped by colour, and
 * billing response messages.
 */
package com.jaldarix.ludo.util;

import com.jaldarix.ludo.R;

/**
 * Holds common game constants
 */
public class GameConstants {

    public static final double diceMax = 9d;
    /**
     * Not final, so any code can change this shared delay at runtime.
     */
    public static int animationDelay = 1000;
    /**
     * Indexed [row][piece]: rows run red, green, yellow, blue, each holding four piece view ids.
     */
    public static int[][] pieceIds = {{R.id.red_1, R.id.red_2, R.id.red_3, R.id.red_4},
        {R.id.green_1, R.id.green_2, R.id.green_3, R.id.green_4},
        {R.id.yellow_1, R.id.yellow_2, R.id.yellow_3, R.id.yellow_4},
        {R.id.blue_1, R.id.blue_2, R.id.blue_3, R.id.blue_4}};

    /**
     * Maps a billing response code to a message; codes not listed, such as 0, 2 or 6, give
     * Purchase Failed!
     */
    public static String getBillingErrorMessage(int response) {
        String message;
        switch (response) {
            case 1:
                message = "Purchase Canceled";
                break;
            case 3:
                message = "Billing Unavailable";
                break;
            case 4:
                message = "Item Unavailable";
                break;
            case 5:
                message = "Developer Error";
                break;
            case 7:
                message = "Item already owned";
                break;
            default:
                message = "Purchase Failed!";
                break;
        }
        return message;
    }
}
