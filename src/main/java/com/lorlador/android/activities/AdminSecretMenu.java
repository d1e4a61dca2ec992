/*
 * Admin screen that shows the resolved server IP address and the free external storage, clears the
 * request cache and saves a new server URL in preferences. onCreate wires the views, fills the URL
 * field from LorladorRESTApi.getServerUrl(), computes the storage figure at once and starts
 * IpTask. IpTask does the DNS lookup off the main thread. The cache button is routed through this
 * activity's onClick, while the apply button has its own listener.
 */
package com.lorlador.android.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class implements the admin secret menu that is only accessible by admins
 */
public class AdminSecretMenu extends Activity implements View.OnClickListener {

	private Button mClearFacebook;
	private Button mClearRequestCache;
	private TextView mServerIp;
	private TextView mAvailableStorage;
	private EditText mServerUrl;
	private Button mServerUrlSet;
	private ApplicationPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_secret_menu);

		// Created before the apply listener is attached, so the listener always finds mPrefs set.
		mPrefs = new ApplicationPreferences(this);
		mClearFacebook = (Button) findViewById(R.id.secret_menu_clear_facebook_session);
		mClearFacebook.setOnClickListener(this);

		mClearRequestCache = (Button) findViewById(R.id.secret_menu_clear_request_cache);
		mClearRequestCache.setOnClickListener(this);

		mServerIp = (TextView) findViewById(R.id.secret_menu_server_ip);
		mAvailableStorage = (TextView) findViewById(R.id.secret_menu_storage);

		mServerUrl = (EditText) findViewById(R.id.secret_menu_server_url);
		mServerUrl.setText(LorladorRESTApi.getServerUrl());

		mServerUrlSet = (Button) findViewById(R.id.secret_menu_server_url_apply);
		mServerUrlSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed so that stray spaces typed around the URL are not saved.
				String url = mServerUrl.getText().toString().trim();
				mPrefs.setServerUrl(url);
				Toast.makeText(getApplicationContext(),
						"Setting server url to: " + url, Toast.LENGTH_LONG)
						.show();
			}
		});

		getStorage();
		new IpTask().execute();
	}

	/**
	 * Resolves the host in doInBackground, then writes the address into mServerIp on the UI thread
	 * in onPostExecute.
	 */
	private class IpTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String ip = null;

			try {
				InetAddress address = InetAddress
						.getByName("api.cloudvault.example");
				ip = address.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			return ip;
		}

		@Override
		protected void onPostExecute(String result) {
			mServerIp.setText(result);
		}
	}

	/**
	 * Shows the free space on the external storage directory as a whole number of megabytes; for
	 * example, 2048 from LorladorUtil.megabytesAvailable becomes "2048 MB".
	 */
	private void getStorage() {
		String megs = String.valueOf(LorladorUtil.megabytesAvailable(Environment
				.getExternalStorageDirectory()));
		mAvailableStorage.setText(megs + " MB");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The cache button reaches this method because onCreate registered this activity as its
		// click listener.
		switch (id) {
		case R.id.secret_menu_clear_request_cache:
			RequestCacheUtil.clearCache();
			break;
		}
	}
}
