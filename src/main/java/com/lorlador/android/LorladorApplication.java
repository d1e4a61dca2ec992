/*
 * Creates the server client once per process. It also keeps a static count of started activities,
 * which activityStarted and activityStopped raise and lower and which only noActivityVisible
 * reads.
 */
package com.lorlador.android;

import android.app.Application;

import com.lorlador.android.activities.CheckPasscodeLockFragmentActivity;
import com.lorlador.android.api.LorladorRESTApi;

/**
 * The application object. It holds the one {@link LorladorRESTApi} every screen and service
 * talks to the server through, and counts the started activities so that
 * {@link CheckPasscodeLockFragmentActivity} can tell when the app comes back from the background.
 */
public class LorladorApplication extends Application {

    private static final String TAG = LorladorApplication.class.getSimpleName();

    /**
     * Activities between onStart and onStop. Only touched from lifecycle callbacks, which all run
     * on the main thread.
     */
    private static int sVisibleActivities = 0;

    private LorladorRESTApi mLorladorAPI;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so the client, and
        // the static context it keeps, exist by the time any screen asks for them.
        mLorladorAPI = new LorladorRESTApi(this);
    }

    /**
     * Returns the application's single server client.
     */
    public LorladorRESTApi getLorladorAPI() {
        return mLorladorAPI;
    }

    public static void activityStarted() {
        sVisibleActivities++;
    }

    public static void activityStopped() {
        sVisibleActivities--;
    }

    /**
     * True when no activity of this application is started, i.e. the app is in the background.
     */
    public static boolean noActivityVisible() {
        // A count of zero or below reads as background, so a stop without a matching start does
        // not make the app look visible.
        return sVisibleActivities <= 0;
    }
}
