/*
 * Posts, updates and clears the app's status-bar notifications. Each public constant is both a
 * kind and the notification id, so there is at most one notification of each kind and a new post
 * replaces the old one. showNotification and showNotificationWithProgress first drop transfer
 * notifications when the user has turned them off. They then build through createNotification,
 * which sets the tap target, icon and optional progress bar for each kind.
 */
package com.lorlador.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FavoritesActivity;
import com.lorlador.android.activities.ManageUploadActivity;
import com.lorlador.android.activities.SplashScreenActivity;
import com.lorlador.android.media.MediaPlayerActivity;

public class NotificationUtil {

    /**
     * These values are also the ids passed to notify and cancel, so they must stay distinct or one
     * kind would replace another.
     */
    public static final int NOTIFICATION_DOWNLOAD = 1001;
    public static final int NOTIFICATION_UPLOAD = 1002;
    public static final int NOTIFICATION_AUTO_UPLOAD = 1003;    
    public static final int NOTIFICATION_MUSIC_PLAYING = 2001;
    public static final int NOTIFICATION_SESSION_EXPIRED = 4001;
    
    /**
     * Sentinel meaning no progress bar; real progress values are percentages from 0 to 100.
     */
    private static final int DEFAULT_NO_PROGRESS_VALUE = -1;

    public static void showNotification(Context context, int notificationType,
            String title, String text, boolean isOngoing, boolean isAutoCancel, long when) {
    	
    	ApplicationPreferences appPref = new ApplicationPreferences(context);
    	
    	// Only the three transfer kinds are gated by the preference; the switch has no default, so
    	// music and session-expired notifications pass this check.
    	switch (notificationType) {
    	case NOTIFICATION_DOWNLOAD:
    	case NOTIFICATION_UPLOAD:
    	case NOTIFICATION_AUTO_UPLOAD:
    	    if (!appPref.getApplicationFileTransferNotifications()) {
    	        return;
    	    }
    	}
    	
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification(context, notificationType, title, text, DEFAULT_NO_PROGRESS_VALUE, 
                isOngoing, isAutoCancel, when);
        
        // When LorladorUtil.amIKindle() is true, the old notification is cancelled first so the
        // new one is posted fresh rather than updated in place.
        if (LorladorUtil.amIKindle()){
            	nm.cancel(notificationType);
        }
        
        nm.notify(notificationType, notification);
    }

    /**
     * Same as showNotification but with a progress percentage and without the cancel-first step,
     * so repeated calls update a single notification.
     */
    public static void showNotificationWithProgress(Context context,
            int notificationType, String title, String text, int progressValue, 
            boolean isOngoing, boolean isAutoCancel, long when) {
        
        ApplicationPreferences appPref = new ApplicationPreferences(context);
        
        switch (notificationType) {
        case NOTIFICATION_DOWNLOAD:
        case NOTIFICATION_UPLOAD:
        case NOTIFICATION_AUTO_UPLOAD:
            if (!appPref.getApplicationFileTransferNotifications()) {
                return;
            }
        }
        
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification(context, notificationType, 
                title, text, progressValue, isOngoing, isAutoCancel, when);
        
        nm.notify(notificationType, notification);
    }

    public static void dismissNotification(Context context,
            int notificationType) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationType);
    }

    public static void dismissAllNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * A notificationType outside the four handled kinds falls through the switch and yields a
     * notification with no title, text, icon or tap action.
     */
    private static Notification createNotification(Context context,
            int notificationType, String title, String text, int progressValue, 
            boolean isOngoing,
            boolean isAutoCancel, long when) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        switch (notificationType) {
        case NOTIFICATION_DOWNLOAD: {
            Intent launchActivity = new Intent(context, FavoritesActivity.class);
            // SINGLE_TOP reuses FavoritesActivity if it is already on top instead of stacking a
            // new copy.
            launchActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every kind uses request code 0 and no flags, so both upload kinds, which target the
            // same activity, share one PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    launchActivity, 0);
            // setOnlyAlertOnce keeps repeated progress updates from sounding or vibrating again.
            builder.setContentTitle(title).setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher).setContentIntent(contentIntent)
                    .setOngoing(isOngoing).setOnlyAlertOnce(true).setAutoCancel(isAutoCancel)
                    .setWhen(when);
            if (progressValue != DEFAULT_NO_PROGRESS_VALUE){
                // A maximum of 100 makes progressValue a percentage; false gives a determinate
                // bar.
                builder.setProgress(100, progressValue, false);
            }
        }
            break;
        case NOTIFICATION_UPLOAD:
        // Manual and automatic uploads share one layout and both open the upload manager.
        case NOTIFICATION_AUTO_UPLOAD:{
            Intent launchActivity = new Intent(context,
                    ManageUploadActivity.class);
            launchActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    launchActivity, 0);
            builder.setContentTitle(title).setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher).setContentIntent(contentIntent)
                    .setOngoing(isOngoing).setAutoCancel(isAutoCancel)
                    .setOnlyAlertOnce(true).setWhen(when);
                    
            if (progressValue != DEFAULT_NO_PROGRESS_VALUE){
                builder.setProgress(100, progressValue, false);
            }
            
        }
            break;
        case NOTIFICATION_MUSIC_PLAYING: {
            Intent launchActivity = new Intent(context, MediaPlayerActivity.class);
            launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    launchActivity, 0);
            builder.setContentTitle(title).setContentText(text)
                    .setSmallIcon(R.drawable.ic_media_play)
                    .setContentIntent(contentIntent).setOngoing(isOngoing).setOnlyAlertOnce(true)
                    .setAutoCancel(isAutoCancel).setWhen(when);
        }
            break;
        // Opens the splash screen and, unlike the other kinds, does not set alert-once.
        case NOTIFICATION_SESSION_EXPIRED: {
            Intent launchActivity = new Intent(context, SplashScreenActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    launchActivity, 0);
            builder.setContentTitle(title).setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher).setContentIntent(contentIntent)
                    .setOngoing(isOngoing).setAutoCancel(isAutoCancel).setWhen(when);
        }
            break;
        }
        return builder.build();
    }

}
