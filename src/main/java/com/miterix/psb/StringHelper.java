package com.miterix.psb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringHelper {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    /**
     * Puts args[n] in place of each {n}, in one pass, so values are never scanned again. Other
     * text, quotes included, is kept as is; a {n} with no argument stays.
     */
    public static String format(String format, Object... args) {
        Matcher matcher = PLACEHOLDER.matcher(format);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String value = index < args.length ? String.valueOf(args[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static boolean isNullOrWhiteSpace(String value) {
        return value == null || value.trim().length() == 0;
    }
}
