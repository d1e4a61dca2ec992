/*
 * Onboarding screen for a promotional sign-up described by a Preload passed in the "preload"
 * extra. Sign-up starts SignUpActivity for a result with the promo id, and only a sign-up success
 * result leads on to loginSuccess. Sign-in instead opens SignInActivity and closes this screen.
 * loginSuccess sends the user either to FileUploadActivity, with the action from the optional
 * "original_action" extra and all the original extras, or to the home screen. It then records that
 * the promotion was shown and finishes.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorRequestCode;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.Preload;
import com.lorlador.android.utils.LorladorUtil;
import com.crittercism.app.Crittercism;

public class PromotionalSignUpActivity extends SecretMenuListenerActivity {
	
	private Button mSignUpButton;
	
	private TextView mSignIn;
	
	private TextView mPromotionalTextView;
	
	private Preload mPreload;
	
	private ApplicationPreferences mPrefs;
	
	private String mOriginalIntentAction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_promotional_signup);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	if(extras.containsKey("original_action")) {
        		mOriginalIntentAction = extras.getString("original_action");
        	}
        }
        // The intent must carry this extra, because its partner and quota fill the promotional
        // text straight away below.
        mPreload = getIntent().getParcelableExtra("preload");
        
        mPrefs = new ApplicationPreferences(this);
        
        mPromotionalTextView = (TextView) findViewById(R.id.promotional_onboard_signup_text);
        // The string resource takes the partner and the quota as format arguments, and the result
        // is rendered as HTML.
        String text = getString(R.string.promotional_onboard_signup_text, mPreload.mPartner, mPreload.mQuota);
        mPromotionalTextView.setText(Html.fromHtml(text));
        
        mSignUpButton = (Button) findViewById(R.id.promotional_onboard_signup_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PromotionalSignUpActivity.this, SignUpActivity.class);
				intent.setAction("com.lorlador.android.ACTION_PRELOAD_PROMO_SIGNUP");
				intent.putExtra("promo_aid", mPreload.mAid);
				// This request code is the one onActivityResult matches to catch the sign-up
				// outcome.
				startActivityForResult(intent, LorladorRequestCode.REQUEST_LORLADOR_SIGNUP);
			}
        	
        });
        
        mSignIn = (TextView) findViewById(R.id.promotional_onboard_signin);
        mSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PromotionalSignUpActivity.this, SignInActivity.class);
			    startActivity(intent);
			    // Finishing here removes this screen, so back from sign-in does not return to it.
			    finish();
			}
        	
        });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or result, including a cancelled sign-up, leaves this screen
		// open.
		switch(requestCode) {
		case LorladorRequestCode.REQUEST_LORLADOR_SIGNUP:
			switch(resultCode) {
			case LorladorResultCode.RESULT_LORLADOR_SIGN_UP_SUCCESS:
				loginSuccess();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	public void loginSuccess() {
		// The crash-reporting username is set only when an email is stored.
		String email = mPrefs.getEmail();
        if(email != null) {
        	Crittercism.setUsername(email);
        }
        LorladorUtil.enableWifiListener(getApplicationContext());
        
        Intent intent = null;
        // When an original action was passed in, the upload screen gets it along with every extra
        // of this activity's own intent, "preload" and "original_action" included.
        if(mOriginalIntentAction != null) {
        	intent = new Intent(this, FileUploadActivity.class);
        	intent.setAction(mOriginalIntentAction);
        	intent.putExtras(PromotionalSignUpActivity.this.getIntent());
        } else {
        	intent = new Intent(this, HomeScreenActivity.class);
        }
        startActivity(intent);
        
        // The promo is marked as shown only once a successful sign-up reaches this point.
        LorladorDatabase.getInstance(getApplicationContext()).setPreloadPromoShown();
        finish();
	}

}
