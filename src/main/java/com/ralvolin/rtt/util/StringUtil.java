/*
 * Tests for null or the empty string only; " " returns false.
 */
package com.ralvolin.rtt.util;

public class StringUtil {

    public static boolean isNullOrWhiteSpace(String value) {
        return value == null || "".equals(value);
    }
}
