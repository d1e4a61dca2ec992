/*
 * Turns each app request into one HTTP exchange. open builds the connection with the URL, timeouts
 * and bearer token, request adds a JSON body, and readAnswer or readSessionAnswer read the JSON
 * reply and map failure codes to exceptions. Methods that run inside a session go through call,
 * which checks the network and maps 401 to the session-expired exceptions. Sign-in and a few
 * others use send, where 401 is a plain RequestErrorException. Listing methods hand entries one by
 * one to a LorladorDatabaseDataHelper, checking for thread interruption between entries, and
 * finish with insertOrUpdateComplete.
 */
package com.lorlador.android.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.LorladorResponse;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.exceptions.VideoTranscodingException;
import com.lorlador.android.services.LorladorUploadService;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.LorladorUtil;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the cloud-drive server. Every call is one HTTP request to the server URL (the
 * server_url setting, or DEFAULT_SERVER_URL when it is empty) answered with a JSON object; an
 * error answer carries its text in "error". The access token kept in ApplicationPreferences goes
 * in an Authorization header, and in the access_token parameter of the URLs handed to viewers and
 * players. Files are named by path in the folder calls, and by server id in the URLs and the
 * stream call.
 */
public class LorladorRESTApi extends LorladorApi {

    private static final String TAG = LorladorRESTApi.class.getSimpleName();

    /**
     * The server used while the server_url setting is empty.
     */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    /**
     * Used for both connecting and reading, in open and in getThumbnail: 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Category names in the order of the home screen's category index: 0 photos, 1 music,
     * 2 videos, 3 documents.
     */
    private static final String[] RECENT_CATEGORIES = {"photos", "music", "videos", "documents"};

    /**
     * The application context. It is static because the URL builders are static and read the
     * settings through it.
     */
    private static Context sContext;

    public LorladorRESTApi(Context context) {
        // Keeps the application context rather than the one given, so the static field holds no
        // activity. Every static helper that reads settings, builds URLs or checks the network
        // relies on this having run.
        sContext = context.getApplicationContext();
    }

    /**
     * Signs in with email and password. A wrong password is an error answer, so it comes back as
     * a RequestErrorException with the server's message.
     */
    @Override
    public boolean authenticate(AuthenticationFields fields) throws IOException,
            NetworkUnavailableExeption, RequestErrorException {
        // Fails with NetworkUnavailableExeption before any connection is opened.
        checkNetwork();
        JSONObject answer = send("POST", "/account/signin", json("email", fields.mEmail,
                "password", fields.mPassword, "device_name", fields.mDeviceName));
        // The typed password is stored, so an expired session can later sign in again through
        // createAuthenticationObject.
        return signedIn(answer, fields.mPassword);
    }

    /**
     * Builds the fields for signing in again with the stored email and password.
     *
     * @throws SessionExpiredWithoutPasswordException when no password is stored
     */
    public static AuthenticationFields createAuthenticationObject(ApplicationPreferences prefs)
            throws SessionExpiredWithoutPasswordException {
        String password = prefs.getPassword();
        // This is the state signedIn leaves after a social sign-in, which removes the stored
        // password.
        if (password == null) {
            throw new SessionExpiredWithoutPasswordException();
        }
        AuthenticationFields fields = new AuthenticationFields();
        fields.mEmail = prefs.getEmail();
        fields.mPassword = password;
        // The device name is read afresh rather than taken from storage.
        fields.mDeviceName = LorladorUtil.getDeviceName();
        return fields;
    }

    /**
     * Creates the account and signs in to it.
     */
    public boolean newAccount(AuthenticationFields fields) throws IOException,
            NetworkUnavailableExeption, RequestErrorException {
        checkNetwork();
        JSONObject answer = send("POST", "/account/signup", json("first_name", fields.mFirstName,
                "last_name", fields.mLastName, "email", fields.mEmail, "password", fields.mPassword,
                "security_question_1", fields.mSecurityQ1, "security_answer_1", fields.mSecurityA1,
                "security_question_2", fields.mSecurityQ2, "security_answer_2", fields.mSecurityA2,
                "aid", fields.mAid, "device_name", fields.mDeviceName));
        // Signs in with the new password, which is stored just as after authenticate.
        return signedIn(answer, fields.mPassword);
    }

