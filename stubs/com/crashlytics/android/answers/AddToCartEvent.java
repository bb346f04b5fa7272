// Stand-in for com.crashlytics.android.answers.AddToCartEvent (Answers kit).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Lacks the library event's putItemName and putItemType.
 */
public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
    public AddToCartEvent putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public AddToCartEvent putCurrency(Currency currency) {
        return put("currency", currency.getCurrencyCode());
    }

    public AddToCartEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }

}
