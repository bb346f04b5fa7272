// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (firebase-perf): the SDK's
// network-timing wrappers, which its build plugin inserts around URL connections. The connection and
// stream are returned as they are; nothing is measured.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
