/*
 * Stores the app's settings, credentials and cached account details in one private Android
 * SharedPreferences file, with typed getters and setters over it. Every setter goes through the
 * single Editor made in the constructor and commits at once, so each write is persisted before the
 * call returns. Email, password and passcode are stored encrypted through CryptUtil. getEmail and
 * getPassword also accept the older format and rewrite it in the AES format when they read it.
 * Other accessors supply defaults when a key is absent, turn raw byte counts into readable sizes,
 * compute a usage percentage and map a stored class name back to an Activity class.
 */
package com.lorlador.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lorlador.android.activities.HomeScreenActivity;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.CryptUtil;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * Implements SharedPreferences by passing reads to mPrefs, so it can be handed to anything that
 * expects that interface. It adds set methods that write and commit in one step.
 */
public class ApplicationPreferences implements SharedPreferences {

	/**
	 * Backing store opened in the constructor; every getter reads from it.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Single editor shared by every set, remove and clear call and returned by edit(). Because
	 * commit writes all pending changes of an editor, anything a caller stages through edit() is
	 * also persisted by the next set call in this class.
	 */
	private Editor mEditor;

    /**
     * Name of the preference file; MODE_PRIVATE in the constructor limits it to this app.
     */
    public static final String PREF_NAME = "com.lorlador.android.preferences";

    public static final String PREFS_CONNECT_CAMERA = "connect_camera";
	public static final String PREFS_SERVER_URL = "server_url";
	public static final String PREFS_UPLOAD_EXISTING = "upload_existing";
    public static final String PREFS_UPLOAD_START_TIME = "upload_start_time";
	public static final String PREFS_ACCESS_TOKEN = "access_token";
	public static final String PREFS_REFRESH_TOKEN = "refresh_token";
    public static final String PREFS_SETUP = "setup";
	public static final String PREFS_EMAIL = "email";
	public static final String PREFS_PASSWORD = "password";
    public static final String PREFS_NAME = "name";
	public static final String PREFS_UPLOAD_ON_WIFI = "upload_on_wifi";
    public static final String PREFS_DOWNLOAD_ON_WIFI = "download_on_wifi";
	public static final String PREFS_UPLOAD_RETRY_TIMER = "upload_retry_timer";
    public static final String PREFS_DOWNLOAD_RETRY_TIMER = "download_retry_timer";

	/**
	 * Used when no timer is stored, and also the value the reset methods write back.
	 */
	public static final long UPLOAD_RETRY_DEFAULT = 30000;
	public static final long DOWNLOAD_RETRY_DEFAULT = 30000;

    public static final String PREFS_ACCOUNT_PLAN_TYPE = "account_plan_type";
    public static final String PREFS_ACCOUNT_QUOTA = "account_quota";
    public static final String PREFS_ACCOUNT_STORAGE_USED = "account_storage_used";
    public static final String PREFS_ACCOUNT_STATE_ID = "account_state_id";
    public static final String PREFS_ACCOUNT_STATE = "account_state";
    public static final String PREFS_ACCOUNT_USAGE = "account_usage";
    public static final String PREFS_MEMBER_SINCE = "member_since";
    public static final String PREFS_ACCOUNT_DAYS_LEFT = "account_days_left";
    public static final String PREFS_ACCOUNT_BUTTON_1 = "account_button_1";
    public static final String PREFS_ACCOUNT_BUTTON_URL_1 = "account_button_url_1";

    public static final String PREFS_RATING_DONT_SHOW_AGAIN = "rating_dont_show_again";
    public static final String PREFS_RATING_LAUNCH_COUNT = "rating_launch_count";
    public static final String PREFS_RATING_DATE_FIRST_LAUNCH = "rating_first_launch";

    public static final String PREFS_ACTIVITY_TO_OPEN_ON_LAUNCH = "activity_to_open_on_launch";

    public static final String PREFS_MUSIC_NOTIFICATIONS = "music_notifications";
    public static final String PREFS_FILE_TRANSFER_NOTIFICATIONS = "file_transfer_notifications";
    public static final String PREFS_OTHER_NOTIFICATIONS = "other_notifications";
    public static final String PREFS_DRAWER_HOME = "drawer_home";
    public static final String PREFS_DRAWER_MY_INFINITE_DRIVE = "drawer_my_infinite_drive";
    public static final String PREFS_DRAWER_PHOTOS = "drawer_photos";
    public static final String PREFS_DRAWER_MUSIC = "drawer_music";
    public static final String PREFS_DRAWER_VIDEOS = "drawer_videos";
    public static final String PREFS_DRAWER_DOCUMENTS = "drawer_documents";
    public static final String PREFS_DRAWER_FAVORITES = "drawer_favorites";
    public static final String PREFS_DRAWER_FILE_ACTIVITY = "drawer_file_activities";

