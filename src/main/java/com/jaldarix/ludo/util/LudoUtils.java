package com.jaldarix.ludo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.data.PlayerLevel;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.network.JsonCallback;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens, dialogs and services.
 */
public class LudoUtils {

    private static final Random random = new Random();

    /**
     * Entry fees of the bet rooms 1..9 used until the server sends its own list.
     */
    private static final long[] DEFAULT_ENTRY_FEES = {100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000};

    /**
     * Rewarded videos a user may watch per day.
     */
    private static final int DAILY_REWARD_ADS = 10;

    /**
     * Gems paid to ranks 1, 2 and 3 of each league tier (1 bronze .. 6 crystal).
     */
    private static final int[][] LEAGUE_RANK_GEMS = {{3, 2, 1}, {5, 3, 2}, {8, 5, 3}, {12, 8, 5}, {20, 12, 8}, {30, 20, 12}};

    private static final String[] QUICK_MESSAGE_IDS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
            "13", "14", "15", "16", "17", "18"};

    private static final String[] OBSCENE_WORDS = {"fuck", "shit", "bitch", "bastard", "asshole", "dick"};

    // ---------------------------------------------------------------------------------------
    // Bet rooms

    /**
     * The default bet rooms as JSON: a list of {id, e (entry fee), w (winning)}.
     */
    public static String getRewardTiers() {
        List<Player> rooms = new ArrayList<>();
        for (int i = 0; i < DEFAULT_ENTRY_FEES.length; i++) {
            Player room = new Player();
            room.setId(i + 1);
            room.setE(DEFAULT_ENTRY_FEES[i]);
            room.setW(DEFAULT_ENTRY_FEES[i] * 19 / 10);
            rooms.add(room);
        }
        return new Gson().toJson(rooms);
    }

    /**
     * The bet rooms of a lobby: 0 two players, 1 four players, 2 friends (private room), 3 team
     * up. With activeOnly only the rooms whose ids the lobby lists as active are returned. Null
     * when no rooms are stored.
     */
    public static List<Player> getScoreEntries(boolean activeOnly, int mode) {
        String json = AppPreferences.getInstance().getBetRooms();
        if (json == null) {
            return null;
        }
        List<Player> rooms;
        try {
            rooms = new Gson().fromJson(json, new TypeToken<List<Player>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (rooms == null || !activeOnly) {
            return rooms;
        }
        String active;
        switch (mode) {
            case 1:
                active = AppPreferences.getInstance().getFourPlayerActiveBetRoomsId();
                break;
            case 2:
                active = AppPreferences.getInstance().getFriendsActiveBetRoomsId();
                break;
            case 3:
                active = AppPreferences.getInstance().getTeamupActiveBetRoomsId();
                break;
            default:
                active = AppPreferences.getInstance().getActiveBetRoomsId();
                break;
        }
        List<String> ids = Arrays.asList(active.split(","));
        List<Player> result = new ArrayList<>();
        for (Player room : rooms) {
            if (ids.contains(String.valueOf(room.getId()))) {
                result.add(room);
            }
        }
        return result;
    }

    /**
     * Entry fee of bet room id, or -1 when there is no such room.
     */
    public static long getBetEntryFee(int id) {
        List<Player> rooms = getScoreEntries(false, 0);
        if (rooms != null) {
            for (Player room : rooms) {
                if (room.getId() == id) {
                    return room.getE();
                }
            }
        }
        return -1;
    }

    public static long getGoldRoomEntryFee() {
        return getBetEntryFee(AppPreferences.getInstance().getGoldRoomBetId());
    }

    // ---------------------------------------------------------------------------------------
    // Profile

    /**
     * A generated nickname for a user who has no name yet, e.g. "Player4821".
     */
    public static String getDefaultName() {
        return "Player" + (1000 + random.nextInt(9000));
    }

    /**
     * A random bundled avatar id, "1" to "12".
     */
    public static String getLocalAuthId() {
        return String.valueOf(1 + random.nextInt(12));
    }

    /**
     * Upper-case ISO country code of the SIM, else of the network, else of the default locale.
     */
    public static String getCountryCode(Context context) {
        String code = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getSimCountryIso();
                if (code == null || code.length() != 2) {
                    code = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (code == null || code.length() != 2) {
            code = Locale.getDefault().getCountry();
        }
        return code.toUpperCase(Locale.US);
    }

    public static boolean isCountryIndia(Context context) {
        return "IN".equals(getCountryCode(context));
    }

    /**
     * Drops the previous session's in-memory caches (friend ids, other players' stats); the
     * stored profile and stats of the user who just signed in stay.
     */
    public static void clearUserSession() {
        AuthManager.getInstance().resetInstance();
    }

    /**
     * Whether id is in the stored comma-separated block list.
     */
    public static boolean isInSavedList(String id) {
        String saved = AppPreferences.getInstance().getBlackListed();
        if (saved == null || id == null) {
            return false;
        }
        return Arrays.asList(saved.split(",")).contains(id);
    }

    // ---------------------------------------------------------------------------------------
    // Levels and xp

    /**
     * The highest level whose xp threshold is reached; level 1 without a level table.
     */
    public static int getLevelForXp(long xp, List<PlayerLevel> levels) {
        int level = 1;
        if (levels != null) {
            for (PlayerLevel playerLevel : levels) {
                if (xp >= playerLevel.getXp() && playerLevel.getL() > level) {
                    level = playerLevel.getL();
                }
            }
        }
        return level;
    }

    /**
     * Xp needed to reach the level after this one; -1 without a level table or past the last
     * level.
     */
    public static long getLevelMaxXp(GameConfig config, int level) {
        return getLevelXp(config, level + 1);
    }

    /**
     * Xp at which this level starts; 0 for level 1 or without a level table.
     */
    public static long getLevelMinXp(GameConfig config, int level) {
        long xp = getLevelXp(config, level);
        return xp < 0 ? 0 : xp;
    }

    private static long getLevelXp(GameConfig config, int level) {
        if (config != null && config.getlM() != null) {
            for (PlayerLevel playerLevel : config.getlM()) {
                if (playerLevel.getL() == level) {
                    return playerLevel.getXp();
                }
            }
        }
        return -1;
    }

    /**
     * Adds xp to the stored stats (twice as much when doubled) and returns the xp added.
     */
    public static int awardXp(Context context, int xp, boolean doubled) {
        int gained = doubled ? xp * 2 : xp;
        Account account = AppPreferences.getInstance().getUserStats();
        if (account != null) {
            account.setXp(account.getXp() + gained);
            AppPreferences.getInstance().setUserStats(account);
        }
        return gained;
    }

    // ---------------------------------------------------------------------------------------
    // Rewarded ads

    /**
     * Rewarded videos left today, from the "date#seen" record under "ad_seen_count".
     */
    public static int getAvailableRewardAds() {
        String record = AppPreferences.getInstance().getString("ad_seen_count", null);
        if (record == null) {
            return DAILY_REWARD_ADS;
        }
        String[] parts = record.split("#");
        if (parts.length < 2 || !parts[0].equals(getCurrentDate())) {
            return DAILY_REWARD_ADS;
        }
        try {
            return Math.max(0, DAILY_REWARD_ADS - Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return DAILY_REWARD_ADS;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Game modes, home emphasis button, gold room

    /**
     * Online modes are off while the app is stopped or disabled by the server config.
     */
    public static boolean isMultiplayerEnabled() {
        return !AppPreferences.getInstance().isHardAppStop() && !AppPreferences.getInstance().isDisableApp();
    }

    /**
     * Whether any local rule differs from its default.
     */
    public static boolean isConfigMismatch(Context context) {
        AppPreferences prefs = AppPreferences.getInstance();
        return prefs.getSpawnValue(context) != 6 || prefs.getTokenCount(context) != 4
                || prefs.isUseSecondSpawnParentForTurn(context) || prefs.isUseSecondSpawnParent(context)
                || !prefs.isShowSafeZone(context) || prefs.isConsecutiveMainSpawnParentRollCutsCoin(context)
                || !prefs.isConsecutiveMainSpawnParentRollTurnSkip(context)
                || prefs.isConsecutiveSecondSpawnParentSpawnsToken(context) || !prefs.isTurnOnKill(context)
                || !prefs.isTurnOnHome(context);
    }

    public static String getGameModeName(Context context, int mode) {
        switch (mode) {
            case 0:
                return context.getString(R.string.core_mode_computer);
            case 1:
                return context.getString(R.string.core_mode_local);
            case 2:
                return context.getString(R.string.core_mode_online);
            case 3:
                return context.getString(R.string.core_mode_friends);
            case 4:
                return context.getString(R.string.core_mode_gold);
            case 5:
                return context.getString(R.string.core_mode_teamup);
            default:
                return "";
        }
    }

    public static int getModeDrawableRes(int mode) {
        switch (mode) {
            case 0:
                return R.drawable.core_mode_computer;
            case 2:
                return R.drawable.core_mode_online;
            case 3:
                return R.drawable.core_mode_friends;
            case 4:
                return R.drawable.core_mode_gold;
            case 5:
                return R.drawable.core_mode_teamup;
            default:
                return R.drawable.core_mode_local;
        }
    }

    /**
     * 1 asks for a rating, 2 asks to connect Facebook, 3 invites friends.
     */
    public static int getEmphasisType(int loginState) {
        if (!AppPreferences.getInstance().isReviewed(LudoApp.getAppContext())) {
            return 1;
        }
        return loginState != 5 ? 2 : 3;
    }

    public static int getEmphasisText(int emphasisType) {
        switch (emphasisType) {
            case 1:
                return R.string.core_emphasis_rate;
            case 2:
                return R.string.core_emphasis_connect;
            case 3:
                return R.string.core_emphasis_invite;
            default:
                return R.string.core_emphasis_share;
        }
    }

    /**
     * reason: 1 open, 2 no room set up yet, 3 closed now, 4 level too low.
     */
    public static String getGoldRoomMessage(Context context, int reason) {
        switch (reason) {
            case 1:
                return context.getString(R.string.core_gold_open, getGoldRoomEntryFee());
            case 2:
                return context.getString(R.string.core_gold_not_ready);
            case 3:
                return context.getString(R.string.core_gold_closed);
            default:
                return context.getString(R.string.core_gold_level, AppPreferences.getInstance().getGoldUnlockLevel());
        }
    }

    public static String getGoldRoomButtonText(Context context, int reason) {
        return context.getString(reason == 1 ? R.string.core_gold_play : R.string.ok);
    }

    // ---------------------------------------------------------------------------------------
    // Leagues

    /**
     * Name of league tier 1 (bronze) to 6 (crystal).
     */
    public static int getTierNameRes(int tierId) {
        switch (tierId) {
            case 2:
                return R.string.core_league_silver;
            case 3:
                return R.string.core_league_gold;
            case 4:
                return R.string.core_league_emerald;
            case 5:
                return R.string.core_league_diamond;
            case 6:
                return R.string.core_league_crystal;
            default:
                return R.string.core_league_bronze;
        }
    }

    /**
     * The gem rewards of each tier for ranks 1, 2 and 3, lowest tier first: label = tier name,
     * start/end/duration = the three rewards.
     */
    public static List<TimeRecord> getRankList(Context context) {
        List<TimeRecord> list = new ArrayList<>();
        for (int tier = 1; tier <= LEAGUE_RANK_GEMS.length; tier++) {
            TimeRecord record = new TimeRecord();
            record.setLabel(context.getString(getTierNameRes(tier)));
            record.setStartMillis(LEAGUE_RANK_GEMS[tier - 1][0]);
            record.setEndMillis(LEAGUE_RANK_GEMS[tier - 1][1]);
            record.setDurationMillis(LEAGUE_RANK_GEMS[tier - 1][2]);
            list.add(record);
        }
        return list;
    }

    public static String getRankRewardText(Context context, int tierId, int rank) {
        int tier = Math.max(1, Math.min(LEAGUE_RANK_GEMS.length, tierId));
        int gems = rank >= 1 && rank <= 3 ? LEAGUE_RANK_GEMS[tier - 1][rank - 1] : 1;
        return context.getString(R.string.core_gems_count, gems);
    }

    // ---------------------------------------------------------------------------------------
    // Emojis and chat

    /**
     * Whether key names a gift ("c1".."c12") that has a picture.
     */
    public static boolean isValidColorId(String key) {
        return key != null && GameImageUtils.getGiftResource(key) != 0;
    }

    /**
     * Whether key names a film-dialogue sticker ("bd1".."bd12").
     */
    public static boolean isBackdropId(String key) {
        return key != null && GameImageUtils.isBollywoodDialogueId(key);
    }

    public static String[] getBoardIds() {
        return new String[]{"21", "22", "23", "24", "25", "26", "27", "28"};
    }

    public static String[] getSeatIds() {
        return new String[]{"1", "2", "3", "4"};
    }

    /**
     * Ids of the quick chat messages.
     */
    public static List<String> loadObsceneWords() {
        return new ArrayList<>(Arrays.asList(QUICK_MESSAGE_IDS));
    }

    /**
     * A quick-message id becomes its text; free text gets its rude words starred out.
     */
    public static String filterObsceneText(Context context, List<String> quickMessages, String text) {
        if (text == null) {
            return "";
        }
        if (quickMessages != null && quickMessages.contains(text)) {
            String[] messages = context.getResources().getStringArray(R.array.messages);
            int index = Integer.parseInt(text) - 1;
            return index < messages.length ? messages[index] : text;
        }
        String result = text;
        for (String word : OBSCENE_WORDS) {
            StringBuilder stars = new StringBuilder();
            for (int i = 0; i < word.length(); i++) {
                stars.append('*');
            }
            result = result.replaceAll("(?i)" + word, stars.toString());
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Formatting and dates

    /**
     * Values from threshold up are shortened: 12500 -> "12.5K", 3000000 -> "3M"; smaller values
     * are written in full.
     */
    public static String formatCompactNumber(long value, long threshold) {
        if (Math.abs(value) < threshold) {
            return String.valueOf(value);
        }
        String[] units = {"K", "M", "B", "T"};
        double v = value;
        int unit = -1;
        while (Math.abs(v) >= 1000 && unit < units.length - 1) {
            v /= 1000;
            unit++;
        }
        if (unit < 0) {
            return String.valueOf(value);
        }
        String number = (v == Math.floor(v)) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
        return number + units[unit];
    }

    public static String formatDate(long timeMillis) {
        return formatDateWithPattern(timeMillis, "dd-MM-yyyy");
    }

    public static String formatDateWithPattern(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    public static String getCurrentDate() {
        return formatDate(System.currentTimeMillis());
    }

    /**
     * Time from now until end, e.g. "2d 03h", "05h 12m", "04m 09s"; "" when end has passed.
     */
    public static String getTimeLeft(long now, long end) {
        long left = (end - now) / 1000;
        if (left <= 0) {
            return "";
        }
        long days = left / 86400;
        long hours = (left % 86400) / 3600;
        long minutes = (left % 3600) / 60;
        long seconds = left % 60;
        if (days > 0) {
            return String.format(Locale.US, "%dd %02dh", days, hours);
        } else if (hours > 0) {
            return String.format(Locale.US, "%02dh %02dm", hours, minutes);
        }
        return String.format(Locale.US, "%02dm %02ds", minutes, seconds);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    public static Locale toLocale(String code) {
        String[] parts = code.split("[-_]");
        if (parts.length > 2) {
            return new Locale(parts[0], parts[1], parts[2]);
        } else if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    /**
     * The language's own name, e.g. "fr" -> "Français".
     */
    public static String getLanguageDisplayName(Context context, String code) {
        Locale locale = toLocale(code);
        String name = locale.getDisplayLanguage(locale);
        if (TextUtils.isEmpty(name)) {
            return code;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    public static String sha1Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Device, app and network

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Play services are not needed by this build's stand-ins, so the check always passes.
     */
    public static boolean checkPlayServices(Activity activity) {
        return activity != null;
    }

    public static boolean isWiredHeadsetOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Views

    public static void animateClick(View view) {
        ScaleAnimation animation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    public static void pulseView(View view) {
        ScaleAnimation animation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    // ---------------------------------------------------------------------------------------
    // Links, sharing, feedback

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openPlayStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * Opens the share chooser for text; title is the chooser title (none when null).
     */
    public static void shareText(Activity activity, String text, String title) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Shares through WhatsApp; false when WhatsApp is not installed.
     */
    public static boolean shareToWhatsApp(Activity activity, String text) {
        return shareToPackage(activity, text, "com.whatsapp");
    }

    /**
     * Shares through Messenger; false when Messenger is not installed. With fallback the plain
     * chooser opens instead.
     */
    public static boolean shareToMessenger(Activity activity, String text, boolean fallback) {
        boolean shared = shareToPackage(activity, text, "com.facebook.orca");
        if (!shared && fallback) {
            shareText(activity, text, null);
        }
        return shared;
    }

    private static boolean shareToPackage(Activity activity, String text, String packageName) {
        if (activity == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens an email to the feedback address with the user id and the place it was sent from.
     */
    public static void sendFeedbackEmail(Context context, String userId, int source, String extra) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.core_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.core_feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, "uid: " + userId + "\nsource: " + source + "\nversion: "
                + getAppVersion(context) + (extra != null ? "\n" + extra : "") + "\n\n");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Server

    /**
     * Remembers the match the user started, so it can be offered again.
     */
    public static void saveMatch(Context context, String gameId, String serverGameId) {
        AppPreferences.getInstance().setLastGameId(gameId);
    }

    /**
     * Posts a log line (JSON) to the log service; the answer is ignored.
     */
    public static void sendLogToServer(String json) {
        Context context = LudoApp.getAppContext();
        if (context == null || json == null) {
            return;
        }
        new ApiClient().requestWrapped("log", context.getString(R.string.core_logService), json);
    }

    /**
     * GETs the server time ({status, c_time, i_time}) and passes it to callback.
     */
    public static void sendServerTimeRequest(Context context, JsonCallback callback) {
        ApiClient client = new ApiClient();
        client.setJsonCallback(callback);
        client.requestJson("serverTime", context.getString(R.string.core_serverTimeService));
    }

    /**
     * A holder of auth, database and firestore of a secondary Firebase app named name, built from
     * config (app_id, api_key, db_url, p_id) the first time.
     */
    public static FirebaseHolder getFirebaseHolder(Activity activity, JSONObject config, String name) {
        FirebaseApp app;
        try {
            app = FirebaseApp.getInstance(name);
        } catch (IllegalStateException e) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(config.optString("app_id"))
                    .setApiKey(config.optString("api_key"))
                    .setDatabaseUrl(config.optString("db_url"))
                    .setProjectId(config.optString("p_id"))
                    .build();
            app = FirebaseApp.initializeApp(activity.getApplicationContext(), options, name);
        }
        FirebaseHolder holder = new FirebaseHolder();
        holder.setAuth(FirebaseAuth.getInstance(app));
        holder.setDatabase(FirebaseDatabase.getInstance(app));
        holder.setFirestore(FirebaseFirestore.getInstance(app));
        return holder;
    }
}
