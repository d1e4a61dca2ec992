/*
 * Drives the documents screen through the home screen's drawer against the stub server rule, which
 * each test fills by signing up and uploading files. The first test checks that the list holds
 * only the document files, in exactly the order notes.txt then report.pdf. That includes one
 * inside a subfolder, and neither the folder row nor the picture may appear. The second test
 * checks two things. Opening a document must replace a truncated cached copy with the whole file,
 * and a fetch that fails must start no viewer. viewerStarted drains the started-activity queue, so
 * each call sees only intents started since the previous call.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.click;
import static com.lorlador.android.AppRunner.drawerTo;
import static com.lorlador.android.AppRunner.installApp;
import static com.lorlador.android.AppRunner.names;
import static com.lorlador.android.AppRunner.row;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.utils.LorladorCacheUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The documents list from the app's start: the home screen's drawer opens it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentBrowserJobsTest {

    /**
     * Root path of the drive on the stub server; the trailing slash lets folder and file paths be
     * built by plain concatenation, as in DRIVE + "Work/".
     */
    private static final String DRIVE = "/Lorlador Infinite Drive/";

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void listsOnlyTheDocuments() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        // The folder exists only so notes.txt can sit one level down; the folder itself must not
        // become a row of the documents list.
        StubServerRule.api().createFolder("Work", DRIVE, "/Lorlador Infinite Drive");
        mServer.upload(DRIVE, "report.pdf", "%PDF".getBytes("UTF-8"));
        mServer.upload(DRIVE + "Work/", "notes.txt", "notes".getBytes("UTF-8"));
        // A picture beside report.pdf in the same folder, which the exact list below leaves out.
        mServer.upload(DRIVE, "cat.png", new byte[] {1, 2, 3});

        // Drawer position 5 is the documents entry; drawerTo hands back the activity that choosing
        // it started.
        Activity documents = drawerTo(AppRunner.launchHome(), 5);
        assertEquals(DocumentBrowserActivity.class, documents.getClass());

        ListView list = documents.findViewById(R.id.document_browser_list);
        List<String> expected = Arrays.asList("notes.txt", "report.pdf");
        // equals rather than contains, so an extra row such as Work or cat.png, or the two names
        // in the other order, keeps the condition false; the wait polls because the listing
        // arrives after the screen opens.
        waitFor(() -> names(list, R.id.list_document_browser_item_title).equals(expected));
    }

    @Test
    public void openedDocumentIsFetchedWholeOrNotOpened() throws Exception {
        byte[] report = "%PDF-1.4 the whole report".getBytes("UTF-8");
        // An app is installed with an ACTION_VIEW filter for application/pdf so the screen has a
        // viewer it can start; CATEGORY_DEFAULT is added because implicit activity starts only
        // match filters carrying it.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        installApp("org.example.reader", pdf);
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "report.pdf", report);
        // Same bytes as report.pdf, but this file is deleted on the server once the list shows it.
        mServer.upload(DRIVE, "gone.pdf", report);
        // A copy cut short by an earlier failed fetch.
        File cached = new File(LorladorCacheUtil.getDiskCacheDir(StubServerRule.app(), "/lorlador/file/"),
                "report.pdf");
        cached.getParentFile().mkdirs();
        // Only the first 4 of the report's bytes are written, so a viewer handed this cached file
        // unchanged would fail the byte comparison below.
        Files.write(cached.toPath(), Arrays.copyOf(report, 4));

        Activity documents = drawerTo(AppRunner.launchHome(), 5);
        ListView list = documents.findViewById(R.id.document_browser_list);
        // contains is enough here: only report.pdf's row needs to be present before it is clicked.
        waitFor(() -> names(list, R.id.list_document_browser_item_title).contains("report.pdf"));
        click(list, row(list, R.id.list_document_browser_item_title, "report.pdf"));
        // One-element array so the lambda can pass the found intent out, since a local captured by
        // a lambda must be effectively final.
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = viewerStarted(documents)) != null, "a viewer");
        // The viewer's file must hold every byte of report, which proves the 4-byte cached copy
        // was not handed over as it was.
        assertArrayEquals(report, Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath()));

        // Deleted on the server after it was listed, so its fetch fails.
        FileMetaData gone = new FileMetaData();
        gone.mPath = DRIVE + "gone.pdf";
        // The delete goes straight to the server API, so the screen's list still shows gone.pdf
        // and its row can be clicked.
        StubServerRule.api().delete(gone);
        click(list, row(list, R.id.list_document_browser_item_title, "gone.pdf"));
        // The fetch's ProgressDialog having shown and then closed marks the end of the failed
        // download; the instanceof check skips any other latest dialog.
        waitFor(() -> {
            Dialog progress = ShadowDialog.getLatestDialog();
            return progress instanceof ProgressDialog && !progress.isShowing();
        }, "the download dialog closes");
        // The earlier viewerStarted call drained the queue, so any ACTION_VIEW found now would
        // have come from the gone.pdf click.
        assertNull(viewerStarted(documents));
    }

    /** The viewer the screen started since the last call, or null; other started screens are dropped. */
    private static Intent viewerStarted(Activity from) {
        Intent started;
        // getNextStartedActivity removes each intent it returns, so non-view intents skipped here
        // are lost, and the next call starts after the returned viewer.
        while ((started = shadowOf(from).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }
}
