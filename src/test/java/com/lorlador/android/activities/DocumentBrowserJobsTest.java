package com.lorlador.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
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

        Activity home = AppRunner.next(AppRunner.launch(), 20000);
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        Activity documents = AppRunner.next(home, 20000);
        assertEquals(DocumentBrowserActivity.class, documents.getClass());

        ListView list = documents.findViewById(R.id.document_browser_list);
        List<String> expected = Arrays.asList("notes.txt", "report.pdf");
        long end = System.currentTimeMillis() + 20000;
        while (!names(list).equals(expected) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, names(list));
    }

    private static List<String> names(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(String.valueOf(((TextView) list.getChildAt(i)
                    .findViewById(R.id.list_document_browser_item_title)).getText()));
        }
        return names;
    }
}
