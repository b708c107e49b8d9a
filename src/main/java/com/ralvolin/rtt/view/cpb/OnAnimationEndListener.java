package com.ralvolin.rtt.view.cpb;

/**
 * Callback for the end of transitions
 */
interface OnAnimationEndListener {
    /**
     * Called at the end of the progress set animation
     */
    void onAnimationEnd();
}
