/*
 * Wraps a store billing response code together with a readable message that always includes
 * BillingHelper's description of that code. Success means the code equals
 * BillingHelper.BILLING_RESPONSE_RESULT_OK.
 */
package com.telsalix.billing.utill;

/**
 * Result of a billing operation: the store's response code (0 is success) and a message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // A null or whitespace-only message is replaced by the code's description alone. Any other
        // message keeps its text, with the description appended inside "(response: ...)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "BillingResult: " + getMessage();
    }
}
