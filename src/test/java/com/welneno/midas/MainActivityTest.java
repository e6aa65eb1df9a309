/*
 * Runs MainActivity under Robolectric against a local HTTPS update server started once for the
 * class. Each test writes the list.json that every mirror host returns, starts the activity, and
 * idles the main looper until the site loads or the retry screen shows. It then checks the screen,
 * the dialogs, the downloads and the intents. The server and its folder are static and shared by
 * all tests, so each test rewrites all four mirror lists before it starts. updateNow builds on
 * mirrors and startOnline, and downloadComplete takes the id that updateNow returns.
 */
package com.welneno.midas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every list.json in these tests names this site; the load and same-site link checks compare
     * against it.
     */
    private static final String SITE = "https://www.site.example/home";
    private static Path sites;
    private static HttpsServer server;

    @BeforeClass
    public static void startUpdateServer() throws Exception {
        // UpdateServer serves each subfolder of this temp folder under the host name matching the
        // subfolder's name.
        sites = Files.createTempDirectory("mirrors");
        server = UpdateServer.start(sites);
    }

    @AfterClass
    public static void stopUpdateServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    // The list.json that mirror i + 1 answers; null or a missing one leaves it without (404)
    private static void mirrors(String... lists) throws IOException {
        // Always covers all four mirrors and deletes each file before writing, so lists left by an
        // earlier test can't leak in; mirrors() with no arguments leaves every mirror at 404.
        for (int i = 0; i < 4; i++) {
            // For i = 1 this is upd.mirror2.example/list.json, the host the request's Host header
            // names.
            Path list = sites.resolve("upd.mirror" + (i + 1) + ".example/list.json");
            Files.createDirectories(list.getParent());
            Files.deleteIfExists(list);
            if (i < lists.length && lists[i] != null) {
                Files.write(list, lists[i].getBytes());
            }
        }
    }

    private static String list(String version, String site) {
        return "{\"android_version\": \"" + version + "\", \"domains\": [\"" + site + "\"]}";
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as handlers for responses and broadcasts,
        // so their effects are visible before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Starts the app as the host does and waits for the mirror check to load the site or show the retry screen
    static MainActivity startOnline() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the mirror check has
        // already begun when it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        // A response can arrive after setup() returns, so this polls every 20 ms until the web
        // view has loaded a URL or the flipper has left child 0, giving up after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(webView).getLastLoadedUrl() == null
                && flipper.getDisplayedChild() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        // Also returns on timeout; the caller's asserts then fail on whatever state was reached.
        return activity;
    }

    // Answers the update offer with Update Now and returns the id of the download that MainActivity enqueued
    private static long updateNow() throws Exception {
        // Only mirror 2 answers, with version 1.0.14, which the offer test shows is offered as an
        // update.
        mirrors(null, list("1.0.14", SITE));
        MainActivity activity = startOnline();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The click must have queued exactly one download.
        assertEquals(1, shadowOf(downloadManager()).getRequestCount());
        // Reads MainActivity's private mEnqueue by reflection, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(activity, "mEnqueue");
    }

    private static void downloadComplete(long id) {
        // Sends a download-complete broadcast carrying the id in EXTRA_DOWNLOAD_ID, then idles so
        // the receiver has run before the test checks.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private static DownloadManager downloadManager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void startOnlineLoadsTheSiteOfTheFirstMirrorThatAnswers() throws Exception {
        // Mirror 1 answers 404 and mirror 3 names another site, so loading SITE shows that the
        // first mirror to answer wins and a later one doesn't replace it.
        mirrors(null, list("1.0.13", SITE), list("1.0.13", "https://www.other.example/"));
        MainActivity activity = startOnline();

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof WebClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MidasChromeClient);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // With version 1.0.13 no update offer appears; any dialog shown must be a ProgressDialog
        // that is already closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof ProgressDialog);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void whenNoMirrorAnswersTheRetryScreenShows() throws Exception {
        // Every mirror answers 404.
        mirrors();
        MainActivity activity = startOnline();

        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        // By the time the retry screen shows, the latest dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.retry_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startOfflineShowsTheRetryScreenWhichRestartsTheActivity() {
        // With no active network the retry screen shows right after setup(), so the polling in
        // startOnline isn't needed.
        shadowOf(connectivityManager()).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        activity.findViewById(R.id.retry_button).performClick();
        assertTrue(activity.isFinishing());
        // Retry must also start a new MainActivity, not only finish this one.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionIsOfferedAndCancelClosesTheOffer() throws Exception {
        mirrors(null, list("1.0.14", SITE));
        startOnline();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // The version from list.json appears in the offer's title.
        assertEquals("Application Update 1.0.14",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateNowDownloadsTheApkFromTheMirrorThatAnswered() throws Exception {
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(updateNow());

        // The APK URL uses the answering mirror's host without its upd. prefix
        // (upd.mirror2.example gives mirror2.example) and puts the offered version in the file
        // name.
        assertEquals("https://mirror2.example/apps/android/app-operator_br88-release-1.0.14.apk",
                shadowOf(request).getUri().toString());
        // The destination is a file of the same name in the app's external Downloads folder.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "app-operator_br88-release-1.0.14.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
    }

    @Test
    public void aCompletedDownloadStartsTheInstallOnlyForItsIdOnSuccess() throws Exception {
        // Two cases must start nothing: a success for another id (id + 1) and a failure for the
        // matching id. Only a success for the matching id starts the install.
        long id = updateNow();
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadComplete(id + 1);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        downloadComplete(id);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadComplete(id);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI from the app's FileProvider under its download
        // path, not as a file URI.
        assertEquals("content://com.welneno.midas.br88.fileprovider/download/app-operator_br88-release-1.0.14.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void linksStayOnTheSiteOrOpenOutside() throws Exception {
        mirrors(list("1.0.13", SITE));
        WebView webView = startOnline().findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false means the WebView itself loads links on the same site.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.site.example/games"));
        // A link to another host returns true, so the WebView skips it, and it is opened by an
        // ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());
        // A host that merely begins with the site's host still counts as outside, so the check is
        // not a prefix match on the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.site.example.elsewhere.example/"));
        assertEquals("https://www.site.example.elsewhere.example/",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // From here startActivity fails when no activity resolves the intent, as on a device that
        // has no handler for it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Links with no handler are still consumed, and the user gets a toast instead of an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "itms-services://?action=download-manifest"));
        assertEquals("This action is not compatible with your device", ShadowToast.getTextOfLatestToast());
        // Neither unhandled link started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesBackInTheWebViewHistory() throws Exception {
        mirrors(list("1.0.13", SITE));
        WebView webView = startOnline().findViewById(R.id.webview);
        // Chromium hands a WebView's key events to this listener; Robolectric's WebView does not, so the test calls it
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // Only a key-down event for the back key is sent.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With empty history the listener returns false, so the back key goes to the activity.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        shadowOf(webView).pushEntryToHistory(SITE);
        shadowOf(webView).pushEntryToHistory("https://www.site.example/games");
        // With two history entries the listener consumes the key and calls goBack exactly once.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void connectivityChangesReachMainActivity() throws Exception {
        // Keeps the default connected network so the test can restore it later.
        NetworkInfo online = connectivityManager().getActiveNetworkInfo();
        shadowOf(connectivityManager()).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(connectivityManager()).setActiveNetworkInfo(online);
        // The broadcast must reach the activity and set its private mIsConnected to the state of
        // the network at that moment.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue((boolean) ReflectionHelpers.getField(activity, "mIsConnected"));
        // Going offline again checks that the flag changes in both directions.
        shadowOf(connectivityManager()).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse((boolean) ReflectionHelpers.getField(activity, "mIsConnected"));
    }

    private static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
