/*
 * Pairs a HandlerThread started in onCreate with a ServiceHandler bound to its Looper.
 * onStartCommand packs each intent and its start id into a Message, and handleMessage runs the
 * subclass work and then stops the service for that start id. onDestroy quits the looper, so
 * messages still queued are dropped, and then interrupts the thread.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Works like IntentService: each start intent is handed to onHandleIntent on one
 * worker thread, in order, and the service stops itself once the last one is done.
 * Unlike IntentService, stopping the service also interrupts the worker thread, so
 * a long onHandleIntent that checks Thread.isInterrupted() ends early.
 */
public abstract class CustomIntentService extends Service {

    private String mName;
    private HandlerThread mThread;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // stopSelf(startId) stops the service only if no later start has come in, so a queue
            // of several intents stops only after the last one.
            stopSelf(msg.arg1);
        }
    }

    /**
     * @param name names the worker thread
     */
    public CustomIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("CustomIntentService[" + mName + "]");
        mThread.start();

        mServiceLooper = mThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // If the process is killed, undelivered intents are not redelivered and the service is not
        // restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceLooper.quit();
        // An interrupt only sets a flag or breaks off a blocking call; work that never checks it
        // runs to the end.
        mThread.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
