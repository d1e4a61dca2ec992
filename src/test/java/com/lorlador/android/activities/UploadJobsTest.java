package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.click;
import static com.lorlador.android.AppRunner.drawerTo;
import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.layout;
import static com.lorlador.android.AppRunner.row;
import static com.lorlador.android.AppRunner.waitFor;
import static com.lorlador.android.activities.SignInJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.receivers.WifiStateChangeListener;
import com.lorlador.android.services.ClientActionService;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorUploadService;
import com.lorlador.android.services.LorladorUploader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The upload jobs from the app's start against the stub server: pick and upload, upload through
 * share, remove a pending upload, camera auto-upload and wifi-only uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    /**
     * The drive's root on the stub server; folder paths are made by appending a name and "/", as
     * in DRIVE + "Docs/".
     */
    private static final String DRIVE = "/Lorlador Infinite Drive/";

    /**
     * The stub server holds the account, the Docs folder and every uploaded file.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void device() {
        // Without a mounted state the app would not read the files written under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
    }

    @Test
    public void pickedFilesLandInTheChosenFolderAndShowAsFinished() throws Exception {
        // The account and folder must exist before the launch, because home and the folder list
        // come from the server.
        signedUpWithFolder("Docs");
        wifiConnects();
        sdFile("a.txt");
        sdFile("b.txt");
        Activity home = AppRunner.launchHome();
        // tap returns false until the row with the empty message has been laid out, so waitFor
        // retries it.
        waitFor(() -> tap(home, R.string.category_empty_documents_message));

        // The empty documents row offers the files on the phone.
        Activity explorer = AppRunner.next(home, 5000);
        tickAndUpload(explorer, "a.txt", "b.txt");
        // This class's own returnResult hands over the result without pausing or resuming home.
        returnResult(explorer, home);

        // Then the folder to upload them into.
        Activity chooser = AppRunner.next(home, 5000);
        assertEquals(FileUploadActivity.class, chooser.getClass());
        ListView folders = chooser.findViewById(R.id.file_list);
        // Waits until the chooser has loaded its folders from the server and shows Docs.
        waitFor(() -> row(folders, R.id.list_file_structure_item_title, "Docs") != null);
        click(folders, row(folders, R.id.list_file_structure_item_title, "Docs"));
        chooser.findViewById(R.id.file_upload_upload_button).performClick();
        returnResult(chooser, home);

        // Checks the server's listing of Docs, not the app's own view of it.
        waitFor(() -> listed(DRIVE + "Docs/").containsAll(List.of("a.txt", "b.txt")));
        ExpandableListView uploads = manageUploads(home);
        // Both files show, in this order, with no cancel button left.
        waitFor(() -> uploads(uploads).equals(List.of("a.txt finished", "b.txt finished")));
    }

    @Test
    public void sharedImageIsUploadedToTheChosenFolder() throws Exception {
        signedUpWithFolder("Docs");
        wifiConnects();
        // Signed in, a share goes straight to the upload screen with the scanned image's content
        // URI.
        Activity upload = AppRunner.start(share(scanned(sdFile("Pictures/cat.jpg"))));
        assertEquals(FileUploadActivity.class, upload.getClass());

        ListView folders = upload.findViewById(R.id.file_list);
        waitFor(() -> row(folders, R.id.list_file_structure_item_title, "Docs") != null);
        click(folders, row(folders, R.id.list_file_structure_item_title, "Docs"));
        upload.findViewById(R.id.file_upload_upload_button).performClick();
        // The upload screen finishes at once; the upload itself goes through ClientActionService,
        // which is run by hand next.
        assertTrue(upload.isFinishing());
        run(ClientActionService.class);

        waitFor(() -> listed(DRIVE + "Docs/").contains("cat.jpg"));
    }

    @Test
    public void signedOutShareSignsInFirstAndCarriesTheShareOn() throws Exception {
        signedUpWithFolder("Docs");
        // signOut keeps the stored name, so only the session and the credentials are missing.
        signOut();
        Uri image = scanned(sdFile("Pictures/cat.jpg"));
        Activity signIn = signInScreenFor(image);
        // "secret12" is the password that signedUpWithFolder signed up with.
        signIn(signIn, "ada@example.com", "secret12");
        assertShareCarriedOn(signIn, image);
    }

    @Test
    public void signedOutShareSignedInWithFacebookCarriesTheShareOn() throws Exception {
        signedUpWithFolder("Docs");
        signOut();
        Uri image = scanned(sdFile("Pictures/cat.jpg"));
        Activity signIn = signInScreenFor(image);
        signIn.findViewById(R.id.sign_in_facebook).performClick();
        Activity login = AppRunner.next(signIn, 1000);
        WebView web = SocialSignInJobsTest.webView(login.getWindow().getDecorView());
        // Unlike SocialSignInJobsTest, the page URL itself is not started first; only the redirect
        // is passed on.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                SocialSignInJobsTest.redirectOf(shadowOf(web).getLastLoadedUrl()), null);
        // The variant with a pause and resume around the result is used here, not this class's
        // bare returnResult.
        SignInJobsTest.returnResult(login, signIn);
        assertShareCarriedOn(signIn, image);
    }

    @Test
    public void pendingUploadIsRemovedBeforeItRuns() throws Exception {
        signedUpWithFolder("Docs");
        // Wifi-only is on by default and the device is on mobile data, so the upload waits.
        Activity files = pickAndUpload(AppRunner.launchHome(), "Docs", "a.txt");
        ExpandableListView uploads = manageUploads(files);
        waitFor(() -> uploads(uploads).equals(List.of("a.txt pending")));

        // Child 0 is the expanded group's header, so child 1 is the first upload row.
        uploads.getChildAt(1).findViewById(R.id.list_upload_cancel).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> uploads(uploads).isEmpty());

        // Wifi comes only after the removal, so a removed upload that still ran would show up in
        // the listing.
        wifiConnects();
        StubServerRule.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // idle runs the broadcast's receivers, and the folder must still list nothing.
        assertEquals(List.of(), listed(DRIVE + "Docs/"));
    }

    @Test
    public void wifiOnlyUploadWaitsForWifiAndResumesWhenItComes() throws Exception {
        signedUpWithFolder("Docs");
        signOut();
        Activity signIn = AppRunner.next(AppRunner.launch(), 10000);
        signIn(signIn, "ada@example.com", "secret12");
        // The sign-in leads to home, from which the file is picked.
        Activity files = pickAndUpload(AppRunner.next(signIn, 10000), "Docs", "a.txt");
        // While an upload waits for wifi, the wifi state receiver is switched on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, StubServerRule.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(StubServerRule.app(), WifiStateChangeListener.class)));
        ExpandableListView uploads = manageUploads(files);
        // Its task has ended too, or the upload that wifi resumes is skipped as still queued.
        waitFor(() -> uploads(uploads).equals(List.of("a.txt pending"))
                && LorladorUploader.getInstance().getUploadThreadsCount() == 0);
        // Still mobile data, so nothing has reached the server yet.
        assertEquals(List.of(), listed(DRIVE + "Docs/"));

        wifiConnects();
        // Wifi plus the broadcast is what resumes the waiting upload.
        StubServerRule.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> listed(DRIVE + "Docs/").contains("a.txt"));
        waitFor(() -> uploads(uploads).equals(List.of("a.txt finished")));
    }

    @Test
    public void deletedPendingFileIsDroppedAndTheRestIsUploaded() throws Exception {
        signedUpWithFolder("Docs");
        Activity files = waitingForWifiInDocs("a.txt", "b.txt");
        // None is shown as complete while they wait.
        assertEquals(null, shadowOf((NotificationManager) StubServerRule.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002));
        // a.txt is removed from the phone while it waits, so only b.txt can still be sent.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "a.txt").delete());

        wifiConnects();
        StubServerRule.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waiting for the tasks to end as well means that a.txt's fate is settled before the rows
        // are read.
        waitFor(() -> listed(DRIVE + "Docs/").contains("b.txt")
                && LorladorUploader.getInstance().getUploadThreadsCount() == 0);
        ExpandableListView uploads = manageUploads(files);
        waitFor(() -> uploads(uploads).equals(List.of("b.txt finished")));
    }

    @Test
    public void refusedUploadIsRetriedByAlarmWithBackOff() throws Exception {
        signedUpWithFolder("Docs");
        waitingForWifiInDocs("a.txt");
        // The folder is deleted on the server before wifi comes, so the server refuses the file.
        FileMetaData docs = new FileMetaData();
        docs.mPath = DRIVE + "Docs";
        // Deleting Docs makes the listing of it answer 404 and the upload into it fail.
        StubServerRule.api().delete(docs);

        wifiConnects();
        StubServerRule.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first retry is due in 30000 ms; firing it fails again and doubles the delay to
        // 60000.
        assertEquals(30000, uploadRetryFiresIn());
        assertEquals(60000, uploadRetryFiresIn());
    }

    @Test
    public void newCameraPhotoIsAutoUploaded() throws Exception {
        cameraBackupOnFromTheTour();
        // The insert notifies the observer service, which starts LorladorUploadService.
        scanned(sdFile("DCIM/Camera/IMG_0001.jpg"));
        // run picks the most recent start of the upload service out of the started intents.
        run(LorladorUploadService.class);

        waitFor(() -> listed(DRIVE + "Mobile Uploads/").contains("IMG_0001.jpg"));
    }

    @Test
    public void failedAutoUploadIsRetriedByAlarmWithBackOff() throws Exception {
        cameraBackupOnFromTheTour();
        // The camera has not written the photo yet: an empty file is not sent.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0002.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        scanned(photo);
        run(LorladorUploadService.class);
        // Each run fails on the empty file; the delay doubles from 30000 to 60000.
        assertEquals(30000, retryAlarmFiresIn());
        run(LorladorUploadService.class);
        assertEquals(60000, retryAlarmFiresIn());

        // With content written, the next run sends the photo.
        Files.write(photo.toPath(), "jpeg".getBytes("UTF-8"));
        run(LorladorUploadService.class);
        waitFor(() -> listed(DRIVE + "Mobile Uploads/").contains("IMG_0002.jpg"));
        // After a success the stored retry timer is back at 30000.
        waitFor(() -> new ApplicationPreferences(StubServerRule.app()).getUploadRetryTimer() == 30000);
    }

    // ----- steps -----

    private void signedUpWithFolder(String folder) throws Exception {
        // Also leaves a session on the phone, whose token listed uses.
        server.signUp("ada@example.com", "secret12");
        // The drive path is passed both with and without its trailing slash.
        StubServerRule.api().createFolder(folder, DRIVE, DRIVE.substring(0, DRIVE.length() - 1));
    }

    /**
     * Shares the picture while signed out: the upload screen hands the share to the splash screen
     * and finishes in onCreate, which Android follows with onDestroy. Returns the sign-in screen.
     */
    private static Activity signInScreenFor(Uri image) throws Exception {
        // Only create runs, because the screen finishes during onCreate; destroy then completes
        // its lifecycle.
        ActivityController<FileUploadActivity> upload = Robolectric.buildActivity(
                FileUploadActivity.class, share(image)).create();
        assertTrue(upload.get().isFinishing());
        upload.destroy();

        // From the upload screen to the splash screen within 5000, then from the splash screen to
        // sign-in within 10000.
        Activity signIn = AppRunner.next(AppRunner.next(upload.get(), 5000), 10000);
        assertEquals(SignInActivity.class, signIn.getClass());
        return signIn;
    }

    /** Keeps the account on the server but no session on the phone. */
    private static void signOut() {
        // The name is kept here, unlike in SignInJobsTest.accountWithoutSession.
        ApplicationPreferences prefs = new ApplicationPreferences(StubServerRule.app());
        for (String key : new String[] {ApplicationPreferences.PREFS_ACCESS_TOKEN,
                ApplicationPreferences.PREFS_EMAIL, ApplicationPreferences.PREFS_PASSWORD}) {
            prefs.removeKey(key);
        }
    }

    /**
     * From the home screen: My Drive, into the folder, "Upload here", tick the local files in
     * the explorer and upload them. Returns the folder screen.
     */
    private static Activity pickAndUpload(Activity home, String folder, String... names) throws Exception {
        // The files are written before the explorer opens, so they are listed in it.
        for (String name : names) {
            sdFile(name);
        }
        // Opens the drawer entry at position 1.
        Activity files = drawerTo(home, 1);
        ListView list = files.findViewById(R.id.file_list);
        waitFor(() -> row(list, R.id.list_file_structure_item_title, folder) != null);
        click(list, row(list, R.id.list_file_structure_item_title, folder));
        // The menu item opens the file explorer, which is checked inside tickAndUpload.
        shadowOf(files).clickMenuItem(R.id.menu_upload_here);

        // Returns the folder screen, not the explorer, so that callers can open the uploads from
        // it.
        tickAndUpload(AppRunner.next(files, 5000), names);
        return files;
    }

    /**
     * From the home screen, uploads the files into Docs on mobile data, where they wait for wifi
     * (on by default). Returns the folder screen once their tasks have ended.
     */
    private static Activity waitingForWifiInDocs(String... names) throws Exception {
        Activity files = pickAndUpload(AppRunner.launchHome(), "Docs", names);
        ExpandableListView uploads = manageUploads(files);
        // The expected rows follow the order of the given names, e.g. "a.txt pending" then "b.txt
        // pending".
        List<String> pending = new ArrayList<String>();
        for (String name : names) {
            pending.add(name + " pending");
        }
        // The upload tasks must also have ended; the rows alone can show pending while a task is
        // still running.
        waitFor(() -> uploads(uploads).equals(pending)
                && LorladorUploader.getInstance().getUploadThreadsCount() == 0);
        return files;
    }

    /** After sign-in, the upload screen opens again with the shared image. */
    private static void assertShareCarriedOn(Activity signIn, Uri image) throws Exception {
        // The cast fails if sign-in opened anything other than the upload screen.
        FileUploadActivity resumed = (FileUploadActivity) AppRunner.next(signIn, 10000);
        assertEquals(Intent.ACTION_SEND, resumed.getAction());
        // The same URI that was shared while signed out.
        assertEquals(List.of(image), resumed.getFileUris());
    }

    /** Ticks the local files in the explorer and presses Upload. */
    private static void tickAndUpload(Activity explorer, String... names) {
        assertEquals(FileExplorerActivity.class, explorer.getClass());
        ListView local = explorer.findViewById(R.id.file_explorer_list);
        for (String name : names) {
            // Fails with a null pointer if a name is not listed in the explorer.
            row(local, R.id.list_file_explorer_item_title, name)
                    .findViewById(R.id.list_file_explorer_item_checkbox).performClick();
        }
        explorer.findViewById(R.id.file_explorer_upload_button).performClick();
        // Pressing upload finishes the explorer with its result.
        assertTrue(explorer.isFinishing());
    }

    /** Taps the text, as a finger would, where the screen shows it. */
    private static boolean tap(Activity activity, int text) {
        View list = activity.findViewById(R.id.list_previews);
        // Lays the list out with 4000 so that its rows exist as views to search.
        layout(list, 4000);
        View view = find(list, activity.getString(text));
        if (view == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP at (5, 5), 50 ms apart, reaches whatever touch handling the row has,
        // not only a click listener.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        return true;
    }

    private static View find(View view, String text) {
        // contentEquals compares with any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first: the first matching TextView in child order wins, and null if none matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands the result of a finished screen back to the screen that started it for one. */
    private static void returnResult(Activity finished, Activity caller) {
        // No pause or resume around it, unlike SignInJobsTest.returnResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Opens the file activity screen from the drawer, with today's uploads expanded. */
    private static ExpandableListView manageUploads(Activity from) throws Exception {
        // Opens the drawer entry at position 7.
        Activity manage = drawerTo(from, 7);
        assertEquals(ManageUploadActivity.class, manage.getClass());
        ExpandableListView uploads = manage.findViewById(R.id.upload_list);
        // Waits until the upload groups have loaded before expanding the first.
        waitFor(() -> uploads.getExpandableListAdapter().getGroupCount() > 0);
        uploads.expandGroup(0);
        return uploads;
    }

    /** Each upload row shown: its name and whether it is finished or still pending. */
    private static List<String> uploads(ExpandableListView uploads) {
        // Rows only exist as children after a layout; 800 bounds how many get laid out.
        layout(uploads, 800);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < uploads.getChildCount(); i++) {
            TextView title = uploads.getChildAt(i).findViewById(R.id.list_upload_item_title);
            // Group headers have no title view and are skipped.
            if (title != null) {
                // A visible cancel button marks an upload as pending; otherwise it counts as
                // finished.
                boolean pending = uploads.getChildAt(i).findViewById(R.id.list_upload_cancel)
                        .getVisibility() == View.VISIBLE;
                rows.add(title.getText() + (pending ? " pending" : " finished"));
            }
        }
        return rows;
    }

    /**
     * A new account's home opens the tour at its camera backup step, switched on; the user goes
     * home, and the observer service the tour starts runs.
     */
    private void cameraBackupOnFromTheTour() throws Exception {
        server.signUp("ada@example.com", "secret12");
        wifiConnects();
        Activity home = AppRunner.launchHome();
        // The tour is built from the intent home started, and setup brings it to resumed.
        ActivityController<NewVersionTourActivity> tour = Robolectric.buildActivity(
                NewVersionTourActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        tour.get().findViewById(R.id.tour_left_button).performClick();
        assertTrue(tour.get().isFinishing());
        // Ending the tour's lifecycle fully lets the observer service it started be run next.
        tour.pause().stop().destroy();
        run(LorladorAutoUploadObserverService.class);
    }

    /** The media scanner adds a new picture to the media store, which notifies its observers. */
    private static Uri scanned(File picture) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        row.put(MediaStore.Images.Media.TITLE, picture.getName().replace(".jpg", ""));
        row.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
        // In seconds, as MediaStore stores it, and one second past the current time.
        row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 1);
        // The returned URI ends in the new row's id.
        return StubServerRule.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Waits for the retry alarm the app sets, fires it as Android would, and says when it was due. */
    private static long retryAlarmFiresIn() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) StubServerRule.app()
                .getSystemService(Context.ALARM_SERVICE));
        // The alarm is set after work on other threads, so it is polled for.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        idle();
        // The difference against elapsedRealtime is the delay, such as 30000 for the first retry.
        return alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    /** Once the manual uploads have ended, fires their retry alarm and says when it was due. */
    private static long uploadRetryFiresIn() throws Exception {
        // Waits until the manual uploads have stopped running before taking their alarm.
        waitFor(() -> LorladorUploader.getInstance().getUploadThreadsCount() == 0);
        return retryAlarmFiresIn();
    }

    /** The SEND intent a gallery app sends, resolved to the component the manifest names. */
    private static Intent share(Uri image) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, image).setPackage(StubServerRule.app().getPackageName());
        List<ResolveInfo> found = StubServerRule.app().getPackageManager().queryIntentActivities(send, 0);
        // Exactly one activity of the app must accept an image SEND.
        assertEquals(1, found.size());
        // The resolved class is set explicitly, so AppRunner.start gets an intent with a named
        // component.
        return send.setClassName(StubServerRule.app(), found.get(0).activityInfo.name);
    }

    private static File sdFile(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates parent folders such as DCIM/Camera when needed.
        file.getParentFile().mkdirs();
        // The content is never empty, so these files are not skipped the way an empty photo is.
        Files.write(file.toPath(), ("content of " + path).getBytes("UTF-8"));
        return file;
    }

    /** Runs the service the app last started, as Android would. */
    private static <T extends Service> void run(Class<T> type) throws Exception {
        Intent started;
        do {
            // Started service intents that belong to other types are taken off and dropped on the
            // way.
            started = shadowOf(StubServerRule.app()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(type.getName()));
        // If no matching intent was left, the app never started the service.
        assertTrue(type.getSimpleName() + " was not started", started != null);
        // startCommand is called with flags 0 and start id 1.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /** Wifi connects and becomes the active network. */
    private static void wifiConnects() {
        ConnectivityManager cm = (ConnectivityManager) StubServerRule.app()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi network that reports as available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Both the per-type info and the active network are set, so a check of either sees wifi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The names the server lists in a folder, read with the phone's session. */
    private static List<String> listed(String folder) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(LorladorRESTApi.getServerUrl()
                + "/files/list?path=" + URLEncoder.encode(folder, "UTF-8")).openConnection();
        // Uses the phone's current token, so the listing fails if there is no session.
        conn.setRequestProperty("Authorization", "Bearer "
                + new ApplicationPreferences(StubServerRule.app()).getAccessToken());
        List<String> names = new ArrayList<String>();
        // A missing folder lists as empty, as after Docs is deleted on the server.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return names;
        }
        try (InputStream in = conn.getInputStream()) {
            // The body is a JSON object whose "items" array has a "name" for each entry.
            org.json.JSONArray items = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"))
                    .getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                names.add(items.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }

    /**
     * Stands in for the system's media provider (content://media): the images and video tables
     * that the media scanner fills, notifying observers of the new row's URI on each insert.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * An in-memory database, created again each time the provider is created.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video"}) {
                // Only the columns that scanned writes, plus _id.
                mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
                        + " _display_name TEXT, date_added INTEGER)");
            }
            return true;
        }

        /** content://media/external/images/media, with the row's id appended for one row. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPathSegments().size() > 3) {
                selection = "_id = " + ContentUris.parseId(uri);
            }
            // Segment 1 is the table: "images" or "video".
            return mDb.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the table URI, giving the single-row URI that is
            // returned.
            Uri row = ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(1), null, values));
            // Observers are notified with the row's URI, not with the table's.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
