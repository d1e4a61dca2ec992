/*
 * Collects an email address and, if LorladorUtil.validEmail accepts it, shows a
 * ForgotPasswordFragment dialog built for that address; otherwise it shows a long toast. The
 * action bar is hidden.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorlador.android.R;
import com.lorlador.android.fragments.dialogs.ForgotPasswordFragment;
import com.lorlador.android.utils.LorladorUtil;

public class ForgotPasswordActivity extends SherlockFragmentActivity {

	private EditText mEmail;
	private Button mSubmit;
	private FragmentManager mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_screen);

		mFragmentManager = this.getSupportFragmentManager();

		mEmail = (EditText) findViewById(R.id.forgot_password_email);

		mSubmit = (Button) findViewById(R.id.forgot_password_submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming removes leading and trailing spaces, which would otherwise cause
				// validation to reject an address that is correct.
				String email = mEmail.getText().toString().trim();
				if (LorladorUtil.validEmail(email)) {
					ForgotPasswordFragment f = ForgotPasswordFragment
							.newInstance(email);
					mFragmentManager.beginTransaction();
					// DialogFragment.show commits its own transaction that adds the dialog to
					// mFragmentManager, with no tag.
					f.show(mFragmentManager, null);
				} else {
					Toast
							.makeText(getApplicationContext(),
									R.string.sign_up_invalid_email_message,
									Toast.LENGTH_LONG).show();
				}
			}

		});

		getSupportActionBar().hide();
	}
}
