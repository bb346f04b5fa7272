package com.telsalix;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Local shop server for tests: answers the SDK's gzip JSON POST with a fixed reply, on the address
 * of the app's shop_server_url setting, and records the request bodies it got.
 */
public class ShopServer {
    /**
     * Two consumable items; their images point at port 1 on localhost, so loading those images
     * fails unless itemsWithImages rewrites the URLs.
     */
    public static final String ITEMS = "{\"errorCode\":0,\"extra_params\":{\"isLimited\":1,\"hours\":12,\"level\":\"5\","
            + "\"header_link\":\"http://127.0.0.1:1/header.png\",\"shopDetail\":["
            + "{\"skuId\":\"coins_100\",\"cardId\":1,\"itemType\":\"coins\",\"consumable\":true,\"imageUrl\":\"http://127.0.0.1:1/c.png\",\"itemPrice\":\"$0.99\",\"quantity\":100},"
            + "{\"skuId\":\"gems_10\",\"cardId\":2,\"itemType\":\"gems\",\"consumable\":true,\"imageUrl\":\"http://127.0.0.1:1/g.png\",\"itemPrice\":\"$1.99\",\"quantity\":10}]}}";

    /** ITEMS with its images served by this server (at the port of settingUrl). */
    public static String itemsWithImages(String settingUrl) throws Exception {
        return ITEMS.replace("http://127.0.0.1:1/", "http://127.0.0.1:" + new URL(settingUrl).getPort() + "/img/");
    }

    /**
     * Copy-on-write because handlers add on the server's thread while the test thread reads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ShopServer(String settingUrl, final String reply) throws Exception {
        URL url = new URL(settingUrl);
        // A URL without a port gives -1 here, and InetSocketAddress rejects it; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            requests.add(body.toString("UTF-8"));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("Cache-Control", "no-cache");
            // The exact length is sent, so the client reads a fixed-size body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        // images named in the items (http://127.0.0.1:PORT/img/...): the app's launcher icon
        server.createContext("/img/", exchange -> {
            // Relative path, resolved against the working directory, so tests must run from the
            // module folder.
            byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(png);
            }
        });
        server.start();
    }

    public void stop() {
        // Stops at once without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Drops the SDK's process-wide database and request queue, which hold the previous test's app. */
    public static void resetSdk() throws Exception {
        // Each pair is a class name and a static field set to null; a renamed field makes this
        // throw NoSuchFieldException.
        for (String[] f : new String[][]{{"com.telsalix.data.local.ShopDbHelper", "instance"},
                {"com.telsalix.data.local.ShopDbHelper", "configId"}, {"com.telsalix.network.RequestManager", "instance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
