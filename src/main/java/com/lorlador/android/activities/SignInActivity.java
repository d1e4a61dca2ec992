/*
 * Email and password sign-in screen that also leads to the sign-up, forgot-password, Facebook and
 * Twitter login screens. Email login checks the fields with checkFields and shows a
 * LorladorSignInFragment dialog. Social logins come back through onActivityResult, which copies
 * their result extras into this activity's intent; onResume then turns the "auth_code" extra into
 * a sign-in dialog. A successful sign-up result calls loginSuccess directly, and loginSuccess and
 * loginFailed are public so callers outside this class can report the outcome; loginSuccess opens
 * the upload screen or the home screen and then finishes.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorRequestCode;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.LorladorSignInFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.views.RateLimitButton;
import com.lorlador.android.views.SocialLoginButton;
import com.crittercism.app.Crittercism;

/**
 * Handles the user login process, and notifies the user if it succeeds or
 * fails.
 */
public class SignInActivity extends SecretMenuListenerActivity {

    private ApplicationPreferences mPrefs;

    private EditText mUsername;

    private EditText mPassword;

    private TextView mForgotPassword;

    private TextView mSignUp;

    private RateLimitButton mLogin;

    private SocialLoginButton mTwitterLogin;

    private SocialLoginButton mFacebookLogin;

    /**
     * Set from the "original_action" extra; when non-null, loginSuccess sends the user to
     * FileUploadActivity with this action instead of the home screen.
     */
    private String mOriginalIntentAction = null;

    private boolean mShowMessage = false;

