/*
 * Base activity that watches key presses for two hidden volume-key sequences, a 15-entry admin
 * sequence and an 8-entry user sequence, each tracked by its own counter. Every key down advances
 * or resets both counters independently. Completing either sequence shows a toast and opens
 * AdminSecretMenu or UserSecretMenu, and the key is always passed on to the superclass.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class SecretMenuListenerActivity extends NDSherlockFragmentActivity {
	
	private static final int[] ADMIN_SECRET_KEY_SEQUENCE = { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
		KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP,
		KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
		KeyEvent.KEYCODE_VOLUME_DOWN,KeyEvent.KEYCODE_VOLUME_DOWN,
		KeyEvent.KEYCODE_VOLUME_DOWN,KeyEvent.KEYCODE_VOLUME_DOWN,
		KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
		KeyEvent.KEYCODE_VOLUME_UP,KeyEvent.KEYCODE_VOLUME_UP,
		KeyEvent.KEYCODE_VOLUME_UP };
	
	private static final int[] USER_SECRET_KEY_SEQUENCE = { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
		KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
		KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
		KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN };
	
	/**
	 * Number of admin entries matched so far.
	 */
	private int mAdminKeyCount = 0;
	
	private int mUserKeyCount = 0;

	// Tracks volume key presses and opens a hidden menu once a sequence has been entered
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The completion check comes before the key comparison: once the first 14 entries have
		// matched, the next key down of any code opens the menu and resets the counter.
		if(mAdminKeyCount == ADMIN_SECRET_KEY_SEQUENCE.length-1) {
			mAdminKeyCount = 0;
			Toast.makeText(getApplicationContext(), "You know the SECRET CODE!", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, AdminSecretMenu.class);
			startActivity(intent);
		} else if(keyCode == ADMIN_SECRET_KEY_SEQUENCE[mAdminKeyCount]) {
			mAdminKeyCount++;
		} else {
			// A wrong key restarts from zero without being tested against the first entry, so it
			// cannot itself begin a new attempt.
			mAdminKeyCount = 0;
		}
		
		// The same scheme applies to the user sequence: after 7 matches, the eighth key down opens
		// the user menu.
		if(mUserKeyCount == USER_SECRET_KEY_SEQUENCE.length-1) {
			mUserKeyCount = 0;
			Toast.makeText(getApplicationContext(), "Debugging mode!", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, UserSecretMenu.class);
			startActivity(intent);
		} else if(keyCode == USER_SECRET_KEY_SEQUENCE[mUserKeyCount]) {
			mUserKeyCount++;
		} else {
			mUserKeyCount = 0;
		}
		// Passing the event on lets the volume keys still reach their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
