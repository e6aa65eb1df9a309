/*
 * A WebChromeClient with default behaviour that keeps the Context it was given.
 */
package com.welneno.midas;

import android.content.Context;
import android.webkit.WebChromeClient;

public class MidasChromeClient extends WebChromeClient {

    private Context mContext;

    public MidasChromeClient(Context context) {
        mContext = context;
    }
}
