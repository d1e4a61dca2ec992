/*
 * Shows the message passed in the EXTRA_MESSAGE string extra on a screen with the action bar
 * hidden.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorlador.android.R;

public class ForgotPasswordResultActivity extends SherlockFragmentActivity {
	
	private TextView mMessage;
	
	/**
	 * This is the intent key callers use to pass the text to display. If it is absent,
	 * getStringExtra returns null.
	 */
	public static final String EXTRA_MESSAGE = "message";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_result_screen);
		Intent intent = getIntent();
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		mMessage = (TextView) findViewById(R.id.forgot_password_result_message);
		mMessage.setText(message);
		
		getSupportActionBar().hide();
	}

}
