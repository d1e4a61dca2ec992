/*
 * Backs off failed transfers with one-shot alarms. The static set methods read the stored upload
 * or download timer, schedule an alarm for that delay and save the doubled value, so uploads and
 * downloads back off separately. cancelAllRetry clears all three alarms. Each alarm comes back as
 * a broadcast to this same receiver, and onReceive picks the service to restart from its action.
 */
package com.lorlador.android.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorUploadService;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.LogUtil;

/**
 * Schedules retries of failed transfers and runs them. Each failure sets an alarm
 * after the stored retry timer and doubles that timer, up to an hour; a successful
 * transfer resets the timer in ApplicationPreferences. When the alarm fires, the
 * auto upload service, the manual uploader or the downloader is started again from
 * the queue in the database.
 */
public class ServiceRetryReceiver extends BroadcastReceiver {
    private static final String TAG = ServiceRetryReceiver.class.getSimpleName();

    private static final String ACTION_RETRY_AUTO_UPLOAD = "com.lorlador.android.ACTION_RETRY_AUTO_UPLOAD";
    private static final String ACTION_RETRY_UPLOAD = "com.lorlador.android.ACTION_RETRY_UPLOAD";
    private static final String ACTION_RETRY_DOWNLOAD = "com.lorlador.android.ACTION_RETRY_DOWNLOAD";

    /**
     * Caps the doubled timer: from a stored 40 minutes the alarm is set for 40 and the next one
     * for 60, not 80, and every later retry stays at 60.
     */
    private static final long MAX_RETRY_TIMER = AlarmManager.INTERVAL_HOUR;

    /**
     * @param autoUpload true to restart LorladorUploadService, false to restart the
     *            manual uploads of LorladorUploader
     */
    public static void setRetryUploadAlarmWithBackOff(Context context, boolean autoUpload) {
        ApplicationPreferences prefs = new ApplicationPreferences(context);
        // The stored timer is used now and only the next retry gets the doubled value; the alarm
        // is set before the new value is saved.
        long timer = prefs.getUploadRetryTimer();
        setAlarm(context, autoUpload ? ACTION_RETRY_AUTO_UPLOAD : ACTION_RETRY_UPLOAD, timer);
        // Auto and manual uploads share this one timer, so a failure of either lengthens the wait
        // for both.
        prefs.setUploadRetryTimer(Math.min(timer * 2, MAX_RETRY_TIMER));
    }

    public static void setRetryDownloadAlarmWithBackOff(Context context) {
        ApplicationPreferences prefs = new ApplicationPreferences(context);
        long timer = prefs.getDownloadRetryTimer();
        setAlarm(context, ACTION_RETRY_DOWNLOAD, timer);
        prefs.setDownloadRetryTimer(Math.min(timer * 2, MAX_RETRY_TIMER));
    }

    /**
     * Cancelling works because getRetryIntent rebuilds an equal PendingIntent for each action; the
     * stored timers are left as they are.
     */
    public static void cancelAllRetry(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getRetryIntent(context, ACTION_RETRY_AUTO_UPLOAD));
        am.cancel(getRetryIntent(context, ACTION_RETRY_UPLOAD));
        am.cancel(getRetryIntent(context, ACTION_RETRY_DOWNLOAD));
    }

    private static void setAlarm(Context context, String action, long delay) {
        LogUtil.d(TAG, "Retry " + action + " in " + delay + " ms");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, including time asleep, and wakes the device,
        // so the delay runs out even while the screen is off; setting an alarm with an equal
        // PendingIntent replaces the earlier one.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                getRetryIntent(context, action));
    }

    /**
     * One PendingIntent per action, so setting an alarm again replaces the pending one.
     */
    private static PendingIntent getRetryIntent(Context context, String action) {
        Intent intent = new Intent(context, ServiceRetryReceiver.class);
        intent.setAction(action);
        // Intents that differ only in extras count as the same PendingIntent, so here the action
        // alone tells the three apart, and FLAG_UPDATE_CURRENT reuses the existing one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Application application = (Application) context.getApplicationContext();
        LogUtil.d(TAG, "Retrying: " + action);

        // Any action other than the three retry actions does nothing.
        if (ACTION_RETRY_AUTO_UPLOAD.equals(action)) {
            LorladorUploadService.startUploadService(context);
        } else if (ACTION_RETRY_UPLOAD.equals(action)) {
            LorladorUploader.getInstance(application).getFilesToUploadFromDB();
        } else if (ACTION_RETRY_DOWNLOAD.equals(action)) {
            LorladorDownloader.getInstance(application).GetFilesToDownloadFromDB();
        }
    }
}
