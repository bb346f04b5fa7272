/*
 * Declares a callback interface with no methods, so implementing it requires nothing.
 */
package com.jaldarix.ludo.util;

public interface EmptyCallback {

}
