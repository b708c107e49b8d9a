/*
 * Tracks one app-wide MediaPlayer together with its seek bar and play icon in static fields.
 * setCurrentMedia pauses the previous player, installs the new one and starts polling on the main
 * thread, which moves the seek bar every 500 ms while playback runs. pause resets the icon to the
 * play arrow. release clears the fields at once and stops and frees the player on a background
 * thread. getDurationText formats a millisecond count as clock text.
 */
package com.ralvolin.rtt.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ralvolin.rtt.R;

public final class AudioUtil {
    private static ImageView currentMediaPlayBack;
    private static SeekBar currentSeekBar;
    private static MediaPlayer currentMedia;
    private static Handler handler;
    /**
     * Shared lock so that release threads started in quick succession stop and free their players
     * one at a time.
     */
    private static Object lockObject = new Object();

    static {

        // Bound to the main looper so the polling runnable runs on the UI thread, where it may
        // touch the SeekBar.
        handler = new Handler(Looper.getMainLooper());
    }

    public static void setCurrentMedia(MediaPlayer media, SeekBar seekBar, ImageView imageView) {

        // Pauses the outgoing player first so that it stops and its icon is reset before the
        // fields point at the new one.
        pause();
        currentMedia = media;
        currentSeekBar = seekBar;
        currentMediaPlayBack = imageView;

        monitorMedia();

    }

    private static void monitorMedia() {

        // The runnable re-posts itself only while the player is playing, so polling ends the first
        // time playback is found stopped, and only setCurrentMedia starts it again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // release nulls the player and releases it from a worker thread. Any exception
                // here is swallowed and ends polling.
                if (currentMedia != null) {
                    try {
                        if (currentMedia.isPlaying()) {
                            int progress = currentMedia.getCurrentPosition();
                            // Don't move the seek bar while the user is interacting with it
                            if (!currentSeekBar.isSelected() && !currentSeekBar.isFocused())
                                currentSeekBar.setProgress(progress);

                            monitorMedia();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, 500);
    }

    /**
     * Acts only when a player is playing; any exception, such as one from a player that was
     * already released, is ignored.
     */
    public static void pause() {
        try {
            if (currentMedia != null && currentMedia.isPlaying()) {

                if (currentMediaPlayBack != null) {

                    currentMediaPlayBack.setImageDrawable(
                            currentMediaPlayBack.getContext().getResources().getDrawable(R.drawable.ic_play_arrow_grey600_48dp));
                }
                currentMedia.pause();
            }
        } catch (Exception e) {

        }
    }

    public static void release() {
        // The fields are cleared here, on the caller's thread, so a player set right after is kept;
        // the worker thread stops and releases the player they held.
        final MediaPlayer media = currentMedia;
        currentMedia = null;
        currentSeekBar = null;
        currentMediaPlayBack = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lockObject) {
                    try {
                        if (media != null) {
                            if (media.isPlaying()) {
                                media.stop();
                            }
                            media.release();
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public static MediaPlayer getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Integer division drops the leftover milliseconds; 3725000 gives 3725 s, then 1 hour, 2
     * minutes and 5 seconds, so "01:02:05".
     */
    public static String getDurationText(int duration) {

        duration = duration / 1000;

        long hours = duration / 3600;
        duration = (int) (duration - (3600 * hours));

        long minutes = duration / 60;
        duration = (int) (duration - (60 * minutes));

        long secounds = duration;

        StringBuilder stringBuilder = new StringBuilder();
        // The hours field is left out when zero, so 65000 gives "01:05".
        if (hours > 0) {
            stringBuilder.append(hours < 10 ? "0" : "").append(hours).append(":");
        }

        stringBuilder.append(minutes < 10 ? "0" : "").append(minutes).append(":");
        stringBuilder.append(secounds < 10 ? "0" : "").append(secounds);

        return stringBuilder.toString();
    }
}
