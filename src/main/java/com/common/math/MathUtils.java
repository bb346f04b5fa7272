/*
 * Static integer helpers for wrapping an index backwards, taking a remainder, dividing, and
 * flattening a row and column into one index.
 */
package com.common.math;

public class MathUtils {
    public static int previousIndex(int currentIndex, int totalElements) {
        // Adding totalElements keeps the sum non-negative at index 0, for example (0 - 1 + 4) % 4
        // = 3.
        return ((currentIndex - 1) + totalElements) % totalElements;
    }

    public static int modulo(int value, int modulus) {
        return value % modulus;
    }

    public static int divide(int value, int divideBy) {
        return value / divideBy;
    }

    public static int flatIndex(int rowIndex, int columnIndex, int numberOfColumns) {
        return rowIndex * numberOfColumns + columnIndex;
    }
}
