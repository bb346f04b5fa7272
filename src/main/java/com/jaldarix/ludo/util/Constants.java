/*
 * Holds one shared static int delay value, initially 1000, which any code can reassign.
 */
package com.jaldarix.ludo.util;

public class Constants {

    public static int DELAY_MS = 1000;
}
