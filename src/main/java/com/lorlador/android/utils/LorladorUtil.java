/*
 * Gathers static helpers used across the app: sign-out cleanup, choosing an Intent or dialog to
 * open a file, byte and name formatting, storage and device queries, locating media on external
 * storage, reading a preload configuration file from the system partition, and switching manifest
 * components on or off. getIntent calls getIntentForFile and then getIntentForMime, and
 * getIntentForMime may show a dialog and return null instead of an Intent. logout runs reset
 * before starting the sign-in screen, and reset in turn calls stopAllServices and
 * disableWifiListener. No state is kept between calls apart from the TAG constant.
 */
package com.lorlador.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.callback.BitmapAjaxCallback;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.activities.FileUploadActivity;
import com.lorlador.android.activities.SignInActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.Preload;
import com.lorlador.android.fragments.dialogs.DownloadDocumentFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.OpenFileTypeFragment;
import com.lorlador.android.media.MediaPlayerActivity;
import com.lorlador.android.media.MediaPlayerService;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.receivers.WifiStateChangeListener;
import com.lorlador.android.services.LorladorAutoUploadObserverService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LorladorUtil {

    private static final String TAG = LorladorUtil.class.getSimpleName();

    /**
     * Unlink the current on going accessToken and clear all of the local cache
     * related to this accessToken.
     */
    public static void reset(Context context, String message) {
        // Cancel all retry.
        ServiceRetryReceiver.cancelAllRetry(context);

        // Stopping the two services and disabling the wifi receiver come right after the retries
        // are cancelled. The receiver stays disabled until enableWifiListener is called again.
        stopAllServices(context);
        disableWifiListener(context);

        // Clean up all of the notification.
        NotificationUtil.dismissAllNotification(context);

        // Clean the cache.
        RequestCacheUtil.clearCache();
        // BitmapAjaxCallback is the AQuery image loader's callback class, and its bitmap cache is
        // cleared along with the app's request cache.
        BitmapAjaxCallback.clearCache();

        // Sign out the user.
        LorladorDatabase db = LorladorDatabase.getInstance(context);
        db.signOutClearTables();

        ApplicationPreferences pref = new ApplicationPreferences(context);
        // This wipes the ApplicationPreferences store, which is also where getAccessToken reads
        // the token used for file URLs.
        pref.clear();
    }

    /**
     * Only the log out and un-linking the device should call this.
     * <p>
     * Reset all of the user specific data and go to the sign in page.
     *
     * @param context
     * @param message If message is not 'null', will use it at sign in page
     */
    public static void logout(Context context, String message) {
        // Call a long methods to clean up the some data.
        reset(context, message);

        // Go to sign in page.
        Intent signIn = new Intent(context, SignInActivity.class);
        // None of LorladorActivity will be at the top.
        signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TASK only takes effect together with NEW_TASK. The pair removes every activity in
        // the target task before sign-in starts, so Back cannot return to a signed-in screen.
        signIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // TASK_ON_HOME puts the new task directly above the home screen, so Back from sign-in goes
        // home.
        signIn.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        if (message != null) {
            // A null message adds no extra at all.
            signIn.putExtra("logout_with_message", message);
        }
        context.startActivity(signIn);
    }

    private static void showFavoriteTip(SherlockFragment fragement) {
    }

    /**
     * Stops the auto-upload observer and the media player service. stopService on a service that
     * is not running simply returns false.
     */
    private static void stopAllServices(Context context) {
        // Stop all the running service.
        Intent stopService = new Intent(context,
            LorladorAutoUploadObserverService.class);
        context.stopService(stopService);
        stopService = new Intent(context, MediaPlayerService.class);
        context.stopService(stopService);
    }

    /**
     * Falls back to the mime check only when the file-type switch yields nothing, for example when
     * mFileType is not 1000, 1001 or 1003. A null result means either a null file or that
     * getIntentForMime showed a dialog instead.
     */
    public static Intent getIntent(FragmentActivity context,
        FileMetaData file, Bundle args) {
        Intent i = getIntentForFile(context, file, args);

        if (i == null) {
            // So we should check the mime as the last case.
            i = getIntentForMime(context, file, args);
        }

        return i;
    }

    /**
     * Maps mFileType codes to in-app screens. 1000 wraps the file in a one-element list for
     * MediaPlayerActivity, and 1001 and 1003 pass it whole as the file_metadata extra. Any other
     * code, or a null file, gives null.
     */
    public static Intent getIntentForFile(FragmentActivity context,
        FileMetaData file, Bundle args) {
        Intent i = null;
        if (file != null) {
            int fileType = file.mFileType;
            long lastModified = -1;
            if (file instanceof Highlight) {
                lastModified = ((Highlight) file).mLastKnownPosition;
            }
            switch (fileType) {
                case 1000:
                    ArrayList<FileMetaData> musics = new ArrayList<FileMetaData>();
                    musics.add(file);
                    i = new Intent(context, MediaPlayerActivity.class);
                    i.putParcelableArrayListExtra("extra_musics", musics);
                    break;

                case 1001:
                    i = new Intent(context, ViewPhotoActivity.class);
                    i.setAction("com.lorlador.android.activities.ACTION_VIEW_PHOTO");
                    i.putExtra("file_metadata", file);
                    break;

                case 1003:
                    LogUtil.d(TAG, "file type video");
                    i = new Intent(context, LorladorVideoPlayerActivity.class);
                    i.putExtra("file_metadata", file);
                    break;

                default:
                    i = null;
                    break;
            }
        }

        LogUtil.d(TAG, "from file type intent: " + i);
        return i;
    }

    /**
     * Unlike getIntentForFile, this can show a dialog through the activity's support
     * FragmentManager. That happens for package archives, for non-media mimes and for a null mime,
     * and in each of those cases null is returned, so the caller has nothing to start.
     */
    public static Intent getIntentForMime(FragmentActivity context,
        FileMetaData file, Bundle args) {

        Intent i = null;

        FragmentManager fm = context.getSupportFragmentManager();

        if (file != null) {
            String mime = file.mMime;
            if (mime != null) {
                if (mime.startsWith("image")) {
                    i = new Intent(context, ViewPhotoActivity.class);
                    i.setAction("com.lorlador.android.activities.ACTION_VIEW_PHOTO");
                    i.putExtra("file_metadata", file);
                } else if (mime.startsWith("audio")) {
                    ArrayList<FileMetaData> musics = new ArrayList<FileMetaData>();
                    musics.add(file);
                    i = new Intent(context, MediaPlayerActivity.class);
                    i.putParcelableArrayListExtra("extra_musics", musics);
                } else if (mime.startsWith("video")) {
                    LogUtil.d(TAG, "from mime type is video");
                    i = new Intent(context, LorladorVideoPlayerActivity.class);
                    i.putExtra("file_metadata", file);
                } else if ("application/vnd.android.package-archive".equals(mime)) {
                    DownloadDocumentFragment dialog = DownloadDocumentFragment
                        .newInstance(file);
                    dialog.show(fm, null);
                } else {
                    // This ACTION_VIEW Intent only checks whether any installed app handles this
                    // mime, and it is nulled below so the caller still gets null. For example,
                    // "application/pdf" with a viewer installed shows the download dialog, and
                    // without one it shows the no_available_application error.
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setType(file.mMime);
                    if (isIntentSafe(context, i)) {
                        DownloadDocumentFragment dialog = DownloadDocumentFragment
                            .newInstance(file);
                        dialog.show(fm, null);
                    } else {
                        ErrorAlertDialogFragment dialog = ErrorAlertDialogFragment
                            .newInstance(null,
                                context.getString(R.string.no_available_application),
                                false);
                        dialog.show(fm, null);
                    }
                    i = null;
                }
            } else {
                // Open the dialog
                OpenFileTypeFragment dialog = OpenFileTypeFragment
                    .newInstance(file);
                // With no mime at all, OpenFileTypeFragment is shown for the file and null is
                // returned.
                dialog.show(fm, null);
            }

        }
        LogUtil.d(TAG, "from mime type intent: " + i);
        return i;
    }

    /**
     * Trims the name, then drops everything from the last dot onward: " song.mp3 " becomes "song"
     * and "a.b.mp3" becomes "a.b". A name with no dot is only trimmed.
     */
    public static String cleanUpMusicName(String name) {
        String cleanName = name.trim();

        int index = cleanName.lastIndexOf(".");
        if (index != -1) {
            cleanName = cleanName.substring(0, index);
        }

        return cleanName;
    }

    /**
     * Values below 1024 return as plain bytes, so 512 gives "512 B". Otherwise the power of 1024
     * comes from the logarithm: 1536 gives exp 1, prefix K and "1.5 KB", and 1048576 gives exp 2
     * and "1.0 MB". String.format uses the default locale, so the decimal separator can be a
     * comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = 1024;
        if (bytes < unit) {
            return bytes + " B";
        }

        // exp is the floor of log base 1024 of bytes, so exp - 1 indexes "KMGTPE", from K at exp 1
        // to E at exp 6.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Takes a decimal string. The first Long.valueOf only tests whether the value fits in a long;
     * if it does, the long overload formats it. Otherwise the NumberFormatException leads to the
     * BigInteger path, which repeats the same math on doubleValue. A non-numeric string makes the
     * BigInteger constructor throw NumberFormatException out of the catch block.
     */
    public static String humanReadableByteCount(String bytes, boolean si) {
        try {
        	Long.valueOf(bytes);
            return humanReadableByteCount(Long.valueOf(bytes), si);
        } catch (NumberFormatException e) {
            int unit = 1024;
            BigInteger bi = new BigInteger(bytes);
            LogUtil.d(TAG, "int value: " + bi.doubleValue());
            // BigInteger.compareTo returns exactly -1, 0 or 1, so -1 here means the value is below
            // 1024.
            if (bi.compareTo(BigInteger.valueOf(unit)) == -1) {
                return bytes + " B";
            }

            int exp = (int) (Math.log(bi.doubleValue()) / Math.log(unit));
            String pre = "" + "KMGTPE".charAt(exp - 1);
            return String.format("%.1f %sB", bi.doubleValue() / Math.pow(unit, exp), pre);
        }
    }

    /**
     * The prefix check is case-sensitive. With manufacturer "foo", model "foo 5" gives "Foo 5",
     * while model "Bar 5" gives "Foo Bar 5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns no more bytes. FileOutputStream creates the target
     * or overwrites it, and exceptions propagate to the caller.
     */
    public static void copyFile(String sourcePath, String outPath)
            throws FileNotFoundException, IOException {
        InputStream in;
        OutputStream out;
        File f1 = new File(sourcePath);
        File f2 = new File(outPath);
        in = new FileInputStream(f1);
        out = new FileOutputStream(f2);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns the capitalized version of the given input.
     */
    public static String capitalize(String s) {
        // A null or empty input gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character can change: "hello World" becomes "Hello World", and a string
        // that already starts uppercase is returned as is.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Return true when the string matches the defacto standard.
     *
     * @param email The email address which need to check.
     * @return true the email is valid; else not valid
     */
    public static boolean validEmail(String email) {

        Pattern pattern = Patterns.EMAIL_ADDRESS;
        // matches() requires the whole string to fit the pattern, so leading or trailing spaces
        // make it fail.
        return pattern.matcher(email).matches();
    }

    /**
     * Get the available size of the target path.
     *
     * @param f The target path
     * @return The available size in megabytes
     */
    @SuppressWarnings("deprecation")
    public static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        // Casting both factors to long before multiplying keeps block size times block count from
        // overflowing int. For example, 4096 × 2560 = 10485760 bytes returns 10.0.
        long bytesAvailable = (long) stat.getBlockSize()
            * (long) stat.getAvailableBlocks();
        return bytesAvailable / (1024.f * 1024.f);
    }

    /**
     * The same product as megabytesAvailable, returned as raw bytes.
     */
    @SuppressWarnings("deprecation")
    public static long bytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        long bytesAvailable = (long) stat.getBlockSize()
            * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }

    public static boolean isIntentSafe(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();

        LogUtil.d(TAG, "Pacakge manager: " + packageManager);

        // No MATCH_DEFAULT_ONLY flag is passed, so activities without the default category also
        // count toward the result.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
            intent, 0);
        boolean isIntentSafe = activities.size() > 0;

        LogUtil.d(TAG, "The intent " + intent + " is save: " + isIntentSafe);

        return isIntentSafe;
    }

    /**
     * True only after the current time passes the fixed cutoff set below. set changes only the
     * year, month and day, so the cutoff keeps the current time of day.
     */
    public static boolean expired() {
        // Set the alpha expiration date to May 3 2013
        Calendar expirationDate = Calendar.getInstance();
        expirationDate.set(2013, 4, 3);

        Calendar t = Calendar.getInstance();
        return t.compareTo(expirationDate) == 1 ? true : false;
    }

    public static int getSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Looks first for mName inside the public external folder that DownloadUtil picks for this
     * file. If the file is not there, it queries MediaStore's external video table for a row whose
     * DISPLAY_NAME equals mName and uses that row's DATA path. It returns null when neither place
     * holds an existing file, including when the MediaStore path is gone from disk.
     */
    public static File checkLocalPathForVideoFile(Context context,
        FileMetaData file) {

        File result;

        String folder = DownloadUtil.getFolderForMimeType(context, file);
        File path = Environment.getExternalStoragePublicDirectory(folder);
        result = new File(path, file.mName);
        if (!result.exists()) {
            Cursor c = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media.DATA },
                MediaStore.Video.Media.DISPLAY_NAME + " = ?",
                new String[] { file.mName }, null);
            // With several rows of the same name, the first row the query returns wins, since no
            // sort order is given.
            if (c.getCount() > 0) {
                c.moveToFirst();
                result = new File(c.getString(0));
            }
            c.close();
        }

        if (!result.exists()) {
            result = null;
        }

        return result;
    }

    /**
     * The same two-step search as checkLocalPathForVideoFile, run against MediaStore's audio
     * table.
     */
    public static File checkLocalPathForAudioFile(Context context,
        FileMetaData file) {

        File result;

        String folder = DownloadUtil.getFolderForMimeType(context, file);
        File path = Environment.getExternalStoragePublicDirectory(folder);
        result = new File(path, file.mName);
        if (!result.exists()) {
            Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.DATA },
                MediaStore.Audio.Media.DISPLAY_NAME + " = ?",
                new String[] { file.mName }, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                result = new File(c.getString(0));
            }
            c.close();
        }

        if (!result.exists()) {
            result = null;
        }

        return result;
    }

    /**
     * The same two-step search, run against MediaStore's images table.
     */
    public static File checkLocalPathForImageFile(Context context,
        FileMetaData file) {

        File result;

        String folder = DownloadUtil.getFolderForMimeType(context, file);
        File path = Environment.getExternalStoragePublicDirectory(folder);
        result = new File(path, file.mName);
        if (!result.exists()) {
            Cursor c = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA },
                MediaStore.Images.Media.DISPLAY_NAME + " = ?",
                new String[] { file.mName }, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                result = new File(c.getString(0));
            }
            c.close();
        }

        if (!result.exists()) {
            result = null;
        }

        return result;
    }

    /**
     * Splits on single spaces and uppercases the first character of each word, so "hello big
     * world" becomes "Hello Big World". A null source gives "".
     */
    public static String titleize(String source) {
        StringBuilder result = new StringBuilder();
        if (source != null) {
            for (String tmp : source.split(" ")) {
                // An empty word, between two spaces or before a leading one, adds only its space.
                result.append(tmp.substring(0, Math.min(1, tmp.length())).toUpperCase());
                result.append(tmp.substring(Math.min(1, tmp.length()), tmp.length()));
                result.append(" ");
            }
        }

        // trim removes the space appended after the last word, and any leading or trailing spaces
        // kept from the source.
        return result.toString().trim();
    }

    /**
     * Runs cat on the preload file, joins its lines and parses the text as XML. It then copies the
     * text of the first Partner, Aid and Quota elements into a new Preload. I/O, SAX and
     * parser-configuration failures print the stack trace and return null.
     */
    public static Preload getPreload() {
        Process process = null;
        try {
            process = new ProcessBuilder()
                    .command("/system/bin/cat",
                            "/system/etc/lorlador_preload").start();
            InputStream in = process.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);

            BufferedReader br = new BufferedReader(reader);
            String strLine = null;
            StringBuilder sb = new StringBuilder();
            while ((strLine = br.readLine()) != null) {
                // Line breaks are dropped here, so text split across lines inside one element runs
                // together.
                sb.append(strLine);
            }

            StringReader sr = new StringReader(sb.toString());
            InputSource is = new InputSource(sr);

            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document dom = db.parse(is);

            Preload ret = new Preload();
            ret.mPartner = dom.getElementsByTagName("Partner").item(0)
                    .getTextContent();
            ret.mAid = dom.getElementsByTagName("Aid").item(0)
                    .getTextContent();
            ret.mQuota = dom.getElementsByTagName("Quota").item(0)
                    .getTextContent();

            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (process != null) {
                try {
                    // exitValue throws if cat is still running. The catch only logs that, so the
                    // finally block never replaces the method's result.
                    process.exitValue();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks for the same file that getPreload reads, without opening it.
     */
    public static boolean isPreload() {
        File preload = new File("/system/etc/lorlador_preload");
        return preload.exists();
    }

    public static String getHuaweiHackConfig() {
        String manufacture = android.os.Build.MANUFACTURER;
        // The fixed config string is returned only when the manufacturer matches
        // case-insensitively and the SDK level is 16 or higher; every other device gets null.
        if (manufacture.equalsIgnoreCase("huawei") && getSDKVersion() >= 16) {
            return "HUAWEI_CONFIG_ID_PLACEHOLDER";
        }

        return null;
    }

    /**
     * Enables the manifest-declared WifiStateChangeListener component, and DONT_KILL_APP keeps the
     * app process alive through the change. The setting persists until disableWifiListener runs,
     * which reset also calls.
     */
    public static void enableWifiListener(Context context) {

        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context,
                WifiStateChangeListener.class);
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableWifiListener(Context context) {

        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context,
                WifiStateChangeListener.class);
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The same persistent toggle for FileUploadActivity. While it is disabled, the system resolves
     * no intents to that activity.
     */
    public static void enableUploadThroughShare(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context,
                FileUploadActivity.class);
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    public static void disableUploadThroughShare(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context,
                FileUploadActivity.class);
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
    /**
     * Check if this device has a camera
     */
    public static boolean hasCamera(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // FEATURE_CAMERA is the back-facing camera, so a device with only a front camera still
        // counts.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return true;
        }
        return false;
    }

    public static boolean amIKindle() {
        // The manufacturer comparison is exact and case-sensitive.
        if (Build.MANUFACTURER.equals("Amazon")) {
            return true;
        } else {
            return false;
        }
    }
}
