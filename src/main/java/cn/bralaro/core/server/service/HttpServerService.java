/*
 * Runs at most one NanoHTTPD server per process, held in a static field; start and stop are
 * synchronized, so concurrent calls can't create two servers. Each request empties the file
 * registry and rebuilds it through SharedFileInfo. It then answers with the first registered path
 * that fits the request, sent as a download attachment.
 */
package cn.bralaro.core.server.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import cn.bralaro.core.server.utils.FileRegistry;
import cn.bralaro.core.server.utils.PathEncoder;
import cn.bralaro.core.server.utils.ServerPortHolder;
import cn.bralaro.core.server.utils.SharedFileInfo;
import fi.iki.elonen.NanoHTTPD;

/**
 * The HTTP file server of the share point. "/" sends the first shared file (this app's APK);
 * any other path sends the registered file at that (encoded) path.
 */
public class HttpServerService extends Service {
    private static FileServer server;

    /**
     * Returns true when a server is already running, without checking its port. Returns false when
     * the port can't be bound, and CoreApManager turns that into a retry on the next port.
     */
    public static synchronized boolean start(Context context) {
        if (server != null) {
            return true;
        }
        FileServer fileServer = new FileServer(context.getApplicationContext(), ServerPortHolder.getPort());
        try {
            // The true argument makes the listener a daemon thread, so it doesn't keep the process
            // alive.
            fileServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            return false;
        }
        // The field is set only after start succeeds, so a failed bind leaves it null and the next
        // start tries again.
        server = fileServer;
        return true;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new HttpServerBinder(this);
    }

    private static class FileServer extends NanoHTTPD {
        private static final Object REGISTRY_LOCK = new Object();
        private final Context context;

        FileServer(Context context, int port) {
            super(port);
            this.context = context;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // One static lock serialises the clear-and-rebuild across request threads, so no
            // request reads a half-built registry.
            synchronized (REGISTRY_LOCK) {
                FileRegistry.clear();
                SharedFileInfo.buildShareJson(context, false);
                for (String path : FileRegistry.getPaths()) {
                    // For the root path, the first path in registration order matches at once. Any
                    // other URI must equal PathEncoder's encoding of a registered path exactly.
                    if (session.getUri().equals("/") || session.getUri().equals(PathEncoder.encodePath(path))) {
                        File file = new File(path);
                        try {
                            Response response = newFixedLengthResponse(Response.Status.OK,
                                    "application/octet-stream", new FileInputStream(file), file.length());
                            response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                            return response;
                        } catch (IOException e) {
                            // A file that can't be opened throws FileNotFoundException, an
                            // IOException, which gives a 500 response carrying its message.
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
                        }
                    }
                }
            }
            // Also reached for the root path when the registry comes back empty.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
        }
    }
}
