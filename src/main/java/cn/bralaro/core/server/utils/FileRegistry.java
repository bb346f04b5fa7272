package cn.bralaro.core.server.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths the file server may send, in the order they were listed.
 */
public class FileRegistry {
    private static final List<String> paths = new ArrayList<>();

    public static synchronized void register(String path) {
        if (path != null && !paths.contains(path)) {
            paths.add(path);
        }
    }

    public static synchronized List<String> getPaths() {
        return new ArrayList<>(paths);
    }

    public static synchronized void clear() {
        paths.clear();
    }
}