    public static final String PREFS_HOME_PREVIEW_PHOTOS = "home_preview_photos";
    public static final String PREFS_HOME_PREVIEW_MUSIC = "home_preview_music";
    public static final String PREFS_HOME_PREVIEW_VIDEOS = "home_preview_videos";
    public static final String PREFS_HOME_PREVIEW_DOCUMENTS = "home_preview_documents";
    public static final String PREFS_HOME_PREVIEW_FAVORITES = "home_preview_favorites";

    public static final String PREFS_PASSCODE_LOCK = "passcode_lock";

    public static final String PREFS_RESTART_FROM_ORIENTATION = "restart_from_orientation";

    public static final String PREFS_FAVORITE_TIP_SHOWN = "favorite_tip_shown";
    public static final String PREFS_FOLDERS_TILE_TIME = "folder_tile_time";
    public static final String PREFS_FAVORITES_TILE_TIME = "favorite_tile_time";

    public static final String PREFS_GET_EVERYTHING_TIMESTAMP = "get_everything_timestamp";

    public ApplicationPreferences(Context context)
	{
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// The editor is created once here and reused for every write, not created per call.
		mEditor = mPrefs.edit();
	}

	/**
	 * Returns the shared editor, not a fresh one.
	 */
	@Override
	public Editor edit() {

		return mEditor;
	}

