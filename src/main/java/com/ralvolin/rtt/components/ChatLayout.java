/*
 * Sizes a chat row to its content. After the normal measure, when there are at least three
 * children, width becomes the first two children plus the audio or message bubble, any visible
 * embedded image or document, and 12.667dp of padding. Height becomes the tallest of those
 * bubbles. With fewer children the default measure stands.
 */
package com.ralvolin.rtt.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralvolin.rtt.R;

public class ChatLayout extends RelativeLayout {

    public ChatLayout(Context context) {
        super(context);
    }

    public ChatLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() >= 3) {

            View bubbleAudio = findViewById(R.id.bubble_audio);
            View bubbleImageEmbed = findViewById(R.id.bubble_image_embed);
            View bubbleDocument = findViewById(R.id.bubble_document);
            View bubbleMessage = findViewById(R.id.bubble_message);
            // The audio bubble wins over the message bubble; without an audio bubble,
            // bubble_message must exist.
            boolean hasBubbleAudio = bubbleAudio != null;

            // Children 0 and 1 are taken by position, not by id.
            View audio = getChildAt(0);
            View timestamp = getChildAt(1);

            int audioWidth = audio.getMeasuredWidth();
            int timestampWidth = timestamp.getMeasuredWidth();

            int messageHeight = hasBubbleAudio ? bubbleAudio.getMeasuredHeight() : bubbleMessage.getMeasuredHeight();
            int messageWidth = hasBubbleAudio ? bubbleAudio.getMeasuredWidth() : bubbleMessage.getMeasuredWidth();

            // Only one attachment counts, and the embedded image is checked first.
            if (bubbleImageEmbed != null && bubbleImageEmbed.getVisibility() != GONE) {
                messageHeight = Math.max(bubbleImageEmbed.getMeasuredHeight(), messageHeight);
                messageWidth += bubbleImageEmbed.getMeasuredWidth();
            } else if (bubbleDocument != null && bubbleDocument.getVisibility() != GONE) {
                messageHeight = Math.max(bubbleDocument.getMeasuredHeight(), messageHeight);
                messageWidth += bubbleDocument.getMeasuredWidth();
            }

            // The dp padding is added before truncation; at 320 dpi, 12.667dp is about 25.3px.
            int customWidth = (int)(audioWidth + timestampWidth + messageWidth + convertDpToPixel(12.667f, getContext()));

            // The result is not clamped to the measure specs.
            setMeasuredDimension(customWidth, messageHeight);
        }
    }

    /**
     * Scales by densityDpi over 160, e.g. 10dp at 480 dpi gives 30px.
     */
    public static float convertDpToPixel(float dp, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
}
