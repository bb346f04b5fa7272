package cn.bralaro.core.server.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a share session sends: this app's APK and any queued files.
 */
public class NeedSharedFiles {
    public static boolean needOpenBralaro;
    private static final List<FileItem> needShared = new ArrayList<>();
    private static boolean shareMyApk;
    private static boolean forceShareApk;

    public static List<FileItem> getNeedShared() {
        return needShared;
    }

    /** Starts a new session: nothing queued from an earlier one is sent. */
    public static void confirmStart() {
        needShared.clear();
    }

    public static void setForceShareApk(boolean force) {
        forceShareApk = force;
    }

    public static void setShareMyApk(boolean share) {
        shareMyApk = share;
    }

    public static boolean isShareMyApk() {
        return shareMyApk || forceShareApk;
    }

    public static class FileItem {
        private final String path;
        private final String cate;

        public FileItem(String path, String cate) {
            this.path = path;
            this.cate = cate;
        }

        public String getPath() {
            return path;
        }

        public String getCate() {
            return cate;
        }
    }
}
