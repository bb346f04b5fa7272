package com.telsalix.billing.utill;

/**
 * This is checked, unlike IllegalStateException, so callers must catch or declare it.
 */
public class MyIllegalStateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a MyIllegalStateException with no
     * detail message.
     */
    public MyIllegalStateException() {
        super();
    }

    /**
     * Constructs a MyIllegalStateException with a detail message.
     *
     * @param s the detail message.
     */
    public MyIllegalStateException(String s) {
        super(s);
    }
}
