/*
 * Describes files offered to peers and serialises the offer list as a JSON array. buildShareJson
 * first adds an entry for the app's own APK, when NeedSharedFiles enables it and the caller does
 * not skip it. It then adds one entry per existing file queued in NeedSharedFiles, and passes each
 * entry's path to FileRegistry.register. Every entry pairs the file's name, size and modification
 * time with the device's brand, model, IMEI and IP address, and toJson maps these to snake_case
 * keys.
 */
package cn.bralaro.core.server.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.bralaro.core.ap.utils.ApIpResolver;
import cn.bralaro.core.server.DeviceIdentity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SharedFileInfo {
    /**
     * Random UUID with hyphens removed (32 hex characters), generated anew on every build, so the
     * same file gets a different id each time the list is rebuilt.
     */
    private String taskId;

    /** 文件类型 */
    private String category = "";
    private String imei;
    private String brand;
    private String model;

    /** 文件路径 */
    private String filePath = "";

    /** 文件名 */
    private String resName = "";

    /** 文件大小 */
    private long fileSize = 0;

    /** 创建时间 */
    private long createTime = 0;

    private String ipAddr;
    /**
     * Filled with Build.MODEL, the same value as model.
     */
    private String spiritName;
    /**
     * Set only for the app's own APK entry; ordinary files leave this null and versionCode at 0.
     */
    private String packageName;
    private int versionCode;

    /**
     * 构建分享文件列表的JSON字符串
     * @param skipMyApk 是否跳过自己的APK
     */
    public static String buildShareJson(Context context, boolean skipMyApk) {
        JSONArray array = new JSONArray();

        // 自己的 APK 单独处理
        if (NeedSharedFiles.isShareMyApk() && !skipMyApk) {
            SharedFileInfo appInfo = createAppInfo(context);
            if (appInfo != null) {
                array.put(appInfo.toJson());
                FileRegistry.register(appInfo.filePath);
            }
        }

        // 收集需要分享的文件（从 NeedSharedFiles）
        List<SharedFileInfo> files = collectSharedFiles(context);
        // collectSharedFiles returns null when nothing is queued, so a null list and an empty list
        // both add no file entries.
        if (files != null && !files.isEmpty()) {
            for (SharedFileInfo info : files) {
                array.put(info.toJson());
                FileRegistry.register(info.filePath);
            }
        }

        return array.toString();
    }

    /**
     * Builds the entry for the installed APK from its source directory; any failure, such as the
     * package lookup throwing, returns null and the APK is left out.
     */
    private static SharedFileInfo createAppInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;

            SharedFileInfo info = new SharedFileInfo();
            info.taskId = UUID.randomUUID().toString().replace("-", "");
            // The display label plus ".apk" becomes the offered file name, so a label "Share"
            // gives "Share.apk".
            info.resName = appInfo.loadLabel(pm).toString() + ".apk";
            info.category = "app";
            info.imei = DeviceIdentity.getImei(context);
            info.brand = Build.BRAND;
            info.model = Build.MODEL;
            info.filePath = appInfo.sourceDir;
            File apk = new File(info.filePath);
            info.fileSize = apk.length();
            info.createTime = apk.lastModified();
            info.ipAddr = ApIpResolver.getIpAddress(context);
            info.spiritName = Build.MODEL;
            info.packageName = pkgInfo.packageName;
            info.versionCode = pkgInfo.versionCode;
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 收集需要分享的文件（从 NeedSharedFiles）
     */
    private static List<SharedFileInfo> collectSharedFiles(Context context) {
        List<NeedSharedFiles.FileItem> needShared = NeedSharedFiles.getNeedShared();
        // Returning null rather than an empty list signals that nothing is queued.
        if (needShared == null || needShared.isEmpty()) {
            return null;
        }

        List<SharedFileInfo> list = new ArrayList<>();
        // A single try wraps the whole loop, so an exception stops collection but keeps the
        // entries built so far.
        try {
            for (NeedSharedFiles.FileItem item : needShared) {
                String path = item.getPath();
                // Items with an empty path, or whose file no longer exists, are skipped silently.
                if (TextUtils.isEmpty(path)) continue;

                File file = new File(path);
                if (!file.exists()) continue;

                SharedFileInfo info = new SharedFileInfo();
                info.taskId = UUID.randomUUID().toString().replace("-", "");
                info.resName = file.getName();
                info.category = item.getCate();
                info.imei = DeviceIdentity.getImei(context);
                info.brand = Build.BRAND;
                info.model = Build.MODEL;
                info.filePath = file.getAbsolutePath();
                info.fileSize = file.length();
                info.createTime = file.lastModified();
                info.ipAddr = ApIpResolver.getIpAddress(context);
                info.spiritName = Build.MODEL;
                list.add(info);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * For ordinary files the package_name key is absent, because org.json drops a key put with a
     * null value, and version is 0.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("taskid", taskId);
            json.put("res_name", resName);
            json.put("category", category);
            json.put("imei", imei);
            json.put("brand", brand);
            json.put("model", model);
            json.put("file_path", filePath);
            json.put("file_size", fileSize);
            json.put("create_time", createTime);
            json.put("ip_addr", ipAddr);
            json.put("spirit_name", spiritName);
            json.put("package_name", packageName);
            json.put("version", versionCode);
        } catch (Exception ignored) {
        }
        return json;
    }
}
