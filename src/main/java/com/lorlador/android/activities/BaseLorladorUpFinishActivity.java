package com.lorlador.android.activities;

import com.actionbarsherlock.view.MenuItem;

/**
 * This class implements the UI in the base Lorlador activity. It
 * overrides onOptionsItemSelected() to provide returning to previous
 * screen
 */
public class BaseLorladorUpFinishActivity extends CheckPasscodeLockFragmentActivity {

	/**
	 * Up finishes this activity, returning to whatever is below it on the back stack rather than
	 * starting a parent activity. Other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