    /**
     * Signs in with the authorization code of a Facebook or Twitter sign-in, registering this
     * device's name. Such an account has no password here, so none is stored.
     */
    public boolean deviceName(String authCode, String deviceName) throws IOException,
            NetworkUnavailableExeption, RequestErrorException {
        checkNetwork();
        JSONObject answer = send("POST", "/account/social", json("authorization_code", authCode,
                "device_name", deviceName));
        // Passing null makes signedIn delete any stored password, so a later expired session
        // raises SessionExpiredWithoutPasswordException.
        return signedIn(answer, null);
    }

    /**
     * @return the server's message telling what it did
     */
    public String forgotPassword(String email) throws IOException, RequestErrorException {
        // Uses send: there is no network check, and an answer without a message gives null.
        return send("POST", "/account/forgot", json("email", email)).optString("message", null);
    }

    /**
     * Stores the account's name, plan, quota, usage and state in prefs.
     */
    public void getProfile(ApplicationPreferences prefs) throws IOException,
            NetworkUnavailableExeption, RequestErrorException, SessionExpiredException,
            SessionExpiredWithoutPasswordException {
        // Goes through call, so a refused token raises the session exceptions instead of returning
        // a profile.
        JSONObject profile = call("GET", "/account/profile", null);
        prefs.setName(profile.optString("name", null));
        prefs.setAccountPlanType(profile.optString("plan_type", null));
        prefs.setAccountQuota(profile.optString("quota", null));
        prefs.setAccountStorageUsed(profile.optString("used", null));
        // A missing state_id is stored as 0.
        prefs.setAccountStateId(profile.optInt("state_id"));
        prefs.setAccountState(profile.optString("state", null));
        prefs.setAccountUsageString(profile.optString("usage", null));
        prefs.setMemberSince(profile.optString("member_since", null));
        // A JSON null comes back as the text "null", which SettingsFragment reads as no button.
        prefs.setAccountButton1Text(profile.optString("button_text", null));
        prefs.setAccountButton1Url(profile.optString("button_url", null));
    }

    /**
     * @return the texts of the account's messages
     */
    public ArrayList<String> getMessages() throws IOException, NetworkUnavailableExeption,
            RequestErrorException, SessionExpiredException, SessionExpiredWithoutPasswordException {
        JSONArray list = call("GET", "/account/messages", null).optJSONArray("messages");
        ArrayList<String> messages = new ArrayList<String>();
        // A missing "messages" array gives an empty list, not null.
        for (int i = 0; list != null && i < list.length(); i++) {
            messages.add(list.optString(i));
        }
        return messages;
    }

    /**
     * Asks the server whether the partner agreement of aid covers this app.
     */
    public static boolean isValidPartnerAgreement(String aid, PackageInfo info)
            throws IOException, RequestErrorException {
        // Static and sent through send, so it needs no session; the request carries the app's
        // package name and version code.
        JSONObject answer = send("POST", "/account/partner", json("aid", aid,
                "package", info.packageName, "version_code", info.versionCode));
        // An answer without "valid" counts as not valid.
        return answer.optBoolean("valid", false);
    }

    /**
     * Lists one folder into helper.
     */
    public void getDirectory(String path, LorladorDatabase.LorladorDatabaseDataHelper helper)
            throws IOException, NetworkUnavailableExeption, RequestErrorException,
            SessionExpiredException, SessionExpiredWithoutPasswordException, InterruptedException {
        // For example, the path "/Docs/a b" is sent as "?path=%2FDocs%2Fa+b"; a null path sends
        // the parameter with no value.
        insertAll(call("GET", "/files/list?path=" + encode(path), null), helper, 0);
    }

