package com.ralvolin.rtt.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.ralvolin.rtt.R;

import java.lang.reflect.Field;

/**
 * Image loading through Universal Image Loader (set up by MainApplication) and small drawable
 * helpers.
 */
public class ImageUtil {

    /**
     * Laid over a pressed image.
     */
    private static final int HIGHLIGHT_COLOR = 0x55000000;

    private static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * An avatar that can't be loaded (e.g. a profile card without a photo) shows the blank profile.
     */
    private static final DisplayImageOptions roundImageOptions = new DisplayImageOptions.Builder()
            .cloneFrom(imageOptions)
            .displayer(new CircleBitmapDisplayer())
            .showImageOnFail(R.drawable.blank_profile)
            .build();

    /**
     * uri may be http(s), file://, content:// or assets://. listener may be null.
     */
    public static void displayImage(ImageView imageView, String uri, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, imageOptions, listener);
    }

    /**
     * As displayImage, cut to a circle (avatars).
     */
    public static void displayRoundImage(ImageView imageView, String uri, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, roundImageOptions, listener);
    }

    /**
     * Drops the image of uri from the memory and disk caches, so the next display loads it again.
     */
    public static void removeFromCache(String uri) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
    }

    /**
     * The selected mark shown in place of an avatar: the icon centred on a disc of color, twice the
     * icon's size.
     */
    public static Drawable getSelectedRoundedDrawable(Context context, int iconRes, int color) {
        Drawable icon = context.getResources().getDrawable(iconRes);
        int size = Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        circle.setIntrinsicWidth(size * 2);
        circle.setIntrinsicHeight(size * 2);

        LayerDrawable result = new LayerDrawable(new Drawable[]{circle, icon});
        result.setLayerInset(1, size / 2, size / 2, size / 2, size / 2);
        return result;
    }

    /**
     * Darkens the image while it is pressed. Touches are not consumed, so clicks still arrive.
     */
    public static void setHighlight(ImageView imageView) {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ImageView image = (ImageView) view;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        image.setColorFilter(HIGHLIGHT_COLOR, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        image.clearColorFilter();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Gives the text cursor of editText the colour. From API 29 through setTextCursorDrawable;
     * before that by tinting the cursor drawable the TextView holds, which it only offers through
     * its private fields (left as it is if they can't be reached).
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(Math.round(2 * editText.getResources().getDisplayMetrics().density), (int) editText.getTextSize());
            editText.setTextCursorDrawable(cursor);
            return;
        }

        try {
            Field resField = TextView.class.getDeclaredField("mCursorDrawableRes");
            resField.setAccessible(true);
            Drawable cursor = editText.getContext().getResources().getDrawable(resField.getInt(editText)).mutate();
            cursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Field drawableField = editor.getClass().getDeclaredField("mDrawableForCursor");
                drawableField.setAccessible(true);
                drawableField.set(editor, cursor);
            } else {
                Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                drawableField.setAccessible(true);
                drawableField.set(editor, new Drawable[]{cursor, cursor});
            }
        } catch (Exception ignored) {
        }
    }
}
