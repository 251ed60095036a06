/*
 * Builds and posts the app's system notifications. One is a general message notification with a
 * chosen sound profile; the others have fixed IDs and cover location settings, location
 * permission, Wi-Fi being off, a missing-token logout warning and alarm arm or disarm failures.
 * The constructor gets the NotificationManager and, on Android O and later, registers the
 * "default_channel" and "alarm_channel" channels that every builder here names. Each fixed
 * notification has a cancel method that removes it by the same static ID. The alarm warnings reuse
 * showNotification with the "warning" profile, and the location and Wi-Fi notifications are posted
 * only when AppUtils.getToken returns a non-empty token.
 */
package com.nordelia.viva;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;
import com.telekomaustria.smart.home.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {
    private Context context;
    /**
     * Fetched once in the constructor; every notify and cancel call here goes through it.
     */
    NotificationManager notificationManager;

    /**
     * Fixed IDs 1 to 6: posting again under one of these replaces the notification already shown
     * with it, and the matching cancel method removes it.
     */
    private static int locationNotificationId = 1;
    private static int locationPermissionNotificationId = 2;
    private static int wifiOffNotificationId = 3;
    private static int missingTokenNotificationId = 4;

    private static int disarmAlarmNotificationId = 5;
    private static int armAlarmNotificationId = 6;

    /**
     * Channels are created on every construction; on Android, creating a channel whose ID already
     * exists keeps the user's settings for it and only updates its name and description.
     */
    public NotificationHelper(Context context) {
        this.context = context;

        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannels();
    }

    /**
     * Posts a notification that opens AppDelegate on tap, carrying userNotificationId as an extra
     * when it is non-null. ringtone picks "none", "default", "warning" or "alarm"; null or any
     * other value leaves the builder's defaults. notificationId 0 asks for a random ID.
     */
    public void showNotification(String title, String description, String ringtone, String userNotificationId, int notificationId) {
        Intent launchIntent = new Intent(context, AppDelegate.class);
        if (userNotificationId != null)
            launchIntent.putExtra("userNotificationId", userNotificationId);
        // With SINGLE_TOP, an AppDelegate already at the top of the task gets the intent through
        // onNewIntent instead of a new instance being started.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification ID is the request code: with one code for all, the system hands back the
        // first PendingIntent, and a tap reports the first notification's userNotificationId.
        if (notificationId == 0)
            notificationId = randomNotificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, 0);

        // Must match a channel ID created in createNotificationChannels; the "alarm" case moves
        // the notification to "alarm_channel".
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "default_channel");
        nBuilder.setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentIntent(pendingIntent);

        // Set only for "warning" and "alarm"; it decides which flags are added after the build.
        boolean makeSound = false;
        // Switching on a null String throws NullPointerException, so a null ringtone skips the
        // switch and gets no sound settings.
        if (ringtone != null) {
            switch (ringtone) {
                case "none":
                    break;
                case "default":
                    // Sound only, without lights or vibration; makeSound stays false, so the
                    // result is only auto-cancelled.
                    nBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    break;
                case "warning":
                    nBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
                    makeSound = true;
                    break;
                case "alarm":
                    // Points at the raw alarm resource by its numeric ID. On Android O and later
                    // the channel's sound is used instead, and createNotificationChannels gives
                    // alarm_channel the same resource.
                    nBuilder.setSound(Uri.parse(("android.resource://" + context.getPackageName() + "/" + R.raw.alarm)));
                    // Values alternate wait and vibrate in ms, starting with a wait: 500 ms pause,
                    // then four 500 ms pulses with 500 ms gaps, 4.5 s in all.
                    nBuilder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
                    // Red light, 500 ms on and 500 ms off.
                    nBuilder.setLights(Color.RED, 500, 500);
                    nBuilder.setChannelId("alarm_channel");
                    makeSound = true;
                    break;
            }
        }
        // The big-text style shows the whole description when the notification is expanded;
        // building through the style builds the wrapped builder.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(nBuilder);
        bigTextStyle.bigText(description);

        Notification notification = bigTextStyle.build();

        // "warning" and "alarm" become ongoing, so a swipe does not dismiss them, but AUTO_CANCEL
        // still removes them on tap. For example, "alarm" sets makeSound, giving SHOW_LIGHTS,
        // ONGOING_EVENT and AUTO_CANCEL; "none" gives AUTO_CANCEL only.
        if (makeSound) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        else {
            notification.flags|= Notification.FLAG_AUTO_CANCEL;
        }

        // With ID 0 a random ID is used (drawn above), so such notifications stack instead of
        // replacing each other and cannot be cancelled by ID later.
        notificationManager.notify(notificationId, notification);
    }


    /**
     * Show location settings notification if user is logged in
     */
    public void showLocationNotification() {
        String token = AppUtils.getToken(context);
        // Without a token it returns silently and posts nothing.
        if (token == null || token.isEmpty())
            return;

        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The other settings notifications also use request code 0, but their intents have
        // different actions, so each gets its own PendingIntent.
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);

        // The app name fills the format placeholder in the title string.
        String title = String.format(context.getResources().getString(R.string.location_notification_title), AppUtils.getAppName(context));
        String contentText = context.getResources().getString(R.string.location_notification_message);
        String button = context.getResources().getString(R.string.location_notification_button_text);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "default_channel");
        nBuilder.setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentIntent(settingsPendingIntent)
                .addAction(R.mipmap.location_white, button, settingsPendingIntent)
                .setWhen(0);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(nBuilder);
        bigTextStyle.bigText(contentText);
        Notification notification = bigTextStyle.build();
        // Ongoing and without AUTO_CANCEL: a tap opens the settings but leaves the notification
        // shown, and cancelLocationNotification removes it.
        notification.flags|= Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(locationNotificationId, notification);
    }

    public void cancelLocationNotification() {
        notificationManager.cancel(locationNotificationId);
    }

    /**
     * Send warning that the user is going to be logged out because no token is available.
     */
    public void sendNoTokenLogoutWarning(String token) {
        if (VivaLog.isEnabled(Log.INFO))
            VivaLog.getInstance().logAsync("VivaNotification::sendNoTokenLogoutWarning");

        String title = context.getResources().getString(R.string.missing_token_notification_title);
        String message = String.format(context.getResources().getString(R.string.missing_token_notification_message), AppUtils.getAppName(context));

        // show native notification
        Intent intent = new Intent(context, AppDelegate.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Unlike showNotification, this uses the fixed request code 0 and puts no
        // userNotificationId extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "default_channel");
        nBuilder.setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);

        // The same alert mix as the "warning" profile, but without ONGOING_EVENT, so a swipe
        // dismisses it.
        nBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(nBuilder);
        bigTextStyle.bigText(message);

        Notification notification = bigTextStyle.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(missingTokenNotificationId, notification);
    }

    public void cancelMissingTokenNotification() {
        notificationManager.cancel(missingTokenNotificationId);
    }

    public void sendUnableToArmAlarmWarning() {
        if (VivaLog.isEnabled(Log.INFO))
            VivaLog.getInstance().logAsync("VivaNotification::sendUnableToArmAlarmWarning");

        String title = context.getResources().getString(R.string.alarm_not_on_title);
        String message = String.format(context.getResources().getString(R.string.alarm_not_on_body), AppUtils.getAppName(context));
        // The fixed ID makes repeated calls replace one notification instead of stacking them. The
        // empty userNotificationId is non-null, so the launch intent carries an empty
        // "userNotificationId" extra.
        showNotification(title, message, "warning", "", armAlarmNotificationId);
    }

    public void clearUnableToArmAlarmWarning() {
        if (VivaLog.isEnabled(Log.INFO))
            VivaLog.getInstance().logAsync("VivaNotification::clearUnableToArmAlarmWarning");

        // Removes the warning posted by sendUnableToArmAlarmWarning, which uses the same ID.
        notificationManager.cancel(armAlarmNotificationId);
    }

    public void sendUnableToDisarmAlarmWarning() {
        if (VivaLog.isEnabled(Log.INFO))
            VivaLog.getInstance().logAsync("VivaNotification::sendUnableToDisarmAlarmWarning");

        String title = context.getResources().getString(R.string.alarm_still_on_title);
        String message = String.format(context.getResources().getString(R.string.alarm_still_on), AppUtils.getAppName(context));
        // Same as the arm warning, under its own fixed ID so each can be cleared separately.
        showNotification(title, message, "warning", "", disarmAlarmNotificationId);
    }

    public void clearUnableToDisarmAlarmWarning() {
        if (VivaLog.isEnabled(Log.INFO))
            VivaLog.getInstance().logAsync("VivaNotification::clearUnableToDisarmAlarmWarning");

        notificationManager.cancel(disarmAlarmNotificationId);
    }

    /**
     * Show location permission notification if user is logged in
     */
    public void showLocationPermissionNotification() {
        String token = AppUtils.getToken(context);
        if (token == null || token.isEmpty())
            return;

        // The "package" URI makes the settings screen open this app's own details page, where its
        // permissions are changed.
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);

        String title = String.format(context.getResources().getString(R.string.location_permission_title), AppUtils.getAppName(context));
        String contentText = context.getResources().getString(R.string.location_permission_message);
        String button = context.getResources().getString(R.string.location_permission_button_text);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "default_channel");
        nBuilder.setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentIntent(settingsPendingIntent)
                .addAction(R.mipmap.location_white, button, settingsPendingIntent)
                .setWhen(0);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(nBuilder);
        bigTextStyle.bigText(contentText);
        Notification notification = bigTextStyle.build();
        // It cannot be swiped away, but a tap removes it.
        notification.flags|= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(locationPermissionNotificationId, notification);
    }

    public void cancelLocationPermissionNotification() {
        notificationManager.cancel(locationPermissionNotificationId);
    }

    /**
     * Show wifi settings notification if user is logged in
     */
    public void showWifiOffNotification() {
        String token = AppUtils.getToken(context);
        if (token == null || token.isEmpty())
            return;

        Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Request code 0 here too; the Wi-Fi settings action keeps this PendingIntent apart from
        // the location ones.
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);

        String title = context.getResources().getString(R.string.wifi_off_title);
        String contentText = String.format(context.getResources().getString(R.string.wifi_off_message), AppUtils.getAppName(context));
        String button = context.getResources().getString(R.string.wifi_off_button_text);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "default_channel");
        nBuilder.setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentIntent(settingsPendingIntent)
                .addAction(R.mipmap.wifi_white, button, settingsPendingIntent)
                .setWhen(0);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(nBuilder);
        bigTextStyle.bigText(contentText);
        Notification notification = bigTextStyle.build();
        // Like the permission notification, it stays through swipes and goes away on tap.
        notification.flags|= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(wifiOffNotificationId, notification);
    }

    public void cancelWifiOffNotification() {
        notificationManager.cancel(wifiOffNotificationId);
    }

    static private int randomNotificationId() {
        // Math.random is in [0, 1), so after the multiply and the truncating cast the result is 0
        // to 9999999; for example, 0.123456789 gives 1234567.
        return (int) (Math.random() * 10000000);
    }

    private void createNotificationChannels() {
        // Notification channels exist only from Android O on; older versions use the
        // per-notification settings made in the builders.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        List<NotificationChannel> channels = new ArrayList<>();

        CharSequence defaultName = context.getResources().getString(R.string.notification_channel_default_name);
        String defaultDescription = context.getResources().getString(R.string.notification_channel_default_description);
        // At default importance the notification makes a sound; alarm_channel below uses high
        // importance, which also allows heads-up display.
        NotificationChannel defaultChannel = new NotificationChannel("default_channel", defaultName, NotificationManager.IMPORTANCE_DEFAULT);
        defaultChannel.setDescription(defaultDescription);
        channels.add(defaultChannel);

        CharSequence alarmName = context.getResources().getString(R.string.notification_channel_alarm_name);
        String alarmDescription = context.getResources().getString(R.string.notification_channel_alarm_description);
        NotificationChannel alarmChannel = new NotificationChannel("alarm_channel", alarmName, NotificationManager.IMPORTANCE_HIGH);
        alarmChannel.setDescription(alarmDescription);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // On Android O and later, the channel's sound, vibration and light replace those set on a
        // builder, so the alarm profile is repeated here.
        alarmChannel.setSound(Uri.parse(("android.resource://" + context.getPackageName() + "/" + R.raw.alarm)), audioAttributes);
        alarmChannel.setVibrationPattern(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
        alarmChannel.setLightColor(Color.RED);

        channels.add(alarmChannel);

        // Registers both channels in one call; the builders can then post to "default_channel" and
        // "alarm_channel".
        notificationManager.createNotificationChannels(channels);
    }
}
