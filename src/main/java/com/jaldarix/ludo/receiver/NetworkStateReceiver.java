/*
 * Tracks connectivity from broadcasts and tells registered NetworkListener objects whether the
 * device is online. The Boolean connected field stays null until a broadcast settles a state, and
 * listeners are only called once that state is known.
 */
package com.jaldarix.ludo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateReceiver extends BroadcastReceiver {
    protected Set<NetworkListener> listeners;
    protected Boolean connected;

    public NetworkStateReceiver() {
        listeners = new HashSet<NetworkListener>();
        connected = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent==null || intent.getExtras()==null)
            return;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();

        // An active connected network sets true; otherwise connected becomes false only when the
        // no-connectivity extra is true, and keeps its previous value in any other case.
        if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
            connected = true;
        } else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            connected = false;
        }

        // Listeners hear the current state on every broadcast, even when it did not change.
        notifyListeners();
    }

    private void notifyListeners(){
        for(NetworkListener listener : listeners)
            notifyListener(listener);
    }

    private void notifyListener(NetworkListener listener){
        if(connected == null || listener == null)
            return;

        if(connected)
            listener.onConnected();
        else
            listener.onDisconnected();
    }

    public void addListener(NetworkListener l){
        listeners.add(l);
        // A new listener hears the known state at once; re-adding one stores nothing new but
        // notifies it again.
        notifyListener(l);
    }

    public static interface NetworkListener{
        void onConnected();
        void onDisconnected();
    }
}
