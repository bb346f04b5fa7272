/*
 * Binder handed to clients that bind to HttpServerService, giving them direct access to the
 * service instance it was created with.
 */
package cn.bralaro.core.server.service;

import android.os.Binder;
import android.os.Handler;

public class HttpServerBinder extends Binder {
    final HttpServerService service;

    public HttpServerBinder(HttpServerService httpServerService) {
        this.service = httpServerService;
    }

    public HttpServerService getService(Handler handler) {
        return this.service;
    }
}
