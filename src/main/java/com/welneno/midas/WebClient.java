/*
 * Keeps WebView navigation on one host. Links to the host given to setWebViewDomain, or to its
 * subdomains, load in place. Any other link is handed to the system as an ACTION_VIEW intent, or
 * answered with a toast when it is an itms-services link or no app can open it. Both
 * shouldOverrideUrlLoading variants share uriHandler, the newer error callback is funnelled into
 * the older one, and an extra entry is put into each intercepted request's header map before
 * default loading continues.
 */
package com.welneno.midas;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebClient extends WebViewClient {

    /**
     * Host only, without scheme or path, as taken from the start URL.
     */
    private String mWebViewDomain;
    private Context mContext;

    public WebClient(Context context) {
        mContext = context;
    }

    public void setWebViewDomain(String webViewDomain) {
        this.mWebViewDomain = webViewDomain;
    }

    public String getWebViewDomain() {
        return this.mWebViewDomain;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return uriHandler(url);
    }

    //api version >= 24
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return uriHandler(url);
    }

    // URLs outside the web view's domain are opened externally
    private boolean uriHandler(String url) {
        Uri webUrl = Uri.parse(url);
        String host = webUrl.getHost();

        // Example with domain a.example: a.example and m.a.example load in the WebView, while
        // b.example, xa.example and a hostless link such as mailto: go outside; the dot in the
        // suffix test keeps xa.example from matching.
        if (host == null || !(host.equals(getWebViewDomain()) || host.endsWith("." + getWebViewDomain()))) {
            if (url.contains("itms-services")) {
                Toast.makeText(mContext, "This action is not compatible with your device", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, webUrl);
                // mContext can be a non-activity context, and starting an activity from one needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // Lets a browser reuse one window for links coming from this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, "This action is not compatible with your device", Toast.LENGTH_SHORT).show();
                }
            }
            // true tells the WebView the URL was handled here and must not be loaded in it.
            return true;
        }

        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
    * Forwards errors reported on API 23 and above to the legacy callback
    */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        // getDescription returns a CharSequence, hence the toString call.
        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Adds the header entry, then returns the default result, so the WebView still loads the
        // resource itself.
        request.getRequestHeaders().put("X-Client-Wrapper", "1");
        return super.shouldInterceptRequest(view, request);
    }


}
