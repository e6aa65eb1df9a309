package com.welneno.midas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

/**
 * The README's start, not a test (the default test run leaves it out; -Dtest=StartApp names it): serves
 * stubs/sample with the update servers' stand-in, starts the app under Robolectric as the host does, waits
 * for the mirror check and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpsServer server = UpdateServer.start(Paths.get("stubs/sample").toAbsolutePath());
        MainActivity activity = MainActivityTest.startOnline();
        server.stop(0);

        System.out.println("flipper shows child " + ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        System.out.println("web view loaded " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (dialog.isShowing()) {
                System.out.println("open dialog: " + (title == null ? dialog.getClass().getSimpleName() : title.getText()));
            }
        }
    }
}
