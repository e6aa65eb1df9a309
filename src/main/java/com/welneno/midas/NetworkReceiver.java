/*
 * Passes each broadcast it receives to a single static listener as a connected-or-not flag, read
 * from the active network of the application's ConnectivityManager.
 */
package com.welneno.midas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

    public static NetworkReceiverListener networkReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, the broadcast is dropped.
        if (networkReceiverListener != null) {
            networkReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    public static boolean isConnected() {
        // Goes through MidasApp's static instance, so it needs MidasApp.onCreate to have run
        // first.
        ConnectivityManager cm = (ConnectivityManager) MidasApp.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface NetworkReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
