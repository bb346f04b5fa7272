/*
 * Event names for notifications, popups, icons and promoted URLs, passed to logEvent by the
 * notification code. The fields are static but not final, so they can be reassigned while running,
 * and each Alt field holds the same text as its partner.
 */
package com.jaldarix.ludo.notification;

public class AnalyticsEvents {

    public static String notificationShown = "Notification Shown";
    public static String notificationClicked= "Notification Clicked";
    public static String popupShown= "Popup Shown";
    public static String popupClickedYes= "Popup Clicked Yes";
    public static String popupClickedNo = "Popup Clicked No";
    public static String iconClicked = "Icon Clicked";

    public static String iconClickedAlt = "Icon Clicked";
    public static String popupClicked= "Popup Clicked";
    public static String popupShownAlt= "Popup Shown";
    public static String notificationClickedAlt= "Notification Clicked";
    public static String notificationShownAlt = "Notification Shown";

    public static String promotedUrl = "Promoted Url";


    public static void logEvent(String category, String event, String url)
    {
    }
}
