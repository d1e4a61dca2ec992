/*
 * A single manual test that starts the stub server, points the app's preferences at it, launches
 * the app, follows its first screen change, and prints each step and then the reached screen's
 * visible views.
 */
package com.lorlador.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlador.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, against the stub server started on a free port: launches
 * the manifest's launcher activity, follows it to the screen it opens, and prints that screen. Run with: mvn -q -B test -Dtest=LaunchApp
 * (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Rule
    public TemporaryFolder mData = new TemporaryFolder();

    @Test
    public void launch() throws Exception {
        // Port 0 lets the server choose a free port. Its data lives in a folder that the
        // TemporaryFolder rule deletes after the test.
        StubServer server = StubServer.start(0, mData.getRoot());
        try {
            // Set before launch, so the app starts with the stub server's URL.
            new ApplicationPreferences(RuntimeEnvironment.getApplication()).setServerUrl(server.getUrl());
            System.out.println("Stub server: " + server.getUrl());
            Activity splash = AppRunner.launch();
            System.out.println("Launched: " + splash.getClass().getName());
            Activity screen = AppRunner.next(splash, 30000);
            System.out.println("Screen reached: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Prints only views with a positive id whose top eight bits are 0x7f, along with the id's
        // resource entry name. Every line uses the same indent, so the output is a flat list in
        // tree order.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
