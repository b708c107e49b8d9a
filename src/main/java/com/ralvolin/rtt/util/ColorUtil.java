/*
 * Maps a key to a Material palette color, so the same key always gets the same color.
 */
package com.ralvolin.rtt.util;

import com.amulyakhare.textdrawable.util.ColorGenerator;

public class ColorUtil {
    private static ColorGenerator generator = ColorGenerator.MATERIAL;
    public static int nextColor(String key) {
        return generator.getColor(key);
    }
}
