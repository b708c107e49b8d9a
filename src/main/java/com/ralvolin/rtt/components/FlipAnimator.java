package com.ralvolin.rtt.components;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.ralvolin.rtt.util.ImageUtil;

/**
 * Flips an ImageView up to 180 degrees on all three axes with a bouncing ease, swapping the image
 * halfway. Runs 600ms and keeps its end state.
 */
public class FlipAnimator extends Animation {
    private static final Interpolator fDefaultInterpolator = new BounceInterpolator();

    private ImageView imageView;
    private Camera camera;

    private float centerX;
    private float centerY;

    private boolean visibilitySwapped;
    private boolean mIsRotationReversed = true;

    private Drawable toDrawable;
    private String toUri;

    public FlipAnimator(ImageView imageView) {
        this.imageView = imageView;
        setFillAfter(true);
        setInterpolator(fDefaultInterpolator);
        setDuration(600);
    }

    /**
     * Setting a target resets the swap flag so the next run swaps again. A drawable takes
     * precedence over a URI.
     */
    public void setToDrawable(Drawable to) {
        toDrawable = to;
        visibilitySwapped = false;
    }

    public void setToUri(String uri) {
        toUri = uri;
        visibilitySwapped = false;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
        // Integer division: a 101px view pivots at 50.
        this.centerX = width / 2;
        this.centerY = height / 2;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The PI terms cancel, leaving 180 * interpolatedTime, e.g. 90 degrees at 0.5.
        float rotation = (float) (180 * Math.PI * interpolatedTime / Math.PI);
        if(mIsRotationReversed) {
            rotation = -rotation;
        }

        // Once we reach the midpoint in the animation, we swap in the
        // destination image.
        if (interpolatedTime >= 0.5f) {
            // Shifting by 180 lets the second half run from 90 back toward 0, so the new image
            // ends the right way round instead of mirrored.
            if(mIsRotationReversed) {
                rotation += 180;
            } else {
                rotation -= 180;
            }

            // Swaps once per run; the bounce can carry time back below 0.5, and the flag keeps it
            // from loading the image again.
            if (!visibilitySwapped) {
                if(toDrawable != null) {
                    imageView.setImageDrawable(toDrawable);
                } else {
                    ImageUtil.displayRoundImage(imageView, toUri, null);
                }
                visibilitySwapped = true;
            }
        }

        // Get the transformation matrix of the underlying camera and
        // apply to Matrix for current frame of the animation.
        final Matrix matrix = t.getMatrix();
        camera.save();
        // Moves the camera along z, peaking at 150 at the midpoint where sin is 1, and back to 0
        // at both ends.
        camera.translate(0, 0, (float)(150.0 * Math.sin(Math.PI * interpolatedTime)));
        camera.rotateX(rotation);
        camera.rotateY(rotation);
        camera.rotateZ(rotation);
        camera.getMatrix(matrix);
        camera.restore();

        // Since the transformation is done using a Camera, it makes sense to
        // now apply a translation to take into account the initial pivot
        // point.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
