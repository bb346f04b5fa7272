/*
 * Process-wide holder for the server port, defaulting to 6528; setPort overrides it and resetPort
 * restores that default.
 */
package cn.bralaro.core.server.utils;

public class ServerPortHolder {
    private static int port = 6528;

    public static int getPort() {
        return port;
    }

    public static void setPort(int newPort) {
        port = newPort;
    }

    public static void resetPort() {
        port = 6528;
    }
}
