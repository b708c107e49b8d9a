package com.ralvolin.rtt.util;

/**
 * Checked Throwable that carries only a message string.
 */
public class BitmapDecodingException extends Throwable {
    public BitmapDecodingException(String msg) {
        super(msg);
    }
}
