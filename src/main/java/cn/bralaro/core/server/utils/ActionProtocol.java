/*
 * Carries share-flow events between components as in-app broadcasts. The static send methods put
 * an event name in an extra under one fixed action, and a registered instance decodes that name
 * and calls its listener. Events arrive only between register and unregister. Senders and receiver
 * agree only through these string names, so each name a sender uses needs a matching case in
 * dispatch.
 */
package cn.bralaro.core.server.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The share flow's events (permissions, dialog answers, access point) as local broadcasts,
 * handed to the registered ActionListener.
 */
public class ActionProtocol {
    private static final String ACTION = "cn.bralaro.core.ACTION";
    private static final String EXTRA = "event";
    /**
     * Read on the main thread, where LocalBroadcastManager delivers broadcasts.
     */
    private ActionListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While no listener is set, events are dropped, not queued.
            if (listener != null) {
                dispatch(intent.getStringExtra(EXTRA));
            }
        }
    };

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        // The manager is process-wide, so a broadcast sent with any context of this app reaches
        // this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void dispatch(String event) {
        switch (event) {
            // The apCreated event is delivered to the listener as qrCodeShowed.
            case "apCreated": listener.qrCodeShowed(); break;
            case "denyLocation": listener.denyLocationPermission(); break;
            case "denyLocationDontAsk": listener.denyLocationPermissionAndDontAsk(); break;
            case "denyStorage": listener.denyStoragePermission(); break;
            case "denyStorageDontAsk": listener.denyStoragePermissionAndDontAsk(); break;
            case "grantLocation": listener.grantLocationPermission(); break;
            case "grantStorage": listener.grantStoragePermission(); break;
            case "dlg_1_yes": listener.dlg_1_yes(); break;
            case "dlg_1_no": listener.dlg_1_no(); break;
            case "dlg_2_yes": listener.dlg_2_yes(); break;
            case "dlg_2_no": listener.dlg_2_no(); break;
            case "dlg_3_yes": listener.dlg_3_yes(); break;
            case "dlg_3_no": listener.dlg_3_no(); break;
            case "dlg_4_yes": listener.dlg_4_yes(); break;
            case "dlg_4_no": listener.dlg_4_no(); break;
            // Unknown names are ignored.
            default: break;
        }
    }

    private static void send(Context context, String event) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION).putExtra(EXTRA, event));
    }

    public static void sendApCreatedAction(Context context) { send(context, "apCreated"); }
    public static void sendDenyLocationPermissionAction(Context context) { send(context, "denyLocation"); }
    public static void sendDenyLocationPermissionAndDontAskAction(Context context) { send(context, "denyLocationDontAsk"); }
    public static void sendDenyStoragePermissionAction(Context context) { send(context, "denyStorage"); }
    public static void sendDenyStoragePermissionAndDontAskAction(Context context) { send(context, "denyStorageDontAsk"); }
    public static void sendLocatioinPermissionGrantedAction(Context context) { send(context, "grantLocation"); }
    public static void sendStoragePermissionGrantedAction(Context context) { send(context, "grantStorage"); }

    public static void sendDialogAction(Context context, int dialog, boolean yes) {
        // Builds the names that dispatch matches: dialog 3 with yes gives dlg_3_yes. A number
        // outside 1 to 4 makes a name that dispatch ignores.
        send(context, "dlg_" + dialog + (yes ? "_yes" : "_no"));
    }
}
