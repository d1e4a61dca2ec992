/*
 * First sign-up step: collects first and last name, email, the password twice and a device name,
 * checks them, and passes them to SecurityQuestionsActivity in an AuthenticationFields parcel
 * under "auth_fields". verifyAll runs every check, so each field's error label is updated in one
 * pass. The second step's result comes back in onActivityResult: success is forwarded to this
 * screen's caller with the same result code and this screen closes, while failure returns focus to
 * the email field. The device name field starts filled with LorladorUtil.getDeviceName().
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorlador.android.LorladorRequestCode;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.Preload;
import com.lorlador.android.utils.LorladorUtil;

/**
 * The sign up activity receives credentials that are used to sign up a user
 */
public class SignUpActivity extends SherlockFragmentActivity {

    private static final String TAG = SignUpActivity.class.getSimpleName();

    private EditText mFirstName;

    private EditText mLastName;

    private EditText mEmail;

    private EditText mPassword;

    private EditText mPasswordVerify;

    private EditText mDeviceName;

    private Button mNext;

    /**
     * The error labels are switched between VISIBLE and INVISIBLE by the verify methods; INVISIBLE
     * keeps their space, so the layout does not shift.
     */
    private TextView mEmailErrorMessage;

    private TextView mPasswordErrorMessage;

    private TextView mPasswordVerifyErrorMessage;

    private TextView mNameErrorMessage;

    private TextView mDeviceNameErroMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_up_screen);

        Intent intent = getIntent();
        intent.getAction();

        mFirstName = (EditText)findViewById(R.id.sign_up_first_name);
        mLastName = (EditText)findViewById(R.id.sign_up_last_name);
        mEmail = (EditText)findViewById(R.id.sign_up_email);
        mPassword = (EditText)findViewById(R.id.sign_up_create_password);
        mPasswordVerify = (EditText)findViewById(R.id.sign_up_verify_password);
        mDeviceName = (EditText)findViewById(R.id.sign_up_device_name);

        mEmailErrorMessage = (TextView)findViewById(R.id.sign_up_email_error_message);
        mPasswordErrorMessage = (TextView)findViewById(R.id.sign_up_password_error_message);
        mPasswordVerifyErrorMessage =
                (TextView)findViewById(R.id.sign_up_password_verify_error_message);
        mDeviceNameErroMessage =
                (TextView)findViewById(R.id.sign_up_devicename_verify_error_message);
        mNameErrorMessage = (TextView)findViewById(R.id.sign_up_name_error_message);
        mNext = (Button)findViewById(R.id.sign_up_next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyAll()) {
                    AuthenticationFields auth = new AuthenticationFields();
                    auth.mFirstName = mFirstName.getText().toString().trim();
                    auth.mLastName = mLastName.getText().toString().trim();
                    auth.mEmail = mEmail.getText().toString().trim();
                    // The password is not trimmed, matching verifyPasswordLength and
                    // verifyConfirmPassword, which check the raw text.
                    auth.mPassword = mPassword.getText().toString();
                    auth.mDeviceName = mDeviceName.getText().toString().trim();

                    // The preload's mAid takes precedence. Without a preload,
                    // LorladorUtil.getHuaweiHackConfig() is used. With neither, mAid is left as
                    // AuthenticationFields sets it.
                    final Preload preload = LorladorUtil.getPreload();
                    if (preload != null || LorladorUtil.getHuaweiHackConfig() != null) {
                        if (preload != null) {
                            auth.mAid = preload.mAid;
                        } else {
                            auth.mAid = LorladorUtil.getHuaweiHackConfig();
                        }
                    }

                    final Intent security =
                            new Intent(SignUpActivity.this, SecurityQuestionsActivity.class);
                    security.putExtra("auth_fields", auth);
                    // The request code and the success result code are the ones SignInActivity
                    // uses for sign-up, so the same codes pass back up the chain.
                    startActivityForResult(security, LorladorRequestCode.REQUEST_LORLADOR_SIGNUP);
                }
            }
        });

        mDeviceName.setText(LorladorUtil.getDeviceName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Security questions screen
        case LorladorRequestCode.REQUEST_LORLADOR_SIGNUP:
            switch (resultCode) {
            // Sign up succeeded
            case LorladorResultCode.RESULT_LORLADOR_SIGN_UP_SUCCESS:
                // When SignInActivity launched this screen, this code makes its onActivityResult
                // call loginSuccess.
                setResult(LorladorResultCode.RESULT_LORLADOR_SIGN_UP_SUCCESS);
                finish();
                break;
            // Email needs to be changed
            case LorladorResultCode.RESULT_LORLADOR_SIGN_UP_FAILED:
                // A failed sign-up is taken as an email problem; focus returns to the email field,
                // and no message is shown by this method.
                mEmail.requestFocus();
                break;
            }
            break;
        }
    }

    /**
     * Both trimmed names must be non-empty; one blank name is enough to show the shared name
     * error.
     */
    private boolean verifyName() {
        final String firstName = mFirstName.getText().toString().trim();
        final String lastName = mLastName.getText().toString().trim();

        if (firstName.equals("") || lastName.equals("")) {
            mNameErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }

        mNameErrorMessage.setVisibility(View.INVISIBLE);
        return true;
    }

    private boolean verifyEmail() {
        final String e = mEmail.getText().toString().trim();

        if (!LorladorUtil.validEmail(e)) {
            mEmailErrorMessage.setVisibility(View.VISIBLE);
            return false;
        } else {
            mEmailErrorMessage.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * The minimum of 6 is counted on the untrimmed text, so "abc   " with six characters passes
     * and "abcde" fails.
     */
    private boolean verifyPasswordLength() {
        final String p = mPassword.getText().toString();

        if (p.length() < 6) {
            mPasswordErrorMessage.setVisibility(View.VISIBLE);
            return false;
        } else {
            mPasswordErrorMessage.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Exact, case-sensitive comparison of the untrimmed texts; two empty fields match, which
     * leaves the empty case to verifyPasswordLength.
     */
    private boolean verifyConfirmPassword() {
        final String p = mPassword.getText().toString();
        final String p2 = mPasswordVerify.getText().toString();

        if (!p.equals(p2)) {
            mPasswordVerifyErrorMessage.setVisibility(View.VISIBLE);
            return false;
        } else {
            mPasswordVerifyErrorMessage.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    private boolean verifyDeviceName() {
        final String deviceName = mDeviceName.getText().toString().trim();
        if (deviceName.equals("")) {
            mDeviceNameErroMessage.setVisibility(View.VISIBLE);
            return false;
        } else {
            mDeviceNameErroMessage.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Each result is stored before combining so all five checks run and set their labels; a single
     * && chain would stop at the first failure and leave later labels out of date.
     */
    private boolean verifyAll() {
        final boolean name = verifyName();
        final boolean email = verifyEmail();
        final boolean password = verifyPasswordLength();
        final boolean confirm = verifyConfirmPassword();
        final boolean deviceName = verifyDeviceName();
        return name && email && password && confirm && deviceName;
    }
}
