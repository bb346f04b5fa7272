package com.telsalix.billing.utill;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BillingResult (an error).
 * To get the result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    BillingResult result;

    public IabException(BillingResult r) {
        this(r, null);
    }

    /**
     * Wraps the response code and message in a new BillingResult.
     */
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * The BillingResult message becomes the exception message. The cause may be null, as the
     * one-argument constructor passes.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /**
     * Returns the BillingResult (error) that this exception signals.
     */
    public BillingResult getResult() {
        return result;
    }
}
