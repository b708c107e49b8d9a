package com.ralvolin.rtt.model;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sizes the emoji inside a text relative to the text around them.
 */
public class Emoji {

    private static Emoji instance;

    private Emoji() {
    }

    /**
     * Created on first use and shared after that; the context is not kept.
     */
    public static Emoji getInstance(Context context) {
        if (instance == null) {
            instance = new Emoji();
        }
        return instance;
    }

    /**
     * Spans every emoji in text at scale times the text size (0.5 gives half size) and returns
     * the same text. pattern says what counts as one emoji; null uses ChatMessage.emojiRegex, one
     * surrogate pair.
     */
    public Spannable emojify(Spannable text, double scale, Pattern pattern) {
        Matcher matcher = (pattern == null ? ChatMessage.emojiRegex : pattern).matcher(text);
        while (matcher.find()) {
            text.setSpan(new RelativeSizeSpan((float) scale), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
