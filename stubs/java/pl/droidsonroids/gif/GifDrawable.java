/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable: android-gif-drawable's native decoder does not
 * load on a JVM. Only the members the app calls; the GIF is decoded by the framework's
 * android.graphics.Movie and drawn at the current play position, scaled to the bounds. Where the
 * framework cannot decode the animation (Robolectric), its first frame is decoded with
 * BitmapFactory and shown still. Plays from creation, looping; listeners hear each loop's end.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

public class GifDrawable extends Drawable implements Runnable {

    private static final long FRAME_DELAY = 40;

    private final Movie movie;
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final CopyOnWriteArrayList<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private boolean running = true;
    private boolean scheduled;
    /** Play position in ms while paused; while running, the uptime at which position 0 was. */
    private long position;
    private long startTime = SystemClock.uptimeMillis();

    public GifDrawable(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        movie = Movie.decodeByteArray(data, 0, data.length);
        firstFrame = movie == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (movie == null && firstFrame == null) throw new IOException("Cannot decode GIF " + file);
    }

    private int getDuration() {
        return movie == null ? 0 : movie.duration();
    }

    private long getPosition() {
        int duration = getDuration();
        if (duration <= 0) return 0;
        return (running ? SystemClock.uptimeMillis() - startTime : position) % duration;
    }

    public void start() {
        if (running) return;
        running = true;
        startTime = SystemClock.uptimeMillis() - position;
        invalidateSelf();
    }

    public void pause() {
        if (!running) return;
        position = getPosition();
        running = false;
        unscheduleSelf(this);
        scheduled = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void seekTo(int ms) {
        position = ms;
        startTime = SystemClock.uptimeMillis() - ms;
        invalidateSelf();
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    /**
     * Next frame: tells the listeners when a loop has ended and redraws.
     */
    @Override
    public void run() {
        scheduled = false;
        if (!running) return;
        int duration = getDuration();
        long elapsed = SystemClock.uptimeMillis() - startTime;
        if (elapsed >= duration) {
            startTime += elapsed - elapsed % duration;
            for (AnimationListener listener : listeners) listener.onAnimationCompleted();
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (movie == null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
            return;
        }
        if (running && !scheduled && getDuration() > 0 && getCallback() != null) {
            scheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
        movie.setTime((int) getPosition());
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
