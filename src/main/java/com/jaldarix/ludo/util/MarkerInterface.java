/*
 * Declares an interface without methods that classes can implement as a plain type tag.
 */
package com.jaldarix.ludo.util;

public interface MarkerInterface {
}