    /**
     * Text from the "logout_with_message" extra, shown in an ErrorAlertDialogFragment; it is null
     * if the key maps to no string.
     */
    private String mLoginMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in_screen);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("original_action")) {
            mOriginalIntentAction = bundle.getString("original_action");
        }

        if (bundle != null) {
            // Only the key's presence decides whether the message dialog is shown at the end of
            // the first onCreate.
            mShowMessage = bundle.containsKey("logout_with_message");
            if (mShowMessage) {
                mLoginMessage = bundle.getString("logout_with_message");
            }
        }
        mPrefs = new ApplicationPreferences(getApplicationContext());
        mUsername = (EditText)findViewById(R.id.sign_in_email);
        mPassword = (EditText)findViewById(R.id.sign_in_password);
        mForgotPassword = (TextView)findViewById(R.id.sign_in_forgot_password);

        // The prompt and the sign-up text are joined into one TextView. Only the second part is
        // coloured, yet the whole view opens sign-up when tapped.
        final Spannable normal = new SpannableString(getString(R.string.sign_in_need_an_account));
        final Spannable bold = new SpannableString(getString(R.string.sign_in_sign_up));
        bold.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.promo_green)), 0,
                bold.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        mSignUp = (TextView)findViewById(R.id.sign_in_need_account);
        mSignUp.setText(TextUtils.concat(normal, bold));
        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent signUp = new Intent(SignInActivity.this, SignUpActivity.class);
                // A successful sign-up comes back as RESULT_LORLADOR_SIGN_UP_SUCCESS, handled in
                // onActivityResult.
                startActivityForResult(signUp, LorladorRequestCode.REQUEST_LORLADOR_SIGNUP);
            }
        });

        mLogin = (RateLimitButton)findViewById(R.id.sign_in_login);
        mLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The username is trimmed but the password is not, so leading or trailing spaces
                // stay part of the password, and a password of only spaces passes checkFields.
                final String username = mUsername.getText().toString().trim();
                final String password = mPassword.getText().toString();
                if (checkFields(username, password)) {
                    final AuthenticationFields auth = new AuthenticationFields();
                    auth.mEmail = username;
                    auth.mPassword = password;

                    // The flag is false here for email and password login; onResume passes true
                    // for the auth-code login.
                    final LorladorSignInFragment f = LorladorSignInFragment.newInstance(auth, false);
                    getSupportFragmentManager().beginTransaction();
                    f.show(getSupportFragmentManager(), null);
                } else {
                    final Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.sign_in_email_password_blank, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // On success, the extras this screen returns are merged into this activity's intent, and
        // onResume opens the sign-in dialog from them.
        mFacebookLogin = (SocialLoginButton)findViewById(R.id.sign_in_facebook);
        mFacebookLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent facebookLogin =
                        new Intent(SignInActivity.this, FacebookLoginActivity.class);
                startActivityForResult(facebookLogin, LorladorRequestCode.REQUEST_FACEBOOK_LOGIN);
            }
        });

        mTwitterLogin = (SocialLoginButton)findViewById(R.id.sign_in_twitter);
        mTwitterLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent twitterLogin = new Intent(SignInActivity.this, TwitterLoginActivity.class);
                startActivityForResult(twitterLogin, LorladorRequestCode.REQUEST_TWITTER_LOGIN);
            }
        });

        linkifyForgotPassword();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A re-created activity gets the dialog back from its saved state.
        if (mShowMessage && savedInstanceState == null) {
            final ErrorAlertDialogFragment error = ErrorAlertDialogFragment.newInstance(null,
                    mLoginMessage, false);
            // commitAllowingStateLoss lets the dialog be added even if the activity's state has
            // already been saved.
            getSupportFragmentManager().beginTransaction().add(error, null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // The social login results are added to the intent's extras in onActivityResult, which
        // runs before onResume, so their "auth_code" is picked up here. The intent keeps its own
        // extras for loginSuccess. The extra is removed so the sign-in dialog opens once, not on
        // every later resume.
        if (intent != null && intent.hasExtra("auth_code")) {
            final AuthenticationFields auth = new AuthenticationFields();
            auth.mAuthCode = intent.getStringExtra("auth_code");
            final LorladorSignInFragment f = LorladorSignInFragment.newInstance(auth, true);
            getSupportFragmentManager().beginTransaction();
            f.show(getSupportFragmentManager(), null);
            getIntent().removeExtra("auth_code");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the listed result codes act; any other code, such as a screen the user backed out of,
     * falls through with nothing done. Social successes only store data here, and the dialog opens
     * in onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Sign up
        case LorladorRequestCode.REQUEST_LORLADOR_SIGNUP:
            switch (resultCode) {
            case LorladorResultCode.RESULT_LORLADOR_SIGN_UP_SUCCESS:
                loginSuccess();
                break;
            }
            break;
        // Facebook login
        case LorladorRequestCode.REQUEST_FACEBOOK_LOGIN:
            switch (resultCode) {
            case LorladorResultCode.RESULT_FACEBOOK_LOGIN_SUCCESS:
                // Merging replaces keys of the same name, so a later social login's "auth_code"
                // overwrites an earlier one.
                getIntent().putExtras(data);
                break;
            case LorladorResultCode.RESULT_FACEBOOK_LOGIN_FAILED:
                final Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.sign_in_social_failed_message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
            break;
        // Twitter login
        case LorladorRequestCode.REQUEST_TWITTER_LOGIN:
            switch (resultCode) {
            case LorladorResultCode.RESULT_TWITTER_LOGIN_SUCCESS:
                getIntent().putExtras(data);
                break;
            case LorladorResultCode.RESULT_TWITTER_LOGIN_FAILED:
                final Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.sign_in_social_failed_message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
            break;
        }
    }

    private void linkifyForgotPassword() {
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent forgotPassword = new Intent(SignInActivity.this,
                        ForgotPasswordActivity.class);
                startActivity(forgotPassword);
            }
        });
    }

    /**
     * Returns false for a null or empty username or password, and true otherwise; no format check
     * happens here.
     */
    private boolean checkFields(String username, String password) {
        if (username == null || username.equals("")) {
            return false;
        } else if (password == null || password.equals("")) {
            return false;
        }

        return true;
    }

    /**
     * On successful login, will move the user into the application to a
     * specified starting location. If an original action was passed in, it
     * is dispatched to the upload screen. Otherwise, the user would launch to
     * the home Activity.
     */
    public void loginSuccess() {
        // The email stored in preferences, not the typed username, names the user for Crittercism
        // and the database calls below; it may be null.
        final String name = mPrefs.getEmail();
        if (name != null) {
            Crittercism.setUsername(name);
        }

        LorladorUtil.enableWifiListener(getApplicationContext());
        final LorladorDatabase dbhelper = LorladorDatabase.getInstance(getApplicationContext());

        // Check for an action needing login first. If none found,
        // go to home screen
        if (mOriginalIntentAction != null) {
            final Intent next = new Intent(this, FileUploadActivity.class);
            next.setAction(mOriginalIntentAction);
            // All extras of the launch intent, including any merged social login results, are
            // copied to the upload screen.
            next.putExtras(getIntent());
            startActivity(next);
        } else {
            final Intent home = new Intent(this, HomeScreenActivity.class);
            startActivity(home);
        }
        dbhelper.setPreloadPromoShown();
        // name is passed here even when null; only the Crittercism call above is guarded.
        dbhelper.encryptionUpgradedFor(name);
        // finish removes sign-in from the back stack, so Back from the next screen does not return
        // here.
        finish();
    }

    /**
     * Shows the given message as a centred long toast; the screen stays open so the user can try
     * again.
     */
    public void loginFailed(final String errorMessage) {
        final Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
