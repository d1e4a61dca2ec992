package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.drawerTo;
import static com.lorlador.android.AppRunner.names;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The documents list from the app's start: the home screen's drawer opens it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentBrowserJobsTest {

    private static final String DRIVE = "/Lorlador Infinite Drive/";

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void listsOnlyTheDocuments() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        StubServerRule.api().createFolder("Work", DRIVE, "/Lorlador Infinite Drive");
        mServer.upload(DRIVE, "report.pdf", "%PDF".getBytes("UTF-8"));
        mServer.upload(DRIVE + "Work/", "notes.txt", "notes".getBytes("UTF-8"));
        mServer.upload(DRIVE, "cat.png", new byte[] {1, 2, 3});

        Activity documents = drawerTo(AppRunner.launchHome(), 5);
        assertEquals(DocumentBrowserActivity.class, documents.getClass());

        ListView list = documents.findViewById(R.id.document_browser_list);
        List<String> expected = Arrays.asList("notes.txt", "report.pdf");
        waitFor(() -> names(list, R.id.list_document_browser_item_title).equals(expected));
    }
}
