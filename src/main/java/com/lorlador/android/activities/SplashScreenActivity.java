/*
 * Shows a full-screen splash with a loading dialog the user cannot dismiss while a background task
 * prepares the session, then opens the next screen and finishes. onCreate records the original
 * action of a share-signup launch and starts SetupTask. Its background step, setup, does one of
 * three things: it checks the stored access token by fetching profile and messages
 * (re-authenticating once if the session expired), builds a Preload from the preload or partner
 * configuration, or just waits. When the task ends, start makes the same token check and reads the
 * mPreload value setup left behind to pick the destination, passing on this intent's extras where
 * needed.
 */
package com.lorlador.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.Preload;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public class SplashScreenActivity extends SherlockFragmentActivity {
    /**
     * A label for logging
     */
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * The task used to setup the app for use
     */
    private SetupTask mSetupTask;
    /**
     * The progress dialog to let the user know what is going on
     */
    private ProgressDialog mProgressDialog;
    /**
     * The preferences object to load the values from
     */
    private ApplicationPreferences mPrefs;
    /**
     * The original action of the intent
     */
    private String mOriginalIntentAction;
    /**
     * value of preload
     */
    private Preload mPreload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this and the fullscreen flag
        // come first.
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_screen);

        final Intent intent = getIntent();
        String intentAction = intent.getAction();
        if ((intentAction != null) && intentAction.equals("com.bitaasa.android.ACTION_SIGNUP_FROM_SHARE")) {
            // Only the share-signup action carries an original_action extra, and getExtras must
            // not be null on this path; the value is kept so start can hand it to sign-in or
            // promotional sign-up.
            mOriginalIntentAction = intent.getExtras().getString("original_action");
        }

        mPrefs = new ApplicationPreferences(getApplicationContext());
        mSetupTask = new SetupTask();
        // execute runs onPreExecute on the UI thread, setup on a worker thread, then start back on
        // the UI thread, so start reads mPreload and the intent extras only after setup has
        // returned.
        mSetupTask.execute();
    }

    @Override
    public void onDestroy() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_flash_screen, menu);
        return true;
    }

    /**
     * Performs the tasks for the actual setup. This is executed in a background
     * thread.
     */
    private void setup() {

        LorladorRESTApi api = ((LorladorApplication)getApplication()).getLorladorAPI();
        try {
            if (mPrefs.getString("access_token", null) != null) {
                // Validate the access token
                // This will throw a SessionExpiredException if the access token
                // is no longer valid
                api.getProfile(mPrefs);
                api.getMessages();
            } else if (LorladorUtil.isPreload()) {
                mPreload = LorladorUtil.getPreload();
            } else if (null != LorladorUtil.getHuaweiHackConfig()) {
                // A non-null aid is checked against the installed package info; a valid agreement
                // yields a Preload with that aid and a quota of "20", while an invalid one leaves
                // mPreload null and start sends the user to sign-in.
                String aid = LorladorUtil.getHuaweiHackConfig();
                LogUtil.d(TAG, "AID: " + aid);

                boolean isValidAgreement = LorladorRESTApi.isValidPartnerAgreement(aid
                        , this.getPackageManager().getPackageInfo(this.getPackageName(), 0));

                // If valid
                if (isValidAgreement) {

                    mPreload = new Preload();
                    mPreload.mAid = aid;
                    mPreload.mPartner = "Huawei";
                    mPreload.mQuota = "20";

                }
            } else {

                // Delay for some time so that the splash screen is shown
                Thread.sleep(3000);
            }
        } catch (SessionExpiredException e) {
            try {
                // Re-authenticates from the stored credentials, repeats the profile and message
                // fetch the first attempt could not finish, then clears pending downloads using
                // the session-expired title and message; any other failure here is only printed
                // and start still runs.
                api.authenticate(LorladorRESTApi.createAuthenticationObject(mPrefs));
                api.getProfile(mPrefs);
                api.getMessages();
                LorladorDatabase.getInstance(getApplicationContext()).removePendingDownload( //
                        getString(R.string.session_expired_pending_download_title), //
                        getString(R.string.session_expired_pending_download_message));
            } catch (SessionExpiredWithoutPasswordException e1) {
                // No stored password to re-authenticate with, so the app is reset and sign-in
                // shows a session-expired message.
                LorladorUtil.reset(this, getString(R.string.sign_in_because_session_expired));
                // The extra goes on this activity's own intent because setupOriginalAction copies
                // that intent's extras onto the next screen's intent.
                getIntent().putExtra("logout_with_message", getString(R.string.sign_in_because_session_expired));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        } catch (SessionExpiredWithoutPasswordException e) {
            LorladorUtil.reset(this, getString(R.string.sign_in_because_session_expired));
            getIntent().putExtra("logout_with_message", getString(R.string.sign_in_because_session_expired));
            return;
        } catch (Exception e) {
            // Any other failure, an interrupted sleep included, is printed and ignored;
            // onPostExecute still calls start.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after setup; a token leads to the stored launch activity and starts
     * fetching all content, otherwise sign-in or promotional sign-up, and finish keeps back
     * navigation from returning to the splash.
     */
    private void start() {

        String email = mPrefs.getEmail();
        boolean hasBeenShown = LorladorDatabase.getInstance(getApplicationContext()).hasPreloadPromoBeenShown();
        Intent intent = null;
        if (mPrefs.getString("access_token", null) != null) {
            FlurryAgent.setUserId(email);
            Class destinationActivity = mPrefs.getApplicationLaunchActivity();
            intent = new Intent(this, destinationActivity);
            LorladorRESTApi api = ((LorladorApplication)getApplication()).getLorladorAPI();
            ContentRequestUtil.getInstance(getApplicationContext(), api).getEverything();

        } else if (!LorladorUtil.isPreload() && null == LorladorUtil.getHuaweiHackConfig() || hasBeenShown || null == mPreload) {

            intent = new Intent(this, SignInActivity.class);
            setupOriginalAction(intent);
        } else {

            LogUtil.d(TAG, "Preload value: " + mPreload);
            intent = new Intent(this, PromotionalSignUpActivity.class);
            intent.putExtra("preload", mPreload);
            // Unlike sign-in, the promotional path copies the launching extras only when a
            // share-signup launch was recorded.
            if (mOriginalIntentAction != null) {
                setupOriginalAction(intent);
            }
        }
        startActivity(intent);
        finish();
    }

    private void setupOriginalAction(Intent intent) {
        intent.putExtra("original_action", mOriginalIntentAction);
        // Copies every extra of the launching intent, including a logout_with_message that setup
        // may have added.
        intent.putExtras(getIntent());
    }

    /**
     * The task used to initialize the app
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(SplashScreenActivity.this);
            // Cannot be canceled, so it stays up until the activity is destroyed; onDestroy
            // dismisses it if it is still showing.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.splash_screen_loading));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            setup();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            start();
        }
    }

}
