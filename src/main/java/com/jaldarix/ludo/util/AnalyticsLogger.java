/*
 * Reports purchase, add-to-cart, checkout, sign-up, login, invite and share events to Crashlytics
 * Answers through static methods. The two product methods turn a store product id into an item
 * price through priceOf and a readable label through itemNameOf, both fixed tables, and always
 * report the price in Indian rupees. Sign-up and login always record Facebook as the method and
 * success as true. Nothing is kept between calls.
 */
package com.jaldarix.ludo.util;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;

import java.math.BigDecimal;
import java.util.Currency;

public class AnalyticsLogger
{
    public static void logPurchase2(String productId)
    {
        // An id that is not in the table yields price 0, so the event is still sent, with a zero
        // price.
        float price = priceOf(productId);


        // Success is always reported as true; this method is not told whether the purchase went
        // through.
        Answers.getInstance().logPurchase(new PurchaseEvent()
                .putItemPrice(BigDecimal.valueOf(price))
                .putCurrency(Currency.getInstance("INR"))
                .putItemId(itemNameOf(productId))
                .putSuccess(true));
    }

    public static void logAddToCart2(String productId)
    {
        float price = priceOf(productId);

        Answers.getInstance().logAddToCart(new AddToCartEvent()
                .putItemPrice(BigDecimal.valueOf(price))
                .putCurrency(Currency.getInstance("INR"))
                .putItemId(itemNameOf(productId)));
    }

    public static void logStartCheckout2()
    {
        Answers.getInstance().logStartCheckout(new StartCheckoutEvent());
    }

    public static void logSignUp2()
    {
        // The method is fixed to "Facebook" and success to true, whatever way the user actually
        // signed up.
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Facebook").putSuccess(true));
    }

    public static void logLogin2()
    {
        Answers.getInstance().logLogin(new LoginEvent().putMethod("Facebook").putSuccess(true));
    }

    public static void logInvite2()
    {
        Answers.getInstance().logInvite(new InviteEvent());
    }

    public static void logShare2(String contentType)
    {
        // The caller's content type is stored as the share method.
        Answers.getInstance().logShare(new ShareEvent().putMethod(contentType));
    }

    /**
     * Maps a product id to its price, or 0 for an id not listed; "ludo100coin" and "getcoin2"
     * share the price 100. For example, "getgems4" returns 120.
     */
    private static float priceOf(String productId)
    {
        float price = 0;
        // A switch on a String throws NullPointerException when productId is null, so callers must
        // pass an id.
        switch (productId)
        {
            case "ludo100coin":
            case "getcoin2":
                price=100;
                break;
            case "getcoin1":
                price=20;
                break;
            case "getcoin7":
                price=40;
                break;
            case "getcoin3":
                price=500;
                break;
            case "getcoin4":
                price=750;
                break;
            case "getcoin5":
                price=1500;
                break;
            case "getcoin6":
                price=4500;
                break;
            case "getgems1":
                price=2900;
                break;
            case "getgems2":
                price=790;
                break;
            case "getgems3":
                price=2490;
                break;
            case "getgems4":
                price=120;
                break;
        }

        return price;
    }

    /**
     * Maps a product id to the label sent as the item id. An unknown id falls back to the id
     * itself. For example, "getcoin1" gives "4500 Coins" and "xyz" gives "xyz".
     */
    private static String itemNameOf(String productId)
    {
        String name = productId;
        switch (productId)
        {
            case "ludo100coin":
                name = "100 coins";
                break;
            case "getcoin1":
                name = "4500 Coins";
                break;
            case "getcoin7":
                name = "10,000 coins";
                break;
            case "getcoin3":
                name = "200,000 coins";
                break;
            case "getcoin4":
                name = "500,000 coins";
                break;
            case "getcoin5":
                name = "2,000,000 coins";
                break;
            case "getcoin6":
                name = "10,000,000 coins";
                break;
            case "getcoin2":
                name = "30,000 coins";
                break;
            case "getgems1":
                name = "150 gems";
                break;
            case "getgems2":
                name = "1000 gems";
                break;
            case "getgems3":
                name = "3000 gems";
                break;
            case "getgems4":
                name = "60 gems";
                break;
        }

        return name;
    }
}
