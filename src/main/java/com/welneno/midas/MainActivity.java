/*
 * Hosts a WebView whose start URL, along with the latest app version, comes from the first mirror
 * host in a fixed list that answers. onCreate registers a connectivity receiver and a download
 * receiver, then an AsyncTask starts checkDomains, which requests list.json from each mirror in
 * turn through Volley until one replies with usable JSON. That mirror becomes mActiveDomain; the
 * WebView is configured and loaded, and the reported version is compared with the installed one to
 * offer an update. Accepting queues the APK with DownloadManager and hands the id to the receiver.
 * If every mirror fails, or there is no connection, the flipper shows the retry view.
 */
package com.welneno.midas;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NetworkReceiver.NetworkReceiverListener{

    private WebView mWebView;
    private String mWebUrl = "";
    private final String[] DOMAINS = {"mirror1.example", "mirror2.example", "mirror3.example", "mirror4.example"};
    private final String TEST_ACTIVE_DOMAIN = "test.example";
    /**
     * android_version from the last usable list.json; also used in the update dialog title and in
     * the APK file name.
     */
    private String mServerVersion;
    private String mActiveDomain = "";
    /**
     * One past the index last tried; the callbacks pass it back to checkDomains to move on to the
     * next mirror.
     */
    private int mNextDomainIndex = 0;
    private boolean mIsConnected;
    private NetworkReceiver mReceiver;
    private ProgressDialog progressDialog;

    private DownloadManager downloadManager;
    public static final boolean VERBOSE = BuildConfig.DEBUG;
    public static final String LOG_TAG = "Log";

    /**
     * Id of the last queued APK download, also given to downloadApplicationReceiver.
     */
    private long mEnqueue;
    private DownloadApplicationReceiver downloadApplicationReceiver;
    public static final String SERVER_TAG = "ServerTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The receivers are created first, so the download receiver exists before any update
        // dialog can queue a download.
        initialiseReceivers();
        // The dialog must exist before CheckDomains calls showLoading, which does nothing while
        // progressDialog is null.
        initializeLoading();

        if (NetworkReceiver.isConnected()) {
            new CheckDomains().execute();
        } else {
            Button b = findViewById(R.id.retry_button);
            b.setOnClickListener(onRetryListener);

            ViewFlipper vf = findViewById(R.id.flipper);
            // Child 1 of the flipper is the retry view, and child 0 holds the WebView.
            vf.setDisplayedChild(1);
        }
    }


    /*-----Initialise receivers for the network connectivity change and the download of an application-----*/
    private void initialiseReceivers() {
        mReceiver = new NetworkReceiver();
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        MidasApp.getInstance().setNetworkReceiverListener(this);

        downloadApplicationReceiver = new DownloadApplicationReceiver();
        registerReceiver(downloadApplicationReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    /**
     * Restarts the activity with its original intent, so onCreate runs again and starts a fresh
     * pass over the mirrors.
     */
    private View.OnClickListener onRetryListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = getIntent();
            finish();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    };

    private class CheckDomains extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Only queues the request for the first mirror; results arrive through the Volley
            // callbacks, so the task returns at once and onPostExecute has nothing to do.
            checkDomains(0);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Trace: checkDomains(0) sets mNextDomainIndex to 1 and asks mirror1; on failure its callback
     * calls checkDomains(1), and so on. After the fourth failure, checkDomains(4) resets the index
     * to 0 and shows the retry view.
     */
    private void checkDomains(int nextIndex) {
        if (nextIndex >= DOMAINS.length) {
            mNextDomainIndex = 0;
            hideLoading();

            Button b = findViewById(R.id.retry_button);
            b.setOnClickListener(onRetryListener);
            ((ViewFlipper) findViewById(R.id.flipper)).setDisplayedChild(1);
        } else {
            mNextDomainIndex++;

            mActiveDomain = DOMAINS[nextIndex];

            String url = "https://upd." + mActiveDomain + "/list.json";

            getAppDomains(url, new AppDomainsCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        String serverVersion = response.getString("android_version");
                        // Only the first entry of domains is used, and it becomes the WebView's
                        // start page.
                        String webUrl = response.getJSONArray("domains").getString(0);

                        mWebUrl = webUrl;
                        mServerVersion = serverVersion;

                        WebClient webClient = new WebClient(MidasApp.getInstance().getApplicationContext());
                        // The client keeps links to this host and its subdomains inside the
                        // WebView and sends all other links out of the app.
                        webClient.setWebViewDomain(Uri.parse(mWebUrl).getHost());
                        MidasChromeClient midasChromeClient = new MidasChromeClient(MidasApp.getInstance()
                                .getApplicationContext());

                        final ViewFlipper vf = findViewById(R.id.flipper);


                        Button b = findViewById(R.id.retry_button);
                        b.setOnClickListener(onRetryListener);

                        mWebView = findViewById(R.id.webview);
                        mWebView.setWebViewClient(webClient);

                        mWebView.getSettings().setJavaScriptEnabled(true);
                        mWebView.setBackgroundColor(Color.parseColor("#34373A"));

                        // HTTP subresources on HTTPS pages are blocked.
                        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);


                        mWebView.setWebChromeClient(midasChromeClient);
                        mWebView.setHorizontalScrollBarEnabled(false);
                        mWebView.setOnKeyListener(onMyKeyboardListener);

                        setCookieManager(mWebView, true);

                        hideLoading();

                        // Connectivity is checked again at this point; when offline, the retry
                        // view is shown and the version check is skipped.
                        if (NetworkReceiver.isConnected()) {
                            mWebView.loadUrl(mWebUrl);
                            vf.setDisplayedChild(0);

                            // Runs only after the list reply has set mServerVersion, which
                            // checkServerVersion reads.
                            checkServerVersion();
                        } else {
                            vf.setDisplayedChild(1);
                        }

                    } catch (JSONException e) {
                        // A list without the version or a domain: try the next domain in the list
                        checkDomains(mNextDomainIndex);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // Try the next domain in the list
                    checkDomains(mNextDomainIndex);
                }

            });
        }
    }

    private  View.OnKeyListener onMyKeyboardListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(final View v, int keyCode, KeyEvent event) {
            // Only react to key-down events
            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                final WebView wv = (WebView) v;
                switch (keyCode) {
                    // Navigate back in the web view history when possible
                    case KeyEvent.KEYCODE_BACK:
                        if (wv.canGoBack()) {
                            wv.goBack();
                            return true;
                        }
                        break;
                }
            }
            // Other keys, and back with no history left, fall through to the activity's default
            // handling.
            return false;
        }
    };

    private void setCookieManager(WebView webView, boolean isAccept){
        // From API 21, third-party cookies are enabled per WebView; earlier releases only offer
        // the global setAcceptCookie switch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, isAccept);
        } else {
            CookieManager.getInstance().setAcceptCookie(isAccept);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Each field is set to null after unregistering, so each receiver is unregistered at most
        // once.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (downloadApplicationReceiver != null) {
            unregisterReceiver(downloadApplicationReceiver);
            downloadApplicationReceiver = null;
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Records the latest state reported to the listener registered in initialiseReceivers.
        mIsConnected = isConnected;
    }


    public String getApplicationVersion() {
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays empty if the package lookup fails, and that empty string is then compared in
        // checkServerVersion.
        String applicationVersion = "";
        try {
            applicationVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return applicationVersion;
    }

    private DialogInterface.OnClickListener DownloadApplicationListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            String apkFileName = "app-operator_br88-release-" + mServerVersion + ".apk";
            String downloadPath = "https://" + mActiveDomain + "/" + BuildConfig.NEW_DOWNLOAD_APP_PATH + "/" + apkFileName;

            downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadPath));
            // Saved under the app's external files Downloads directory with the same file name.
            request.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, apkFileName);
            request.setTitle("Midas");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);

            mEnqueue = downloadManager.enqueue(request);

            // Lets the registered receiver react only to this download's completion.
            downloadApplicationReceiver.setDownloadId(mEnqueue);

        }
    };

     private void checkServerVersion() {
        String appVersion = getApplicationVersion();
         AppVersion serverAppVersion = new AppVersion(mServerVersion.trim());
         AppVersion applicationAppVersion = new AppVersion(appVersion.trim());
         int result = serverAppVersion.compareTo(applicationAppVersion);

         // The dialog appears only when compareTo returns exactly 1; any other result shows no
         // prompt.
         if(result == 1) {
            new AlertDialog.Builder(this)
                    .setTitle("Application Update " + mServerVersion)
                    .setMessage("New application version is available for download.")
                    .setPositiveButton("Update Now", DownloadApplicationListener)
                    .setNegativeButton("Cancel", CancelDownloadApplicationListener)
                    .show();
        }
    }

    private DialogInterface.OnClickListener CancelDownloadApplicationListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };


    public interface AppDomainsCallback {
        public void onSuccess(JSONObject response);
        public void onError(VolleyError volleyError);
    }

    public void getAppDomains(String url, final AppDomainsCallback cb) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                cb.onSuccess(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cb.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Every list request identifies itself with the mobile user agent from
                // BuildConfig.
                headers.put("User-Agent", BuildConfig.MOBILE_USER_AGENT);
                return headers;
            }
        };

        // The tag lets queued list requests be cancelled together through Volley's cancelAll.
        jsonObjectRequest.setTag(SERVER_TAG);


        // A 2500 ms timeout with zero retries gives each mirror a single attempt, so an
        // unresponsive mirror costs about 2.5 s before the next one is tried.
        int socketTimeout = 2500;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);

        MidasApp.getInstance().addRequestQueue(jsonObjectRequest);
    }

    private void initializeLoading(){
        progressDialog = new ProgressDialog(this);
        // Cancelable, so the user can dismiss the spinner while mirrors are still being tried.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    private void showLoading(){
        // The isShowing checks turn a second show or dismiss into a no-op.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideLoading(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
