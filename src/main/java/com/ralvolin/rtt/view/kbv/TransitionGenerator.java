/*
 * Supplies each next Transition from the image bounds and the viewport.
 */
package com.ralvolin.rtt.view.kbv;

import android.graphics.RectF;

public interface TransitionGenerator {
    Transition generateNextTransition(RectF imageBounds, RectF viewport);
}