	@Override
	public Map<String, ?> getAll() {

		return mPrefs.getAll();
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {

		return mPrefs.getBoolean(key, defaultValue);

	}

	/**
	 * commit() writes to storage before returning, so a value set here can be read back straight
	 * away. The other set methods follow the same pattern.
	 */
	public void setBoolean(String key, boolean value) {

		mEditor.putBoolean(key, value).commit();

	}

	@Override
	public float getFloat(String key, float defaultValue) {

		return mPrefs.getFloat(key, defaultValue);

	}

	public void setFloat(String key, float value) {

		mEditor.putFloat(key, value).commit();

	}

	@Override
	public int getInt(String key, int defaultValue) {

		return mPrefs.getInt(key, defaultValue);

	}

	public void setInt(String key, int value) {

		mEditor.putInt(key, value).commit();

	}

	@Override
	public long getLong(String key, long defaultValue) {

		return mPrefs.getLong(key, defaultValue);

	}

	public void setLong(String key, long value) {

		mEditor.putLong(key, value).commit();

	}

	@Override
	public String getString(String key, String defaultValue) {

		return mPrefs.getString(key, defaultValue);

	}

	public void setString(String key, String value) {

        mEditor.putString(key, value).commit();

	}

    /**
     * Removes the key, so later gets return whatever default their caller passes.
     */
    public void removeKey(String key) {

        mEditor.remove(key).commit();

    }

    /**
     * Wipes every stored key, including credentials and the passcode.
     */
    public void clear() {

        mEditor.clear().commit();

    }

	/**
	 * getStringSet exists only from Honeycomb on; the annotation marks that API level for lint.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Set<String> getStringSet(String key, Set<String> defaultValues) {

		return mPrefs.getStringSet(key, defaultValues);

	}

	@Override
	public boolean contains(String key) {
		return false;
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener listener) {

	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener listener) {

	}

	/**
	 * Stored without CryptUtil, unlike email and password; getAccessToken returns null when none
	 * is set.
	 */
	public void setAccessToken(String key) {

		setString(PREFS_ACCESS_TOKEN, key);

	}

	public String getAccessToken() {

		return getString(PREFS_ACCESS_TOKEN, null);

	}

    public void setName(String key) {

        setString(PREFS_NAME, key);

    }

    /**
     * Falls back to "Unknown" when no name is stored, as the member-since, state and usage getters
     * also do.
     */
    public String getName() {

        return getString(PREFS_NAME, "Unknown");

    }

	/**
	 * Encrypted with encryptAES before storing; getEmail reverses it.
	 */
	public void setEmail(String key) {

        setString(PREFS_EMAIL, CryptUtil.encryptAES(key));

	}

    public void setPassword(String key) {

        setString(PREFS_PASSWORD, CryptUtil.encryptAES(key));

    }

	/**
	 * Returns null when no email is stored. A NumberFormatException from decryptAES is taken to
	 * mean the value is in the older format. It is then decoded with decrypt and stored again
	 * through setEmail. Any failure in that step surfaces as an unchecked RuntimeException that
	 * wraps the cause.
	 */
	public String getEmail() {
        String email = getString(PREFS_EMAIL, null);

        if (email != null)
        {
            try
            {
                email = CryptUtil.decryptAES(email);
            }
            catch (NumberFormatException e)
            {
                try
                {
                    email = CryptUtil.decrypt(email);

                    // old email encryption, so set with the new AES encryption
                    setEmail(email);
                }
                catch (Exception err)
                {
                    throw new RuntimeException(err);
                }
            }
        }

        return email;
	}

	/**
	 * Same two-step decode and rewrite as getEmail, applied to the password key.
	 */
	public String getPassword() {
        String password = getString(PREFS_PASSWORD, null);

        if (password != null)
        {
            try
            {
                password = CryptUtil.decryptAES(password);
            }
            catch (NumberFormatException e)
            {
                try
                {
                    password = CryptUtil.decrypt(password);

                    // old password encryption, so set with the new AES encryption
                    setPassword(password);
                }
                catch (Exception err)
                {
                    throw new RuntimeException(err);
                }
            }
        }

        return password;
	}

    public boolean isCameraConnected() {
        return getBoolean(PREFS_CONNECT_CAMERA, false);

    }

    public void connectCamera(boolean connect) {
        setBoolean(PREFS_CONNECT_CAMERA, connect);

    }

    /**
     * Defaults to true, so uploads wait for Wi-Fi until this is set to false.
     */
    public boolean onlyUploadOnWifi() {
        return getBoolean(PREFS_UPLOAD_ON_WIFI, true);

    }

	public void setOnlyUploadOnWifi(boolean onlyWifi) {
		setBoolean(PREFS_UPLOAD_ON_WIFI, onlyWifi);

	}

    public boolean shouldUploadExisting() {
        return getBoolean(PREFS_UPLOAD_EXISTING, false);

    }

    public void setUploadExisting(boolean bUploadExisting) {
        setBoolean(PREFS_UPLOAD_EXISTING, bUploadExisting);

    }

    public void setUploadSinceTime(long uploadSinceTimestamp) {
        setLong(PREFS_UPLOAD_START_TIME, uploadSinceTimestamp);
    }

	public long getUploadRetryTimer() {
        return getLong(PREFS_UPLOAD_RETRY_TIMER, UPLOAD_RETRY_DEFAULT);

    }

	public void setUploadRetryTimer(long timer) {
        setLong(PREFS_UPLOAD_RETRY_TIMER, timer);

    }

    /**
     * Writes the default back instead of removing the key; reads give the same result either way.
     */
    public void resetUploadRetryTimer() {
        setLong(PREFS_UPLOAD_RETRY_TIMER, UPLOAD_RETRY_DEFAULT);

    }

    public long getDownloadRetryTimer() {
        return getLong(PREFS_DOWNLOAD_RETRY_TIMER, DOWNLOAD_RETRY_DEFAULT);

    }

    public void setDownloadRetryTimer(long timer) {
        setLong(PREFS_DOWNLOAD_RETRY_TIMER, timer);

    }

    public void resetDownloadRetryTimer() {
        setLong(PREFS_DOWNLOAD_RETRY_TIMER, DOWNLOAD_RETRY_DEFAULT);

    }

    /**
     * An empty string is stored as null. putString with null removes the key, so getServerUrl then
     * returns null, the same as if nothing had been set.
     */
    public void setServerUrl(String key) {

        setString(PREFS_SERVER_URL, key.equals("") ? null : key);

    }

    public String getServerUrl() {

		return getString(PREFS_SERVER_URL, null);

	}

    /**
     * Same effect as setServerUrl("").
     */
    public void resetServerUrl() {

        setString(PREFS_SERVER_URL, null);

    }

    public void dontShowRatingAgain() {
        setBoolean(PREFS_RATING_DONT_SHOW_AGAIN, true);
    }

    public boolean getDontShowRatingAgain() {
        return getBoolean(PREFS_RATING_DONT_SHOW_AGAIN, false);
    }

    /**
     * Returns 0 while no count has been stored.
     */
    public long getAppLaunchCount() {
        return getLong(PREFS_RATING_LAUNCH_COUNT, 0);
    }

    public void setAppLaunchCount(long numLaunches) {
        setLong(PREFS_RATING_LAUNCH_COUNT, numLaunches);
    }

    public long getAppFirstLaunchDate() {
        return getLong(PREFS_RATING_DATE_FIRST_LAUNCH, 0);
    }

    public void setAppFirstLaunchDate(long timestamp) {
        setLong(PREFS_RATING_DATE_FIRST_LAUNCH, timestamp);
    }

    public void setAccountPlanType(String plan_type) {
        setString(PREFS_ACCOUNT_PLAN_TYPE, plan_type);
    }

    public String getAccountPlanType() {
        return getString(PREFS_ACCOUNT_PLAN_TYPE, null);
    }

    /**
     * Stores the quota as a raw decimal string so percentageUsed can parse it with BigDecimal;
     * getAccountQuota formats it for display.
     */
    public void setAccountQuota(String quota) {
        setString(PREFS_ACCOUNT_QUOTA, quota);
    }

    /**
     * Formats the stored byte string through humanReadableByteCount; returns null when no quota is
     * stored. getAccountStorageUsed works the same way.
     */
    public String getAccountQuota() {
        String bytes = getString(PREFS_ACCOUNT_QUOTA, null);

        if (bytes != null)
            return LorladorUtil.humanReadableByteCount(bytes, true);
        return null;
    }

    public void setAccountStorageUsed(String quota_used) {
        setString(PREFS_ACCOUNT_STORAGE_USED, quota_used);
    }

    public String getAccountStorageUsed() {
        String bytes = getString(PREFS_ACCOUNT_STORAGE_USED, null);

        if (bytes != null)
            return LorladorUtil.humanReadableByteCount(bytes, true);
        return null;
    }

    /**
     * Returns 0 when unset, which accountWarning treats as no warning.
     */
    public int getAccountStateId() {
        return getInt(PREFS_ACCOUNT_STATE_ID, 0);
    }

    public void setAccountStateId(int state_id) {
        setInt(PREFS_ACCOUNT_STATE_ID, state_id);
    }

    public void setMemberSince(String member_since) {
        setString(PREFS_MEMBER_SINCE, member_since);
    }

    public String getMemberSince() {
        return getString(PREFS_MEMBER_SINCE, "Unknown");
    }

    public void setAccountState(String state) {
        setString(PREFS_ACCOUNT_STATE, state);
    }

    public String getAccountState() {
        return getString(PREFS_ACCOUNT_STATE, "Unknown");
    }

    public void setAccountUsageString(String usage) {
        setString(PREFS_ACCOUNT_USAGE, usage);
    }

    public String getAccountUsageString() {
        return getString(PREFS_ACCOUNT_USAGE, "Unknown");
    }

    public void setDaysLeft(String daysleft) {
        setString(PREFS_ACCOUNT_DAYS_LEFT, daysleft);
    }

    public String getDaysLeft() {
        return getString(PREFS_ACCOUNT_DAYS_LEFT, null);
    }

    public void setAccountButton1Text(String button_text) {
        setString(PREFS_ACCOUNT_BUTTON_1, button_text);
    }

    public String getAccountButton1Text() {
        return getString(PREFS_ACCOUNT_BUTTON_1, "Manage Account");
    }

    public void setAccountButton1Url(String button_url) {
        setString(PREFS_ACCOUNT_BUTTON_URL_1, button_url);
    }

    public String getAccountButton1Url() {
        return getString(PREFS_ACCOUNT_BUTTON_URL_1, "http://www.cloudstore.example/client/billing");
    }

    /**
     * True only for state ids 2, 3 and 4; any other id, including the default 0, gives false.
     */
    public boolean accountWarning() {
        int accountStateId = getAccountStateId();
        return accountStateId == 2 ||
                accountStateId == 4 ||
                accountStateId == 3;
    }

    /**
     * Parses the stored quota and usage strings, reading missing ones as "0". Returns usage
     * divided by quota as a percentage with one decimal place.
     */
    public String percentageUsed() {
        int mod = 0;
        final BigDecimal multiper = new BigDecimal(1024);
        BigDecimal maxSize = new BigDecimal(getString(PREFS_ACCOUNT_QUOTA, "0"));
        BigDecimal current = new BigDecimal(getString(PREFS_ACCOUNT_STORAGE_USED, "0"));

        // Shrinks current by steps of 1024 until it is at most 1024, counting the steps in mod.
        // Dividing by 1024 is exact in BigDecimal because it is a power of two, so divide without
        // a scale does not need rounding here.
        while(current.compareTo(multiper)==1) {
            current=current.divide(multiper);
            mod++;
        }

        // Scales maxSize down by the same number of steps, so the ratio stays the same. For
        // example, usage 5368709120 and quota 10737418240 leave current at 5 after three steps and
        // maxSize at 10, so the result is 5*100/10 = 50.0.
        while(mod != 0) {
            maxSize=maxSize.divide(multiper);
            mod--;
        }

        // Rounds to one decimal place using half-even rounding; toPlainString keeps exponent
        // notation out of the returned text.
        BigDecimal percent = (current.multiply(BigDecimal.valueOf(100))).divide(maxSize, 1, BigDecimal.ROUND_HALF_EVEN);

        return percent.toPlainString();
    }

    public void setApplicationLaunchActivity(String application_activity) {
        setString(PREFS_ACTIVITY_TO_OPEN_ON_LAUNCH, application_activity);
    }

    /**
     * Loads the stored class name with Class.forName. When nothing is stored, the default is
     * HomeScreenActivity's name; when the stored name does not resolve, the catch falls back to
     * HomeScreenActivity.
     */
    public Class getApplicationLaunchActivity() {
        String activity = getString(PREFS_ACTIVITY_TO_OPEN_ON_LAUNCH, HomeScreenActivity.class.getName());
        Class application_activity;

        try {
            application_activity = Class.forName(activity);
        }
        catch (ClassNotFoundException err) {
            application_activity = HomeScreenActivity.class;
        }

        return application_activity;
    }

    /**
     * Reads both values with the older decrypt and rewrites them through setEmail and setPassword,
     * which encrypt with encryptAES. Each write commits separately, email first.
     */
    public void upgradEncryption() {
        String email = CryptUtil.decrypt(getString(PREFS_EMAIL, null));
        String password = CryptUtil.decrypt(getString(PREFS_PASSWORD, null));

        // set with the new AES encryption
        setEmail(email);
        setPassword(password);
    }

    /**
     * Writes the email with CryptUtil.encrypt, the format getEmail falls back to and then replaces
     * with AES on its next read.
     */
    public void setEmailWithDES(String key) {
        setString(PREFS_EMAIL, CryptUtil.encrypt(key));
    }

    /**
     * Reads with decrypt only, so it matches values written by setEmailWithDES, not values written
     * by setEmail.
     */
    public String getEmailWithDES() {
        return CryptUtil.decrypt(getString(PREFS_EMAIL, null));
    }


    public void setApplicationMusicNotifications(boolean bTurnOn) {
        setBoolean(PREFS_MUSIC_NOTIFICATIONS, bTurnOn);
    }

    /**
     * The three notification switches default to on when unset.
     */
    public boolean getApplicationMusicNotifications() {
        return getBoolean(PREFS_MUSIC_NOTIFICATIONS, true);
    }

    public void setApplicationFileTransferNotifications(boolean bTurnOn) {
        setBoolean(PREFS_FILE_TRANSFER_NOTIFICATIONS, bTurnOn);
    }

    public boolean getApplicationFileTransferNotifications() {
        return getBoolean(PREFS_FILE_TRANSFER_NOTIFICATIONS, true);
    }

    public void setApplicationOtherNotifications(boolean bTurnOn) {
        setBoolean(PREFS_OTHER_NOTIFICATIONS, bTurnOn);
    }

    public boolean getApplicationOtherNotifications() {
        return getBoolean(PREFS_OTHER_NOTIFICATIONS, true);
    }

    public void setNavigationDrawerHome(int position) {
        setInt(PREFS_DRAWER_HOME, position);
    }

    /**
     * Drawer position defaults run from 0 to 7 in the order these getters appear, so an install
     * with nothing stored gets a fixed order.
     */
    public int getNavigationDrawerHome() {
        return getInt(PREFS_DRAWER_HOME, 0);
    }

    public void setNavigationDrawerMyInfiniteDrive(int position) {
        setInt(PREFS_DRAWER_MY_INFINITE_DRIVE, position);
    }

    public int getNavigationDrawerMyInfiniteDrive() {
        return getInt(PREFS_DRAWER_MY_INFINITE_DRIVE, 1);
    }

    public void setNavigationDrawerPhotos(int position) {
        setInt(PREFS_DRAWER_PHOTOS, position);
    }

    public int getNavigationDrawerPhotos() {
        return getInt(PREFS_DRAWER_PHOTOS, 2);
    }

    public void setNavigationDrawerMusic(int position) {
        setInt(PREFS_DRAWER_MUSIC, position);
    }

    public int getNavigationDrawerMusic() {
        return getInt(PREFS_DRAWER_MUSIC, 3);
    }

    public void setNavigationDrawerVideos(int position) {
        setInt(PREFS_DRAWER_VIDEOS, position);
    }

    public int getNavigationDrawerVideos() {
        return getInt(PREFS_DRAWER_VIDEOS, 4);
    }

    public void setNavigationDrawerDocuments(int position) {
        setInt(PREFS_DRAWER_DOCUMENTS, position);
    }

    public int getNavigationDrawerDocuments() {
        return getInt(PREFS_DRAWER_DOCUMENTS, 5);
    }

    public void setNavigationDrawerFavorites(int position) {
        setInt(PREFS_DRAWER_FAVORITES, position);
    }

    public int getNavigationDrawerFavorites() {
        return getInt(PREFS_DRAWER_FAVORITES, 6);
    }

    public void setNavigationDrawerFileActivity(int position) {
        setInt(PREFS_DRAWER_FILE_ACTIVITY, position);
    }

    public int getNavigationDrawerFileActivity() {
        return getInt(PREFS_DRAWER_FILE_ACTIVITY, 7);
    }

    public void setHomePreviewPhotos(int position) {
        setInt(PREFS_HOME_PREVIEW_PHOTOS, position);
    }

    /**
     * Home preview position defaults run from 0 to 4 in the same way.
     */
    public int getHomePreviewPhotos() {
        return getInt(PREFS_HOME_PREVIEW_PHOTOS, 0);
    }

    public void setHomePreviewMusic(int position) {
        setInt(PREFS_HOME_PREVIEW_MUSIC, position);
    }

    public int getHomePreviewMusic() {
        return getInt(PREFS_HOME_PREVIEW_MUSIC, 1);
    }

    public void setHomePreviewVideos(int position) {
        setInt(PREFS_HOME_PREVIEW_VIDEOS, position);
    }

    public int getHomePreviewVideos() {
        return getInt(PREFS_HOME_PREVIEW_VIDEOS, 2);
    }

    public void setHomePreviewDocuments(int position) {
        setInt(PREFS_HOME_PREVIEW_DOCUMENTS, position);
    }

    public int getHomePreviewDocumetns() {
        return getInt(PREFS_HOME_PREVIEW_DOCUMENTS, 3);
    }

    public void setHomePreviewFavorites(int position) {
        setInt(PREFS_HOME_PREVIEW_FAVORITES, position);
    }

    public int getHomePreviewFavorites() {
        return getInt(PREFS_HOME_PREVIEW_FAVORITES, 4);
    }

    /**
     * Checks only that a value is stored, without decrypting it; resetPasscodeLock removes the
     * key, which makes this false.
     */
    public boolean isUsingPasscodeLock() {
        String passcode = getString(PREFS_PASSCODE_LOCK, null);

        return passcode != null;
    }

    /**
     * Stores the passcode encrypted with encryptAES. getPasscodeLock decrypts it and, unlike
     * getEmail, has no fallback for another format.
     */
    public void setPasscodeLock(String passcode) {
        String encrypted_passcode = CryptUtil.encryptAES(passcode);
        setString(PREFS_PASSCODE_LOCK, encrypted_passcode);
    }

    public String getPasscodeLock() {
        String passcode = getString(PREFS_PASSCODE_LOCK, null);

        if (passcode != null)
            passcode = CryptUtil.decryptAES(passcode);

        return passcode;
    }

    public void resetPasscodeLock() {
        removeKey(PREFS_PASSCODE_LOCK);
    }

    public void setRestartFromOrientation(boolean bFromOrientation) {
        setBoolean(PREFS_RESTART_FROM_ORIENTATION, bFromOrientation);
    }

    public boolean getRestartFromOrientation() {
        return getBoolean(PREFS_RESTART_FROM_ORIENTATION, false);
    }

    /**
     * Returns 0 when no timestamp has been stored.
     */
    public long getEverythingTimestamp() {
        return getLong(PREFS_GET_EVERYTHING_TIMESTAMP, 0);
    }

    public void setGetEverthingTimestamp(long time) {
        setLong(PREFS_GET_EVERYTHING_TIMESTAMP, time);
    }
}