    /**
     * Lists one folder and keeps the paths of its entries that are not regular folders (the
     * drive and mirrored folders) as the database's undeletable list.
     */
    public void getDirectoryForUndeletableFiles(String path, Context context) throws IOException,
            NetworkUnavailableExeption, RequestErrorException, SessionExpiredException,
            SessionExpiredWithoutPasswordException, InterruptedException {
        JSONArray items = items(call("GET", "/files/list?path=" + encode(path), null));
        List<String> undeletable = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            checkInterrupted();
            JSONObject item = items.optJSONObject(i);
            // An entry without sync_type counts as regular and stays deletable; any other value
            // puts its path on the list.
            if (!"regular".equals(item.optString("sync_type", "regular"))) {
                undeletable.add(item.optString("path"));
            }
        }
        // The list is handed over only after every entry has been read, so an interruption leaves
        // the database's list as it was.
        LorladorDatabase.getInstance(context).populateUndeletableList(undeletable);
    }

    /**
     * Lists the files of one category into helper.
     *
     * @param type "/photos", "/music", "/videos" or "/documents"
     * @param path an album's path to list only that album, or null for all
     */
    public void getList(String type, String path, LorladorDatabase.LorladorDatabaseDataHelper helper)
            throws IOException, NetworkUnavailableExeption, RequestErrorException,
            SessionExpiredException, SessionExpiredWithoutPasswordException, InterruptedException {
        // With a null path the URL is just "/lists" plus the type, such as "/lists/photos"; with
        // an album path, the encoded path is added as a query.
        String query = path == null ? "" : "?path=" + encode(path);
        insertAll(call("GET", "/lists" + type + query, null), helper, 0);
    }

    /**
     * Lists the photo albums ("/photos") or music albums ("/music") into helper.
     */
    public void getAlbums(String type, LorladorDatabase.LorladorDatabaseDataHelper helper)
            throws IOException, NetworkUnavailableExeption, RequestErrorException,
            SessionExpiredException, SessionExpiredWithoutPasswordException, InterruptedException {
        // Any type other than "/music" is stored as photo albums, type 2000.
        insertAll(call("GET", "/albums" + type, null), helper, "/music".equals(type) ? 2001 : 2000);
    }

    /**
     * Lists every file of the account into helper.
     */
    public void getEverything(LorladorDatabase.LorladorDatabaseDataHelper helper) throws IOException,
            NetworkUnavailableExeption, RequestErrorException, SessionExpiredException,
            SessionExpiredWithoutPasswordException, InterruptedException {
        insertAll(call("GET", "/everything", null), helper, 0);
    }

    /**
     * @param category the home screen's category index, see RECENT_CATEGORIES
     * @return the newest files of the category, newest first, or null for an unknown category
     */
    public ArrayList<FileMetaData> getRecentlyAddedList(int category, int count)
            throws IOException, NetworkUnavailableExeption, RequestErrorException,
            SessionExpiredException, SessionExpiredWithoutPasswordException, InterruptedException {
        if (category < 0 || category >= RECENT_CATEGORIES.length) {
            // For example, category 4 or -1 returns null without sending a request.
            return null;
        }
        // For example, category 1 with count 20 requests "/recent/music?limit=20"; the server
        // decides the order.
        JSONArray items = items(call("GET", "/recent/" + RECENT_CATEGORIES[category] + "?limit="
                + count, null));
        ArrayList<FileMetaData> files = new ArrayList<FileMetaData>();
        for (int i = 0; i < items.length(); i++) {
            checkInterrupted();
            files.add(readFile(items.optJSONObject(i), new FileMetaData()));
        }
        return files;
    }

    /**
     * Creates folder name in the folder lorladorPath. The answer's status is "created", with the
     * new folder as its item, or "exists" with the server's message.
     *
     * @param absoluteParentPath the parent folder as the app shows it, kept on the new folder
     */
    public LorladorResponse createFolder(String name, String lorladorPath,
            String absoluteParentPath) throws IOException, RequestErrorException {
        // Sent through send, so there is no network check and a refused token is a
        // RequestErrorException here.
        JSONObject answer = send("POST", "/files/folder", json("name", name, "path", lorladorPath));
        LorladorResponse response = new LorladorResponse();
        response.mStatus = answer.optString("status", null);
        // Read from a successful answer; an answer with code 400 or more throws in readAnswer and
        // never gets here.
        response.mErrorMessage = answer.optString("error", null);
        response.mItems = new ArrayList<FileMetaData>();
        JSONObject item = answer.optJSONObject("item");
        if (item != null) {
            FileStructure folder = readFile(item, new FileStructure());
            // The server's parent path is replaced with the app's display path.
            folder.mParentPath = absoluteParentPath;
            response.mItems.add(folder);
        }
        return response;
    }

    /**
     * Deletes a file or a folder with its contents.
     */
    public void delete(FileMetaData file) throws IOException, NetworkUnavailableExeption,
            RequestErrorException, SessionExpiredException, SessionExpiredWithoutPasswordException {
        // The answer is read only to check for errors; its contents are dropped.
        call("POST", "/files/delete", json("path", file.mPath));
    }

    /**
     * @return a link that opens the file or folder without signing in
     */
    public String shareFiles(FileMetaData file) throws IOException, RequestErrorException {
        // Null when the answer carries no link.
        return send("POST", "/files/share", json("path", file.mPath)).optString("link", null);
    }

    /**
     * @return a URL that plays the video
     * @throws VideoTranscodingException when the server has no stream for the file
     */
    public String getVideoTranscodeUrl(FileMetaData file) throws IOException,
            VideoTranscodingException {
        try {
            // An answer without "url" gives null.
            return send("POST", "/files/stream", json("id", file.mServerId)).optString("url", null);
        } catch (RequestErrorException e) {
            // Keeps the server's message, or the HTTP reason phrase readAnswer fell back to.
            throw new VideoTranscodingException(e.getMessage());
        }
    }

    /**
     * Uploads a file into its destination folder.
     */
    public void upload(FileToUpload file, long size, LorladorUploader.UploadProgressListener listener)
            throws IOException, NetworkUnavailableExeption, RequestErrorException,
            SessionExpiredException, SessionExpiredWithoutPasswordException {
        // upload and autoupload differ only in the entity class and the kind of listener it gets.
        sendFile(new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, file, size,
                listener), file);
    }

    /**
     * Uploads a file found by auto-upload. Without a destination folder the server chooses one.
     */
    public void autoupload(FileToUpload file, long size,
            LorladorUploadService.AutoUploadProgressListener listener) throws IOException,
            NetworkUnavailableExeption, RequestErrorException, SessionExpiredException,
            SessionExpiredWithoutPasswordException {
        sendFile(new CustomMultiPartEntityAutoUpload(HttpMultipartMode.BROWSER_COMPATIBLE, file,
                size, listener), file);
    }

    /**
     * @return the thumbnail, or null when there is none or it cannot be fetched
     */
    public Bitmap getThumbnail(FileMetaData file, int width, int height) {
        // The token is read at call time. There is no network check, and any failure below gives
        // null rather than an exception.
        String url = getThumbnailUrl(file, prefs().getAccessToken(), width, height);
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // Any final status other than 200 gives null without reading a body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and that null is passed on.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Only the file's name goes into the log, not the URL with its token.
            LogUtil.e(TAG, "Thumbnail of " + file.mName + " failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // Disconnects on every path, including the early returns.
                conn.disconnect();
            }
        }
    }

    /**
     * URL of the file's thumbnail, at most width by height pixels; a size of 0 or less leaves
     * that side unbounded. An album's thumbnail is its cover's.
     *
     * @return the URL, or null for a file without a server id
     */
    public static String getThumbnailUrl(FileMetaData file, String accessToken, int width,
            int height) {
        // No URL can name a file without an id, so callers such as GridViewPhotoAdapter fall back
        // to a placeholder.
        if (file.mServerId == null) {
            return null;
        }
        // For example, id "42", 200 by 150 and token "t" give the server URL plus
        // "/files/thumbnail/42?width=200&height=150&access_token=t"; the id goes into the path
        // unencoded.
        return getServerUrl() + "/files/thumbnail/" + file.mServerId + "?width=" + width
                + "&height=" + height + "&access_token=" + encode(accessToken);
    }

    /**
     * URL of the file's content. The server honours a Range header.
     */
    public static String fileUrlBuilderUtil(FileMetaData file, String accessToken) {
        return getServerUrl() + "/files/download/" + file.mServerId + "?access_token="
                + encode(accessToken);
    }

    public static String getServerUrl() {
        // With no context yet, before the first LorladorRESTApi is built, the default server is
        // used.
        String url = sContext == null ? null : prefs().getServerUrl();
        if (url == null || url.trim().length() == 0) {
            url = DEFAULT_SERVER_URL;
        }
        url = url.trim();
        // A setting with spaces around it and a trailing slash comes back trimmed and without the
        // slash. Only one trailing slash is removed, and every appended path starts with "/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The sign-in service's page for Facebook. It ends at getProcessUrl with an
     * authorization_code parameter.
     */
    public static String getFacebookLogin() {
        return getServerUrl() + "/auth/facebook";
    }

    /**
     * The sign-in service's page for Twitter, ending as getFacebookLogin's does.
     */
    public static String getTwitterLogin() {
        return getServerUrl() + "/auth/twitter";
    }

    /**
     * Both social sign-ins end on this page; its authorization_code parameter is what deviceName
     * takes.
     */
    public static String getProcessUrl() {
        return getServerUrl() + "/auth/process";
    }

    /**
     * Keeps the token, email and password of a sign-in answer.
     *
     * @param password the password signed in with, or null for an account without one
     * @return false when the answer holds no token
     */
    private static boolean signedIn(JSONObject answer, String password) {
        String token = answer.optString("access_token", null);
        // An answer without a token changes no stored value.
        if (token == null) {
            return false;
        }
        ApplicationPreferences prefs = prefs();
        prefs.setAccessToken(token);
        prefs.setEmail(answer.optString("email", ""));
        if (password != null) {
            prefs.setPassword(password);
        } else {
            // With no password stored, a later 401 raises SessionExpiredWithoutPasswordException
            // and createAuthenticationObject refuses, so no earlier account's password is reused.
            prefs.removeKey(ApplicationPreferences.PREFS_PASSWORD);
        }
        return true;
    }

    /**
     * Builds the entries of an answer's items and hands them to helper, then tells it they are
     * complete.
     *
     * @param albumType 0 for files, otherwise the albums' type (2000 photo, 2001 music)
     * @throws InterruptedException when the thread is interrupted before all are handed over
     */
    private static void insertAll(JSONObject answer,
            LorladorDatabase.LorladorDatabaseDataHelper helper, int albumType)
            throws InterruptedException {
        // An answer without "items" hands over nothing but still signals completion.
        JSONArray items = items(answer);
        for (int i = 0; i < items.length(); i++) {
            // Checked before each entry. On interruption insertOrUpdateComplete is skipped, so the
            // helper is not told that a partial list is complete.
            checkInterrupted();
            JSONObject item = items.optJSONObject(i);
            if (albumType == 0) {
                helper.insertOrUpdate(readFile(item, new FileMetaData()));
            } else {
                Album album = readFile(item, new Album());
                // A missing count is 0.
                album.mCount = item.optInt("count");
                album.mAlbumType = albumType;
                helper.insertOrUpdate(album);
            }
        }
        helper.insertOrUpdateComplete();
    }

    private static JSONArray items(JSONObject answer) {
        // Never null, so callers loop over it without a check.
        JSONArray items = answer.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    /**
     * Fills file from one entry of the server. Fields the entry lacks stay null.
     */
    private static <T extends FileMetaData> T readFile(JSONObject item, T file) {
        file.mServerId = item.optString("id", null);
        file.mName = item.optString("name", null);
        // The manifest name starts out as the server's name.
        file.mManifestName = file.mName;
        file.mPath = item.optString("path", null);
        file.mParentPath = item.optString("parent_path", null);
        file.mType = item.optInt("type");
        file.mMime = item.optString("mime", null);
        // A missing size becomes the text "0"; missing numbers read through optInt and optLong
        // become 0.
        file.mSize = item.optString("size", "0");
        file.mMtime = item.optLong("mtime");
        file.mAlbum = item.optString("album", null);
        file.mArtist = item.optString("artist", null);
        file.mFileType = item.optInt("file_type");
        file.mCategory = item.optString("category", null);
        file.mSyncType = item.optString("sync_type", null);
        file.mOriginDevice = item.optString("origin_device", null);
        return file;
    }

    private void sendFile(MultipartEntity entity, FileToUpload file) throws IOException,
            NetworkUnavailableExeption, RequestErrorException, SessionExpiredException,
            SessionExpiredWithoutPasswordException {
        checkNetwork();
        // Without a destination, no path part is sent.
        if (file.mDestinationPath != null) {
            entity.addPart("path", new StringBody(file.mDestinationPath,
                    ContentType.create("text/plain", "UTF-8")));
        }
        // Sent under the source file's own name; auto-upload's mName is the media title, which
        // has no extension.
        entity.addPart("file", new FileBody(new File(file.mSourcePath), ContentType.DEFAULT_BINARY));
        LogUtil.d(TAG, "Uploading " + file.mSourcePath + " to " + file.mDestinationPath);
        // Uses open rather than request, because the body is the multipart entity written below,
        // not JSON.
        HttpURLConnection conn = open("POST", "/files/upload");
        conn.setDoOutput(true);
        // The content type carries the multipart boundary the entity generated.
        conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
        // Streams the body instead of buffering it, so the entity's progress follows the network.
        conn.setFixedLengthStreamingMode(entity.getContentLength());
        OutputStream out = conn.getOutputStream();
        try {
            entity.writeTo(out);
        } finally {
            out.close();
        }
        // A refused token raises the session exceptions; otherwise the answer matters only for the
        // error check.
        readSessionAnswer(conn);
    }

    /**
     * For calls made within a session: checks the network first, and reports a refused token as
     * an expired session.
     */
    private static JSONObject call(String method, String path, JSONObject body) throws IOException,
            NetworkUnavailableExeption, RequestErrorException, SessionExpiredException,
            SessionExpiredWithoutPasswordException {
        // The network check runs before the connection is opened, so no request is made while
        // offline.
        checkNetwork();
        return readSessionAnswer(request(method, path, body));
    }

    /**
     * For calls whose callers expect only these two: a refused token is an error answer like any
     * other, and no network fails as the connection does.
     */
    private static JSONObject send(String method, String path, JSONObject body) throws IOException,
            RequestErrorException {
        return readAnswer(request(method, path, body));
    }

    /**
     * Opens a request to path on the server with the stored token, and sends body as JSON when
     * it is not null.
     */
    private static HttpURLConnection request(String method, String path, JSONObject body)
            throws IOException {
        HttpURLConnection conn = open(method, path);
        if (body != null) {
            // Serialised once, so the exact byte length can be declared before writing.
            byte[] bytes = body.toString().getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends a Content-Length header and streams the bytes instead of
            // buffering them.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        // Returned unread; the exchange completes when the reader asks for the response code.
        return conn;
    }

    private static HttpURLConnection open(String method, String path) throws IOException {
        LogUtil.d(TAG, method + " " + path);
        // The path is appended as it is, so it must start with "/" and carry any query already
        // encoded.
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        String token = prefs().getAccessToken();
        // Read fresh for each request, so a token stored by a sign-in is used at once; with no
        // token, no header is sent.
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    /**
     * Reads the answer, turning a refused token (401) into SessionExpiredException, or into
     * SessionExpiredWithoutPasswordException when no password is stored to sign in again.
     */
    private static JSONObject readSessionAnswer(HttpURLConnection conn) throws IOException,
            RequestErrorException, SessionExpiredException, SessionExpiredWithoutPasswordException {
        if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Disconnected here because readAnswer, which disconnects in the other case, is
            // skipped.
            conn.disconnect();
            // The stored password decides whether the caller can sign in again by itself.
            if (prefs().getPassword() == null) {
                throw new SessionExpiredWithoutPasswordException();
            }
            throw new SessionExpiredException();
        }
        return readAnswer(conn);
    }

    /**
     * @return the answer's JSON object
     * @throws RequestErrorException for an error answer, with the server's message
     */
    private static JSONObject readAnswer(HttpURLConnection conn) throws IOException,
            RequestErrorException {
        try {
            int code = conn.getResponseCode();
            // getErrorStream can be null when the server sent no body, which the null check below
            // covers.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            JSONObject answer = null;
            if (in != null) {
                try {
                    answer = new JSONObject(readText(in));
                } catch (JSONException e) {
                    // A body that is not JSON is treated the same as no body.
                    answer = null;
                } finally {
                    in.close();
                }
            }
            if (code >= 400) {
                String message = answer == null ? null : answer.optString("error", null);
                // For example, a 404 with {"error":"No such file"} gives "No such file", while a
                // 404 without a JSON body gives the HTTP reason phrase.
                throw new RequestErrorException(message != null ? message
                        : conn.getResponseMessage());
            }
            if (answer == null) {
                // Only a success answer gets here, so a success whose body is not JSON fails as an
                // IOException.
                throw new IOException("The server's answer is not JSON");
            }
            return answer;
        } finally {
            // Disconnects on every path, including the exceptions above.
            conn.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // Decoded once at the end, so a multi-byte character split across two 4096-byte reads
        // stays whole.
        return bytes.toString("UTF-8");
    }

    /**
     * Builds a JSON object from names and values given in turn.
     */
    private static JSONObject json(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // For example, json("email", e, "password", p) gives {"email": e, "password": p}. A
            // repeated name keeps its later value, and an odd count throws
            // ArrayIndexOutOfBoundsException.
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return new JSONObject(map);
    }

    /**
     * URL-encodes value for a query parameter; null gives an empty string.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8; this is here only because the checked exception
            // must be handled.
            throw new IllegalStateException(e);
        }
    }

    private static void checkNetwork() throws NetworkUnavailableExeption {
        ConnectivityManager manager = (ConnectivityManager) sContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network.
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new NetworkUnavailableExeption();
        }
    }

    private static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted clears the flag, so this exception is what reports the interruption.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    private static ApplicationPreferences prefs() {
        // Builds a new preferences object on each call, reading through the static context.
        return new ApplicationPreferences(sContext);
    }
}
