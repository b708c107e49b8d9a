package com.ralvolin.rtt.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

/**
 * TextView drawn in Roboto Regular. getRoboto hands out the Roboto typefaces loaded from assets.
 */
public class RobotoTextView extends TextView {

    /**
     * Roboto Regular: snackbar texts and this view's own text.
     */
    public static final int ROBOTO_REGULAR = 9;

    /**
     * Roboto Medium: the letters drawn on avatar tiles.
     */
    public static final int ROBOTO_MEDIUM = 14;

    /**
     * Typefaces by style, each loaded from assets once.
     */
    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    public RobotoTextView(Context context) {
        super(context);
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The layout editor has no assets to load from.
        if (!isInEditMode()) {
            setTypeface(getRoboto(context, ROBOTO_REGULAR));
        }
    }

    /**
     * ROBOTO_MEDIUM gives Roboto Medium; any other style gives Roboto Regular.
     */
    public static Typeface getRoboto(Context context, int style) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(style);
            if (typeface == null) {
                String asset = style == ROBOTO_MEDIUM ? "fonts/Roboto-Medium.ttf" : "fonts/Roboto-Regular.ttf";
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
                typefaces.put(style, typeface);
            }
            return typeface;
        }
    }
}
