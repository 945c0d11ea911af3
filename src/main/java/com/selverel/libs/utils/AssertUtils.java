package com.selverel.libs.utils;

/**
 * Checks that must hold; a failed check throws.
 */
public class AssertUtils {

    /** Throws an AssertionError with message when condition is false. */
    public static void assertOn(boolean condition, String message) {
        if (!condition)
            throw new AssertionError(message);
    }
}
