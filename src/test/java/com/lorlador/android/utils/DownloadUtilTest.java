/*
 * Exercises DownloadUtil.downloadLorladorFile against a signed-up stub account that holds one
 * uploaded clip, with external storage shadowed as mounted. A leftover clip.mp4.tmp holding the
 * clip's first ten bytes stands for an interrupted download. One test expects that copy to be
 * finished from where it stops. Another uses a bare HttpServer that always answers 200 with the
 * whole body, and expects the result to be exactly the clip rather than the prefix plus the body.
 * A third expires the server's tokens and expects SessionExpiredException.
 */
package com.lorlador.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.Environment;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The download of a favourite's offline copy against the stub server: resuming a partial copy and
 * an expired session.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    private static final byte[] CLIP = "not really a movie, but the server's bytes".getBytes();

    @Rule
    public StubServerRule rule = new StubServerRule();

    private FileMetaData mClip;

    private File mMovies;

    @Before
    public void setUp() throws Exception {
        // This is set first, so every test and the download itself see external storage as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rule.signUp("ada@example.com", "secret12");
        rule.upload("/Lorlador Infinite Drive/", "clip.mp4", CLIP);
        // The clip is the account's only upload, so the first entry of the recently added list is
        // its metadata.
        mClip = StubServerRule.api().getRecentlyAddedList(2, 1).get(0);
        mMovies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    @Test
    public void partialCopyIsResumedFromItsLength() throws Exception {
        File partial = new File(mMovies, "clip.mp4.tmp");
        mMovies.mkdirs();
        // These are ten real bytes of the clip, so a server that resumes at offset 10 and appends
        // the rest yields the exact clip.
        Files.write(partial.toPath(), Arrays.copyOf(CLIP, 10));

        String path = DownloadUtil.downloadLorladorFile(StubServerRule.app(), mClip, token(), null);

        assertEquals(new File(mMovies, "clip.mp4").getAbsolutePath(), path);
        assertArrayEquals(CLIP, Files.readAllBytes(new File(path).toPath()));
        // The finished download takes the name clip.mp4, and the .tmp file must not be left
        // behind.
        assertFalse(partial.exists());
    }

    @Test
    public void partialCopyIsReplacedWhenTheServerSendsTheWholeFile() throws Exception {
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", exchange -> {
            // The server always answers 200 with the full length, whatever range is asked for. The
            // client must drop the ten-byte prefix instead of appending to it, or the file would
            // be ten bytes too long.
            exchange.sendResponseHeaders(200, CLIP.length);
            exchange.getResponseBody().write(CLIP);
            exchange.close();
        });
        whole.start();
        // Points the app at this server, so the download request comes here instead of the stub.
        new ApplicationPreferences(StubServerRule.app()).setServerUrl("http://127.0.0.1:" + whole.getAddress().getPort());
        mMovies.mkdirs();
        Files.write(new File(mMovies, "clip.mp4.tmp").toPath(), Arrays.copyOf(CLIP, 10));
        try {
            String path = DownloadUtil.downloadLorladorFile(StubServerRule.app(), mClip, token(), null);

            assertArrayEquals(CLIP, Files.readAllBytes(new File(path).toPath()));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it bound to
            // its port.
            whole.stop(0);
        }
    }

    @Test
    public void expiredTokenWithStoredPasswordIsSessionExpired() {
        rule.server().expireTokens();

        // The password was stored at sign-up in setUp, yet the expired token must still end in
        // SessionExpiredException.
        assertThrows(SessionExpiredException.class,
                () -> DownloadUtil.downloadLorladorFile(StubServerRule.app(), mClip, token(), null));
    }

    private static String token() {
        // The token is read anew on each call, so it is whatever the preferences hold at that
        // moment.
        return new ApplicationPreferences(StubServerRule.app()).getAccessToken();
    }
}
