/*
 * A per-test fixture that owns a StubServer and its temporary data folder. before clears the app's
 * singletons, starts the server and saves its URL in the app's preferences, and after stops the
 * server and clears the singletons again. Tests then use signUp and upload, which call the app's
 * own REST API, to put accounts and files on the server.
 */
package com.lorlador.android;

import android.app.Application;

import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.RequestCacheUtil;
import com.lorlador.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

/**
 * Test rule: starts the stub server on a free loopback port with a fresh data folder and points the
 * app's server_url setting at it. The app's singletons keep state across tests in one JVM, so they are
 * cleared before and after each test.
 */
public class StubServerRule extends ExternalResource {

    /**
     * This folder is not a JUnit rule itself, so before and after create and delete it.
     */
    private final TemporaryFolder mData = new TemporaryFolder();

    private StubServer mServer;

    public StubServer server() {
        return mServer;
    }

    @Override
    protected void before() throws Throwable {
        resetSingletons();
        mData.create();
        // Port 0 picks a free port. The server keeps its files in the "server" subfolder, apart
        // from the folders that upload writes to.
        mServer = StubServer.start(0, mData.newFolder("server"));
        new ApplicationPreferences(app()).setServerUrl(mServer.getUrl());
    }

    @Override
    protected void after() {
        mServer.stop();
        resetSingletons();
        mData.delete();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LorladorRESTApi api() {
        return ((LorladorApplication) app()).getLorladorAPI();
    }

    /** Creates an account on the server, signed in as the app stores a session. */
    public AuthenticationFields signUp(String email, String password) throws Exception {
        // The names and security answers are fixed, and only email and password vary. The returned
        // fields let a test reuse them.
        AuthenticationFields fields = new AuthenticationFields();
        fields.mFirstName = "Ada";
        fields.mLastName = "Tester";
        fields.mEmail = email;
        fields.mPassword = password;
        fields.mSecurityQ1 = 1;
        fields.mSecurityA1 = "blue";
        fields.mSecurityQ2 = 2;
        fields.mSecurityA2 = "cat";
        api().newAccount(fields);
        api().getProfile(new ApplicationPreferences(app()));
        return fields;
    }

    /** Uploads a file with the given bytes into a server folder (such as "/Lorlador Infinite Drive/"). */
    public void upload(String folder, String name, byte[] content) throws Exception {
        // Each upload gets a new, uniquely named temporary folder, so the same file name can be
        // uploaded twice.
        File local = new File(mData.newFolder(), name);
        Files.write(local.toPath(), content);
        FileToUpload file = new FileToUpload();
        file.mName = name;
        file.mSourcePath = local.getAbsolutePath();
        file.mDestinationPath = folder;
        // The progress and cancel callbacks are ignored.
        api().upload(file, content.length, new LorladorUploader.UploadProgressListener() {
            public void onProgressUpdate(FileToUpload fileToUpload, int progress) {
            }

            public void uploadCanceled() {
            }
        });
    }

    /** Drops the app's singletons, as a new start of the app would. */
    public static void resetSingletons() {
        // The times of past requests would otherwise keep a test's lists from being fetched.
        RequestCacheUtil.clearCache();
        // For each class, every static field whose declared type is exactly that class is set to
        // null. Fields of any other type are left alone.
        for (Class<?> type : new Class<?>[] {LorladorDatabase.class, LorladorUploader.class,
                LorladorDownloader.class, LorladorCacheUtil.class, ContentRequestUtil.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        // A field that cannot be written stops the test at once, instead of
                        // leaving state from an earlier test.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
