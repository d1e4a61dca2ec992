package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;

/**
 * This class goes through the lifecycle of an activity and detects if
 * the Lorlador Application is resuming into the foreground, only if no 
 * other activity of this application is resumed will it trigger the start
 * of the {@link PasscodeLockActivity}, only if the user is using the
 * Passcode lock
 *
 */
public class CheckPasscodeLockFragmentActivity extends SherlockFragmentActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null bundle means a fresh launch rather than recreation. With no activity visible, the
		// app is coming back from the background.
		if(savedInstanceState == null && LorladorApplication.noActivityVisible()){
			launchPasscodeScreen();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// When switching activities, the new one's onStart runs before the old one's onStop, so
		// the count stays above zero.
		LorladorApplication.activityStarted();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LorladorApplication.activityStopped();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// onRestart runs before onStart, so this activity is not yet counted.
		if(LorladorApplication.noActivityVisible()){
			launchPasscodeScreen();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	/**
	 * launches the {@link PasscodeLockActivity} when the user is using it
	 */
	private void launchPasscodeScreen(){
		ApplicationPreferences prefs = new ApplicationPreferences(this);
		if(prefs.isUsingPasscodeLock()){
			Intent passcode = new Intent(this, PasscodeLockActivity.class);
			// No-history removes the lock screen once it is left, and it never appears in recents.
			passcode.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			passcode.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(passcode);
		}
	}
}
