/*
 * Restarts every transfer path whenever a connectivity broadcast arrives while wifi is connected:
 * the auto upload service, the manual uploader's queue and the downloader's queue, each read back
 * from the database.
 */
package com.lorlador.android.receivers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorUploadService;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;

/**
 * Declared in the manifest for connectivity changes and enabled only while signed in
 * (LorladorUtil.enableWifiListener / disableWifiListener). Once wifi is connected it
 * resumes the queued auto uploads, manual uploads and downloads.
 */
public class WifiStateChangeListener extends BroadcastReceiver {
    private static final String TAG = WifiStateChangeListener.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every connectivity change arrives here, including changes in mobile data and wifi
        // disconnects; only a connected wifi network gets past this check.
        if (!NetworkUtil.wifiAvailable(context)) {
            return;
        }

        LogUtil.d(TAG, "Wifi connected, resuming transfers");
        Application application = (Application) context.getApplicationContext();
        LorladorUploadService.startUploadService(context);
        LorladorUploader.getInstance(application).getFilesToUploadFromDB();
        LorladorDownloader.getInstance(application).GetFilesToDownloadFromDB();
    }
}
