/*
 * Stand-in for pl.droidsonroids.gif.AnimationListener: android-gif-drawable's native decoder does
 * not load on a JVM (see GifDrawable). Told each time the animation has played to its end.
 */
package pl.droidsonroids.gif;

public interface AnimationListener {

    void onAnimationCompleted();
}
