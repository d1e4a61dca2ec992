/*
 * Covers launches where an account is already stored: the profile is fetched, an older database is
 * upgraded, and the splash screen reacts to an expired token. Before each test the stub signs up
 * an account, which leaves a token, the email and the password in the preferences that mPrefs
 * reads. Each test changes that state or the server's tokens, launches, and follows the splash
 * screen to the screen it opens. Afterwards it checks the preferences, the database, the messages
 * the API received, or the dialog on sign-in.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.data.LorladorDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Launching the app with a stored account: the splash screen checks the session against the stub
 * server, signs in again when the token has expired, or resets to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountLaunchTest {

    /**
     * The stub server checks the stored token during each launch; expireTokens on it makes the
     * launch take a fallback.
     */
    @Rule
    public StubServerRule mStub = new StubServerRule();

    /**
     * Built from the application context, so it reads and writes the store that the splash screen
     * uses.
     */
    private final ApplicationPreferences mPrefs = new ApplicationPreferences(StubServerRule.app());

    @Before
    public void signUp() throws Exception {
        // Leaves a stored session behind; the tests read the token straight after this without
        // signing in.
        mStub.signUp("ada@example.com", "secret1");
    }

    @Test
    public void launchFetchesTheProfileAndOpensTheSavedScreen() throws Exception {
        // With no stored name, the launch has to fetch the profile to get "Ada Tester" back.
        mPrefs.removeKey(ApplicationPreferences.PREFS_NAME);
        // The splash screen opens the saved launch screen instead of home.
        mPrefs.setApplicationLaunchActivity(FileStructureActivity.class.getName());

        assertEquals(FileStructureActivity.class, AppRunner.next(AppRunner.launch(), 10000).getClass());
        assertEquals("Ada Tester", mPrefs.getName());
    }

    @Test
    public void launchUpgradesAnOlderDatabaseKeepingItsRecents() throws Exception {
        // The database as version 59 left it: recents without a category, four tables without mirrored.
        LorladorDatabase.getInstance(StubServerRule.app());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(StubServerRule.app()
                .getDatabasePath(LorladorDatabase.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[] {"content", "photo_albums", "music_albums", "file_structure"}) {
            db.execSQL("ALTER TABLE " + table + " DROP COLUMN mirrored");
        }
        // Recents is dropped and recreated without a category column.
        db.execSQL("DROP TABLE recents");
        db.execSQL("CREATE TABLE recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, mime TEXT,"
                + " access_time INTEGER, path TEXT, type INTEGER, id TEXT NOT NULL, size TEXT)");
        // Two rows to carry through the upgrade: a name and path containing a comma and a space,
        // and a row with NULL type and size.
        db.execSQL("INSERT INTO recents (name, mime, access_time, path, type, id, size) VALUES"
                + " ('Notes, May.pdf', 'application/pdf', 2, '/Notes, May.pdf', 0, 'n1', '30'),"
                + " ('song.mp3', 'audio/mpeg', 1, '/song.mp3', NULL, 's1', NULL)");
        // Marks the file as version 59 so that the next open runs the upgrade from 59.
        db.setVersion(59);
        db.close();
        // Without resetting, the cached database instance would be reused and no upgrade would
        // run.
        StubServerRule.resetSingletons();

        assertEquals(HomeScreenActivity.class, AppRunner.next(AppRunner.launch(), 10000).getClass());
        // The old rows have no category; after the upgrade the pdf must come back for the argument
        // 3 and the mp3 for 1.
        Cursor documents = LorladorDatabase.getInstance(StubServerRule.app()).getMostRecentPreviews(3);
        assertTrue(documents.moveToFirst());
        assertEquals("Notes, May.pdf", documents.getString(3));
        assertEquals("/Notes, May.pdf", documents.getString(5));
        Cursor music = LorladorDatabase.getInstance(StubServerRule.app()).getMostRecentPreviews(1);
        assertTrue(music.moveToFirst());
        assertEquals("song.mp3", music.getString(3));
        // The mp3's columns 6 and 8 read as null, carried through from its NULL values.
        assertTrue(music.isNull(6));
        assertTrue(music.isNull(8));
        // Both cursors are closed only after all their reads.
        documents.close();
        music.close();
    }

    @Test
    public void expiredTokenSignsInAgainWithTheStoredPassword() throws Exception {
        // The token the splash screen will find on launch.
        String expired = mPrefs.getAccessToken();
        mStub.server().expireTokens();

        // Landing on home means that a new session was obtained, not that the user was sent to
        // sign-in.
        assertEquals(HomeScreenActivity.class, AppRunner.next(AppRunner.launch(), 10000).getClass());
        assertNotEquals(expired, mPrefs.getAccessToken());
        // Exactly one welcome message, so the stored password was used for one sign-in.
        assertEquals(Arrays.asList("Welcome to Lorlador, Ada!"), StubServerRule.api().getMessages());
    }

    @Test
    public void expiredTokenWithoutStoredPasswordResetsToSignInWithTheMessage() throws Exception {
        // With no password stored, a new sign-in cannot happen, so the launch must reset.
        mPrefs.removeKey(ApplicationPreferences.PREFS_PASSWORD);
        mStub.server().expireTokens();

        Activity signIn = AppRunner.next(AppRunner.launch(), 10000);
        assertEquals(SignInActivity.class, signIn.getClass());
        // The expired token is cleared from the preferences.
        assertNull(mPrefs.getAccessToken());
        // idle lets the dialog the sign-in screen posts actually show before it is looked up.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(signIn.getString(R.string.sign_in_because_session_expired),
                shadowOf(dialog).getMessage().toString());
    }
}
