/*
 * Holds the app's user-feedback helpers. It shows snackbars that lift the floating action button
 * while they are visible, shows toasts, posts one status-bar notification per contact, and plays
 * sound and vibration alerts. It shares two pieces of static state: fabY, the button's resting Y
 * read by the snackbar listener, and vibrateMessageIds, which stops the same message from alerting
 * twice for a contact. notificationBar posts the notification, and for the system id it also calls
 * vibrate with a null contact, which bypasses the mute and duplicate checks.
 */
package com.ralvolin.rtt.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;
import com.ralvolin.rtt.MainActivity;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.font.RobotoTextView;
import com.ralvolin.rtt.model.ChatSettings;
import com.ralvolin.rtt.model.ProfileModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NotificationUtil {

    /**
     * The system id skips the mute check, is used as the notification id itself instead of a
     * contact hash, and triggers vibrate.
     */
    public static final int SYSTEM_NOTIFICATION_ID = 899881;

    /**
     * The button's resting Y used by the snackbar listener; its default is -1.
     */
    public static float fabY = -1;

    public static void notifyWithAction(final Context context, final String message, final String actionText,
                                        final ActionClickListener listener) {
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        final FloatingActionButton button = activity != null ? (FloatingActionButton) activity.findViewById(R.id.fab) : null;
        // Indefinite duration: it stays until close() or until another snackbar replaces it.
        SnackbarManager.show(Snackbar
                .with(context)
                .text(message)
                .actionLabel(actionText)
                .type(SnackbarType.MULTI_LINE)
                .actionLabelTypeface(RobotoTextView.getRoboto(context, RobotoTextView.ROBOTO_REGULAR))
                .textTypeface(RobotoTextView.getRoboto(context, RobotoTextView.ROBOTO_REGULAR))
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .actionColor(context.getResources().getColor(R.color.main_color_500))
                .actionListener(listener)
                .eventListener(getEventListener(button)));
    }

    public static void close() {
        SnackbarManager.dismiss();
    }

    public static void notify(final Context context, final String message) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        final FloatingActionButton button = activity != null ? (FloatingActionButton) activity.findViewById(R.id.fab) : null;
        // Shows nothing for a non-Activity context; otherwise it posts to the UI thread, so
        // callers may be on any thread.
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    SnackbarManager.show(Snackbar
                            .with(context)
                            .text(message)
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabelTypeface(RobotoTextView.getRoboto(context, RobotoTextView.ROBOTO_REGULAR))
                            .textTypeface(RobotoTextView.getRoboto(context, RobotoTextView.ROBOTO_REGULAR))
                            .eventListener(getEventListener(button)));
                }
            });
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * onShown moves the button to fabY minus the snackbar height so it is not covered, and
     * onDismissed puts it back at fabY; the other callbacks do nothing.
     */
    private static EventListener getEventListener(final FloatingActionButton fab) {
        return new EventListener() {
            @Override
            public void onShow(Snackbar snackbar) {
            }

            @Override
            public void onShowByReplace(Snackbar snackbar) {
            }

            @Override
            public void onShown(Snackbar snackbar) {
                if (fab != null)
                    fab.setY(fabY - snackbar.getHeight());
            }

            @Override
            public void onDismiss(Snackbar snackbar) {

            }

            @Override
            public void onDismissByReplace(Snackbar snackbar) {
            }

            @Override
            public void onDismissed(Snackbar snackbar) {
                if (fab != null)
                    fab.setY(fabY);
            }
        };
    }

    /**
     * Maps each contact to the last message id that played an alert for it.
     */
    private static Map<String, String> vibrateMessageIds = new HashMap<String, String>();

    public static void clearVibratesIds() {
        vibrateMessageIds.clear();
    }

    /**
     * Uses isInteractive on API 21 and later, and the older isScreenOn below that.
     */
    private static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        return isScreenOn;
    }

    /**
     * Cancels the notification that notificationBar posted for this contact with a non-system id,
     * using the same id formula.
     */
    public static void removeNotification(Context ctx, String contactID) {
        final NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = Math.abs(contactID.hashCode());
        mgr.cancel(id);
    }

    /**
     * Posts or replaces the status-bar notification for contactID; the system id always posts,
     * while any other id respects the global preference and the contact's mute setting.
     */
    public static void notificationBar(Context context, String title, String body,
                                       String contactID, int id, boolean checkscreen) {
        ChatSettings settings = ChatSettings.getSettings(context, contactID);
        if ((!PrefUtil.isNotificationEnabled(context) || settings.mute)
                && id != SYSTEM_NOTIFICATION_ID) {
            return;
        }
        ProfileModel profileModel = ProfileUtil.getProfile(context);
        String light = profileModel.notification_light;
        int notifyId;
        if (id == SYSTEM_NOTIFICATION_ID) {
            notifyId = id;
        } else {
            // One notification per contact: e.g. a second message from the same contact gets the
            // same id and replaces the first. This also means contactID must be non-null for any
            // non-system id.
            notifyId = Math.abs(contactID.hashCode());
        }
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // create the intent for the notification
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (contactID != null) {
            notificationIntent.putExtra("contactKey", contactID);
            notificationIntent.putExtra("contactID", id);
        }

        // id is the request code, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // pending intent that has the same code.
        PendingIntent intent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build the notification object with the data to be shown
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(body).setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

        if (profileModel.enableHeadsUp) {
            // Max priority plus a vibrate pattern whose single 0 entry is only a start delay, so
            // nothing vibrates from the notification itself.
            notification.setPriority(NotificationCompat.PRIORITY_MAX).setVibrate(new long[]{0})
            ;
        }

        Notification n = notification.build();
        // Tapping the notification removes it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        if (light != null
                && !light.equalsIgnoreCase("none")) {
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Names other than the four listed fall back to the same value as White.
            n.ledARGB = light.equals("Green") ? 0x32cd32 : light
                    .equals("Blue") ? 0x1e90ff : light.equals("Yellow") ? 0xffff00
                    : light.equals("White") ? 0xffffff : 0xffffff;
            // Blinks 100 ms on and 100 ms off.
            n.ledOnMS = 100;
            n.ledOffMS = 100;
        }

        mgr.notify(notifyId, n);

        /* System Notification */
        if (id == SYSTEM_NOTIFICATION_ID) {
            // contactID is null here, so vibrate skips both the mute check and the duplicate
            // check.
            vibrate(context, false, null, "system");
        }
    }

    /**
     * Returns true once sound and vibration are triggered. Returns false when notifications are
     * off or muted (unless contactID is null: the system alert), when this messageid already
     * alerted for the contact, or when checkscreen is set while the screen is on and the activity
     * is visible.
     */
    public static boolean vibrate(Context context, boolean checkscreen,
                                  String contactID, String messageid) {
        ChatSettings settings = ChatSettings.getSettings(context, contactID);
        if ((!PrefUtil.isNotificationEnabled(context) || settings.mute) && contactID != null) {
            return false;
        }
        ProfileModel profileModel = ProfileUtil.getProfile(context);
        String vibrate = profileModel.notification_vibrate;
        boolean screenOn = NotificationUtil.isScreenOn(context);
        boolean activityOn = PrefUtil.getActivityVisible();

        boolean addedNotification = false;
        // A duplicate means the same contact already alerted with exactly this message id.
        boolean hasMessageID = contactID != null && vibrateMessageIds.containsKey(contactID)
                && vibrateMessageIds.get(contactID).equals(messageid);
        boolean valid = !StringUtil.isNullOrWhiteSpace(contactID);
        if (hasMessageID && valid) {
            addedNotification = true;
        }
        boolean screenvibrate = true;
        // Stays silent only when the caller asked for the screen check, the screen is on and the
        // activity is visible.
        if (checkscreen && screenOn && activityOn) {
            screenvibrate = false;
        }
        if (!screenvibrate || addedNotification) {
            return false;
        }
        // A null contact, as with the system alert, is stored under the null key, but the check
        // above ignores null, so system alerts are never suppressed.
        if (!addedNotification && !"".equals(contactID)) {
            vibrateMessageIds.put(contactID, messageid);
        }
        String notificationTone = profileModel.getNotificationTone(context);
        NotificationUtil.playNotificationSound(context, notificationTone);
        // notification_vibrate must be non-null here.
        if (!vibrate.equalsIgnoreCase("off")) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Default gives 1000 ms, Short 500, Long 1500; any other value gives 0.
            int mls = vibrate.equals("Default") ? 1000 : vibrate
                    .equals("Short") ? 500 : vibrate.equals("Long") ? 1500 : 0;
            v.vibrate(mls);
        }
        return true;
    }

    private static void playNotificationSound(Context context, String notificationTone) {

        if (PrefUtil.shouldPlayNotificationSound(context) && !StringUtil.isNullOrWhiteSpace(notificationTone)
                && !"None".equalsIgnoreCase(notificationTone)) {
            // Resolves the uri of the notification tone
            Uri notification;
            // "Default" resolves to the system notification tone; any other value is parsed as a
            // ringtone uri.
            if (notificationTone.equals("Default")) {
                notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                notification = Uri.parse(notificationTone);
            }

            // The player is released on completion, or immediately on any failure caught below.
            MediaPlayer mp = new MediaPlayer();

            try {
                mp.setDataSource(context, notification);
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                // Synchronous prepare, run on the calling thread before playback starts.
                mp.prepare();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mp.release();
            } catch (SecurityException e) {
                e.printStackTrace();
                mp.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mp.release();
            } catch (IOException e) {
                e.printStackTrace();
                mp.release();
            }
        }
    }

}
