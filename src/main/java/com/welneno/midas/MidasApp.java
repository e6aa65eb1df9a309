/*
 * Keeps the running Application in a static field for code that has no Context, and builds one
 * shared Volley request queue on first use from the application context.
 */
package com.welneno.midas;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MidasApp extends Application {

    private static MidasApp mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this has run.
        mInstance = this;
    }

    public static MidasApp getInstance() {
        return mInstance;
    }

    public void setNetworkReceiverListener(NetworkReceiver.NetworkReceiverListener listener) {
        // This is a static field, so there is one listener for the whole process and each call
        // replaces the previous one.
        NetworkReceiver.networkReceiverListener = listener;
    }

    /**
     * Synchronized so that two threads adding their first requests at once can't create two
     * queues.
     */
    public synchronized <T> void addRequestQueue(Request<T> request) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(request);
    }
}
