/*
 * Static equality helper that accepts nulls; the private constructor keeps the class from being
 * instantiated.
 */
package com.music.sonukakkarsongs;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
