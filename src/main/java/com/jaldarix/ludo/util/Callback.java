/*
 * A one-method interface whose onComplete is the hook run when some piece of work has finished.
 */
package com.jaldarix.ludo.util;

public interface Callback {
    void onComplete();
}
