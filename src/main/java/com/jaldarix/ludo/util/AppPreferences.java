/*
 * Keeps the app's persistent settings, counters, flags, IDs and cached JSON in one private
 * SharedPreferences file, reached through a lazily built singleton. Each getter reads one key and
 * returns a fixed fallback when the key is absent. Each setter writes one key with apply(), which
 * updates the in-memory map at once and writes to disk later, so a read right after a write
 * already sees the new value. Keys come either from string resources, resolved through a passed
 * Context or the application context, or from literal strings. Account, PlayerProfile, GameConfig
 * and the reward lists are kept as Gson JSON text and rebuilt on each read.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.data.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.List;
import java.util.Set;

/**
 * One object is shared by all callers, and every method goes through the same prefs field. A value
 * written by any setter is therefore visible to any later getter on that key, even before the disk
 * write finishes. A key must always be read with the type it was written with: reading a key
 * stored as an int through getLong throws ClassCastException. Changing a key's type therefore
 * needs a new key name, or old stored data breaks the getter.
 */
public class AppPreferences {
    /**
     * Holds the shared instance. It is null until the first getInstance call and again after
     * clearInstance, and the next getInstance then builds a fresh object around a newly fetched
     * SharedPreferences.
     */
    private static AppPreferences instance;
    /**
     * The single store behind every method. It is set once in the constructor and never
     * reassigned, so a given AppPreferences object always targets the same file.
     */
    private final SharedPreferences prefs;

    /**
     * Private, so instances come only from getInstance. LudoApp.getAppContext() must already
     * return a context when the first instance is built; a null context fails here with a
     * NullPointerException. The file name comes from a string resource, and MODE_PRIVATE limits
     * the file to this app.
     */
    private AppPreferences() {
        Context ctx = LudoApp.getAppContext();
        prefs = ctx.getSharedPreferences(ctx.getString(R.string.preference_file), Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance on first use and returns that same object afterwards. Trace: the first
     * call sees null and constructs; a second call skips the branch and returns the same object;
     * after clearInstance the next call constructs again.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Returns null when nothing is stored under the resource key, so callers must handle a missing
     * code. The key text is looked up through the given Context on every call.
     */
    public String getCountryCode(Context context) {
        return prefs.getString(context.getString(R.string.preference_countryCode), null);
    }

    /**
     * Reads a resource-keyed flag that is false until true is stored. This class has no setter for
     * it, so it is only read here.
     */
    public boolean isAdsPurchased(Context context){
        return prefs.getBoolean(context.getString(R.string.isAdsPurchased), false);
    }

    /**
     * Uses a literal key rather than a string resource, so it needs no Context. The value is
     * stored as given, with no range check.
     */
    public void setHomeScreenAdsFrequency(int freq) {
        prefs.edit().putInt("homeScreenAdsFrequency", freq).apply();
    }

    /**
     * Returns 2 when nothing is stored. A stored 0 or negative number comes back unchanged,
     * because the setter accepts any int.
     */
    public int getHomeScreenAdsFrequency() {
        return prefs.getInt("homeScreenAdsFrequency", 2);
    }

    public void setExitScreenAdsFrequency(int freq) {
        prefs.edit().putInt("exitScreenAdsFrequency", freq).apply();
    }

    /**
     * Has the same fallback of 2 as the home-screen value but its own key, so the two can differ
     * once either is written.
     */
    public int getExitScreenAdsFrequency() {
        return prefs.getInt("exitScreenAdsFrequency", 2);

    }

    public void setGameOverScreenAdsFrequency(int freq) {
        prefs.edit().putInt("gameOverScreenAdsFrequency", freq).apply();
    }

    /**
     * Sound is on by default: true is returned until false is stored. The key name comes from
     * R.string.soundState through the caller's Context, and any Context of this app resolves the
     * same key.
     */
    public boolean isSoundState(Context context) {
        return prefs.getBoolean(context.getString(R.string.soundState), true);
    }

    public void setSoundState(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.soundState), isOn).apply();
    }

    /**
     * Notifications also default to true under their own resource key, independent of the sound
     * flag.
     */
    public boolean isNotificationState(Context context) {
        return prefs.getBoolean(context.getString(R.string.notificationState), true);
    }

    public void setNotificationState(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.notificationState), isOn).apply();
    }

    /**
     * The P2, P3 and P4 names each use a separate resource key. Storing null removes the key,
     * because SharedPreferences treats a null string as a removal, so the matching getter falls
     * back to its default name again.
     */
    public void setP2Name(Context context, String name) {
        prefs.edit().putString(context.getString(R.string.p2_name), name).apply();
    }

    /**
     * When no name is stored, returns the resource default for P2. That default string is resolved
     * on every call, even when a name is stored, because Java evaluates the argument before
     * getString runs.
     */
    public String getP2Name(Context context) {
        return prefs.getString(context.getString(R.string.p2_name),
                context.getString(R.string.defaultName_P2));
    }

    public void setP3Name(Context context, String name) {
        prefs.edit().putString(context.getString(R.string.p3_name), name).apply();
    }

    public String getP3Name(Context context) {
        return prefs.getString(context.getString(R.string.p3_name),
                context.getString(R.string.defaultName_P3));
    }

    public void setP4Name(Context context, String name) {
        prefs.edit().putString(context.getString(R.string.p4_name), name).apply();
    }

    public String getP4Name(Context context) {
        return prefs.getString(context.getString(R.string.p4_name),
                context.getString(R.string.defaultName_P4));
    }

    /**
     * Returns 6 until a value is stored. The setter stores any int, so callers get back exactly
     * what was written.
     */
    public int getSpawnValue(Context context) {
        return prefs.getInt(context.getString(R.string.preference_spawnValue), 6);
    }

    public void setSpawnValue(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_spawnValue), value).apply();
    }

    /**
     * Returns 4 when unset. No range is enforced here, so a stored 0 or negative value is returned
     * as it is.
     */
    public int getTokenCount(Context context) {
        return prefs.getInt(context.getString(R.string.preference_tokenCount), 4);

    }

    public void setTokenCount(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_tokenCount), value).apply();
    }

    /**
     * Both second-spawn-parent flags default to false and use separate resource keys, so turning
     * one on does not change the other.
     */
    public boolean isUseSecondSpawnParentForTurn(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_useSecondSpawnParentForTurn), false);
    }

    public void setUseSecondSpawnParentForTurn(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_useSecondSpawnParentForTurn), isOn).apply();
    }

    public boolean isUseSecondSpawnParent(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_useSecondSpawnParent), false);
    }

    public void setUseSecondSpawnParent(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_useSecondSpawnParent), isOn).apply();
    }

    /**
     * Safe-zone display defaults to true, so it shows until false is stored.
     */
    public boolean isShowSafeZone(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_showSafeZone), true);
    }

    public void setShowSafeZone(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_showSafeZone), isOn).apply();
    }

    /**
     * Of the three consecutive-roll flags, only isConsecutiveMainSpawnParentRollTurnSkip defaults
     * to true; this one and isConsecutiveSecondSpawnParentSpawnsToken default to false. On an
     * empty store, turn skip is therefore the only one of the three that reads as on.
     */
    public boolean isConsecutiveMainSpawnParentRollCutsCoin(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_consecutiveMainSpawnParentRollCutsCoin), false);
    }

    public void setConsecutiveMainSpawnParentRollCutsCoin(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_consecutiveMainSpawnParentRollCutsCoin), isOn).apply();
    }

    public boolean isConsecutiveMainSpawnParentRollTurnSkip(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_consecutiveMainSpawnParentRollTurnSkip), true);
    }

    public void setConsecutiveMainSpawnParentRollTurnSkip(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_consecutiveMainSpawnParentRollTurnSkip), isOn).apply();
    }

    public boolean isConsecutiveSecondSpawnParentSpawnsToken(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_consecutiveSecondSpawnParentSpawnsToken), false);
    }

    public void setConsecutiveSecondSpawnParentSpawnsToken(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_consecutiveSecondSpawnParentSpawnsToken), isOn).apply();
    }

    /**
     * isTurnOnKill and isTurnOnHome both default to true, while isMustKill defaults to false. Each
     * has its own resource key, so the three can be set in any combination.
     */
    public boolean isTurnOnKill(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_getTurnOnKill), true);
    }

    public void setTurnOnKill(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_getTurnOnKill), isOn).apply();
    }

    public boolean isTurnOnHome(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_getTurnOnHome), true);
    }

    public void setTurnOnHome(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_getTurnOnHome), isOn).apply();
    }

    public boolean isMustKill(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_mustKill), false);
    }

    public void setMustKill(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_mustKill), isOn).apply();
    }

    /**
     * Returns true until setFirstTimeUser(context, false) is stored. If the file is missing or
     * cleared, the user reads as first-time again.
     */
    public boolean isFirstTimeUser(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_firstTimeUser), true);
    }

    public void setFirstTimeUser(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_firstTimeUser), isOn).apply();
    }

    /**
     * The counters in this class are plain ints with fallback 0 and no increment helper. A caller
     * reads, adds and writes back; for example, the getter returns 4 and the caller stores 5.
     */
    public int getCompletedGames(Context context) {
        return prefs.getInt(context.getString(R.string.preference_completedGames), 0);
    }

    public void setCompletedGames(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_completedGames), value).apply();
    }

    public void setUserLearnedRuleScreen(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_userLearnedRuleScreen), isOn).apply();
    }

    /**
     * App sessions follow the same read-add-write pattern as completed games, with fallback 0
     * under their own resource key.
     */
    public int getAppSessions(Context context) {
        return prefs.getInt(context.getString(R.string.preference_appSessions), 0);
    }

    public void setAppSessions(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_appSessions), value).apply();
    }

    public boolean isUserLearnedTutorial(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_userLearnedTutorial), false);
    }

    public void setUserLearnedTutorial(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_userLearnedTutorial), isOn).apply();
    }

    /**
     * The reviewed flag defaults to false. Its setter and getter use the same resource key, so the
     * order in which they appear here does not matter.
     */
    public void setReviewed(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_reviewed), isOn).apply();
    }

    public boolean isReviewed(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_reviewed), false);
    }

    /**
     * The win count is separate from the completed-games count, and each falls back to 0 on its
     * own.
     */
    public int getWinCount(Context context) {
        return prefs.getInt(context.getString(R.string.preference_winCount), 0);
    }

    public void setWinCount(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_winCount), value).apply();
    }

    /**
     * Drops only the static reference. The stored data stays in the file, and any caller still
     * holding the old object keeps reading and writing through it. The next getInstance call
     * builds a new object.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * An int with fallback 0, stored through the passed Context's resource key.
     */
    public int getReviewDialogLastShownAt(Context context) {
        return prefs.getInt(context.getString(R.string.preference_reviewDialogLastShownAt), 0);
    }

    public void setReviewDialogLastShownAt(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_reviewDialogLastShownAt), value).apply();
    }

    /**
     * Writes a string under a key the caller chooses. If that key matches one a typed method reads
     * as a boolean, int or long, that getter then throws ClassCastException, so keys given here
     * must not collide with the typed keys.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Returns defaultValue, which may be null, when the key is absent.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Turns the Account into JSON with a fresh Gson. A null argument leaves json null, and
     * putString with null removes userStats. Trace: setUserStats(null) followed by getUserStats()
     * returns null, not an empty Account.
     */
    public void setUserStats(Account playerProfile) {
        String json = null;
        if (playerProfile != null) {
            json = new Gson().toJson(playerProfile);
        }
        prefs.edit().putString("userStats", json).apply();
    }

    /**
     * Parses the stored text into a new Account on each call, so changes to the returned object
     * are not kept until it is passed back to setUserStats.
     */
    public Account getUserStats() {
        Gson gson = new Gson();
        String json = prefs.getString("userStats", null);
        // Gson matches JSON keys to field names. Unless the class maps names otherwise, renaming a
        // Account field means data saved earlier no longer fills it. Malformed stored text
        // makes fromJson throw instead of returning null.
        return json != null ? gson.fromJson(json, Account.class) : null;
    }

    /**
     * Follows the same rule as setUserStats under the key user_data: a null profile removes the
     * key instead of storing the text null.
     */
    public void setUserData(PlayerProfile userProfile) {
        Gson gson = new Gson();
        String json = null;
        if (userProfile != null) {
            json = gson.toJson(userProfile);
        }
        prefs.edit().putString("user_data", json).apply();
    }

    /**
     * Returns null when user_data is absent. Otherwise it parses the stored text into a new
     * PlayerProfile on every call.
     */
    public PlayerProfile getUserData() {
        Gson gson = new Gson();
        String json = prefs.getString("user_data", null);
        // The Gson field-name rule from getUserStats applies here to PlayerProfile fields.
        return json != null ? gson.fromJson(json, PlayerProfile.class) : null;
    }

    /**
     * GcmIdRegistered defaults to false and is independent of the FcmId string below.
     */
    public void setGcmIdRegistered(boolean b) {
        prefs.edit().putBoolean("GcmIdRegistered", b).apply();
    }

    public boolean isGcmIdRegistered() {
        return prefs.getBoolean("GcmIdRegistered", false);
    }

    /**
     * Stores the token under FcmId. Passing null removes it, and getFcmId then returns null again.
     */
    public void setFcmId(String gcmId) {
        prefs.edit().putString("FcmId", gcmId).apply();
    }

    public String getFcmId() {
        return prefs.getString("FcmId", null);
    }

    /**
     * DisableApp defaults to false, so the app is not disabled until true is stored.
     */
    public void setDisableApp(boolean val) {
        prefs.edit().putBoolean("DisableApp", val).apply();
    }

    public boolean isDisableApp() {
        return prefs.getBoolean("DisableApp", false);
    }

    public void setDisableShop(boolean val) {
        prefs.edit().putBoolean("DisableShop", val).apply();
    }

    /**
     * Follows the same pattern as setUserStats: a null config removes config_data, so
     * getConfigData returns null afterwards.
     */
    public void setConfigData(GameConfig configData) {
        String json = null;
        if (configData != null) {
            json = new Gson().toJson(configData);
        }
        prefs.edit().putString("config_data", json).apply();
    }

    /**
     * Returns null when nothing is stored. Gson ignores JSON keys that match no GameConfig field,
     * and it throws on malformed stored text instead of returning null.
     */
    public GameConfig getConfigData() {
        String json = prefs.getString("config_data", null);
        return json != null ? new Gson().fromJson(json, GameConfig.class) : null;
    }

    /**
     * Returns 0 when unset. The value is stored as a long, so it must be read with getLong; an int
     * read on this key would throw.
     */
    public long getCurrentConfigVersion() {
        return prefs.getLong("currentConfigVersion", 0);
    }

    public void setCurrentConfigVersion(long version) {
        prefs.edit().putLong("currentConfigVersion", version).apply();
    }

    public void setBestAiMoveProbability(int i) {
        prefs.edit().putInt("preference_bestAiMoveProbability", i).apply();
    }

    /**
     * Ignores values of 0 or below, so the earlier stored value, or the getter's fallback of 5,
     * stays. Trace: set(0) on an empty store leaves the getter at 5; set(7) makes it return 7; a
     * later set(-1) still leaves 7.
     */
    public void setInitialKickStartTurnCount(int val) {
        if (val > 0) {
            prefs.edit().putInt("preference_initialKickStartTurnCount", val).apply();
        }
    }

    public int getInitialKickStartTurnCount() {
        return prefs.getInt("preference_initialKickStartTurnCount", 5);
    }

    /**
     * Uses the same positive-only rule as the kick-start count; an unset or ignored value leaves
     * the getter's fallback of 3.
     */
    public void setTurnsToStuckPlayerKickStarter(int val) {
        if (val > 0) {
            prefs.edit().putInt("preference_turnsToStuckPlayerKickStarter", val).apply();
        }
    }

    public int getTurnsToStuckPlayerKickStarter() {
        return prefs.getInt("preference_turnsToStuckPlayerKickStarter", 3);
    }

    /**
     * Also stores only values above 0; 0 and negatives are dropped, and the getter falls back to
     * 3.
     */
    public void setStuckPlayerKickStarterDuration(int val) {
        if (val > 0) {
            prefs.edit().putInt("preference_stuckPlayerKickStarterDuration", val).apply();
        }
    }

    public int getStuckPlayerKickStarterDuration() {
        return prefs.getInt("preference_stuckPlayerKickStarterDuration", 3);
    }

    public void setShouldChangeAiBestMoveProbability(boolean change) {
        prefs.edit().putBoolean("shouldChangeAiBestMoveProbability", change).apply();
    }

    /**
     * Holds one room ID string; a new call replaces it, and null removes it.
     */
    public void setSavedRoom(String roomId) {
        prefs.edit().putString("preference_savedRoom", roomId).apply();
    }

    public String getSavedRoom() {
        return prefs.getString("preference_savedRoom", null);
    }

    /**
     * Builds the key by prefixing the caller's key; for example, key "version" reads
     * preferences_appInfo_version. A null key becomes preferences_appInfo_null through string
     * concatenation, so it is still a valid, distinct key.
     */
    public String getAppInfo(String key) {
        return prefs.getString("preference_appInfo_" + key, null);
    }

    public void setAppInfo(String key, String value) {
        prefs.edit().putString("preference_appInfo_" + key, value).apply();
    }

    /**
     * Trims surrounding whitespace before storing, so " 1,2 " is kept as "1,2". A null value
     * throws a NullPointerException at trim, before anything is written.
     */
    public void setAvailableServerIds(String value) {
        prefs.edit().putString("preferences_available_server_ids", value.trim()).apply();
    }

    /**
     * The 4P option stays hidden by default: false until true is stored.
     */
    public void setShow4POption(boolean show) {
        prefs.edit().putBoolean("preferences_show_4P_option", show).apply();
    }

    public boolean isShow4POption() {
        return prefs.getBoolean("preferences_show_4P_option", false);
    }

    /**
     * Returns -1 when no fee is saved, which is distinct from a saved fee of 0.
     */
    public long getSavedRoomFee() {
        return prefs.getLong("preferences_saved_room_fee", -1);
    }

    public void setSavedRoomFee(long fee) {
        prefs.edit().putLong("preferences_saved_room_fee", fee).apply();
    }

    /**
     * Force save defaults to true, unlike most flags here, which default to false.
     */
    public boolean isDoForceSave() {
        return prefs.getBoolean("preferences_doForceSave", true);
    }

    public void setDoForceSave(boolean save) {
        prefs.edit().putBoolean("preferences_doForceSave", save).apply();
    }

    public boolean isDebugMode() {
        return prefs.getBoolean("preferences_debugMode", false);
    }

    public void setDebugMode(boolean enabled) {
        prefs.edit().putBoolean("preferences_debugMode", enabled).apply();
    }

    public JSONObject getUserInfoMap() {
        String json = prefs.getString("preferences_UserInfoMap", null);
        return json != null ? new Gson().fromJson(json, JSONObject.class) : null;
    }

    public void setUserInfoMap(JSONObject map) {
        String json = null;
        if (map != null) {
            json = new Gson().toJson(map);
        }
        prefs.edit().putString("preferences_UserInfoMap", json).apply();
    }

    public String getFbMapping() {
        return prefs.getString("preferences_FBMapping", null);
    }

    public void setFbMapping(String map) {
        prefs.edit().putString("preferences_FBMapping", map).apply();
    }

    /**
     * Friend status and auto-opt both default to true, each under its own literal key.
     */
    public boolean isFriendStatus() {
        return prefs.getBoolean("preferences_FriendStatus", true);
    }

    public void setFriendStatus(boolean status) {
        prefs.edit().putBoolean("preferences_FriendStatus", status).apply();
    }

    public void setAutoOpt(boolean status) {
        prefs.edit().putBoolean("preferences_autoOpt", status).apply();
    }

    public boolean isAutoOpt() {
        return prefs.getBoolean("preferences_autoOpt", true);
    }

    /**
     * Stores only non-null, non-empty strings. A null or empty order is ignored, so the last
     * stored order, or null from the getter, stays.
     */
    public void setGameModeOrder(String order) {
        if (order != null && !order.isEmpty()) {
            prefs.edit().putString("preferences_gameModeOrder", order).apply();
        }
    }

    public String getGameModeOrder() {
        return prefs.getString("preferences_gameModeOrder", null);
    }

    /**
     * Returns 0 when unset. This key is separate from the per-player-count keys of
     * setLastUsedBetId.
     */
    public void setLastFriendsBetId(int id) {
        prefs.edit().putInt("preferences_lastFriendsBetId", id).apply();
    }

    public int getLastFriendsBetId() {
        return prefs.getInt("preferences_lastFriendsBetId", 0);
    }

    /**
     * Keeps one value per player count by appending the count to the key: 2 players use
     * preferences_lastUsedBetId_2, and 4 use preferences_lastUsedBetId_4. A count never written
     * reads as 0.
     */
    public void setLastUsedBetId(int playersCount, int value) {
        prefs.edit().putInt("preferences_lastUsedBetId_" + playersCount, value).apply();
    }

    public int getLastUsedBetId(int playersCount) {
        return prefs.getInt("preferences_lastUsedBetId_" + playersCount, 0);
    }

    public String getBetRooms() {
        // LudoUtils.getRewardTiers() runs on every call, even when a stored value exists. Java
        // evaluates the default argument before getString looks up the key.
        return prefs.getString("preferences_betRooms", LudoUtils.getRewardTiers());
    }

    /**
     * Ignores null, so this method cannot remove the key. An empty string is still stored, and
     * getBetRooms then returns that empty string instead of falling back to the tiers.
     */
    public void setBetRooms(String rooms) {
        if (rooms != null) {
            prefs.edit().putString("preferences_betRooms", rooms).apply();
        }
    }

    /**
     * Null or empty input leaves the earlier list. Until a list is stored, the getter returns the
     * nine IDs 1 through 9 as one comma-separated string.
     */
    public void setActiveBetRoomsId(String activeBetRoomId) {
        if (activeBetRoomId != null && !activeBetRoomId.isEmpty()) {
            prefs.edit().putString("preferences_ActiveBetRoomsId", activeBetRoomId).apply();
        }
    }

    public String getActiveBetRoomsId() {
        return prefs.getString("preferences_ActiveBetRoomsId", "1,2,3,4,5,6,7,8,9");
    }

    public void setRandomSearched(String val) {
        prefs.edit().putString("preferences_RandomSearched", val).apply();
    }

    public String getRandomSearched() {
        return prefs.getString("preferences_RandomSearched", null);
    }

    /**
     * A long with fallback 0. It must be read and written as a long, like the other time-like
     * values in this class.
     */
    public long getLastOnlineBroadCast() {
        return prefs.getLong("preferences_LastOnlineBroadCast", 0);
    }

    public void setLastOnlineBroadCast(long lastOnlineBroadCast) {
        prefs.edit().putLong("preferences_LastOnlineBroadCast", lastOnlineBroadCast).apply();
    }

    /**
     * The ad-ID setters in this group store only non-empty strings, so null or empty input changes
     * nothing. Because of that, these methods cannot remove a stored ID and bring back the
     * built-in default.
     */
    public void setBannerAdId(String id) {
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_BannerAdId", id).apply();
        }
    }

    /**
     * When no ID is stored, the fallback depends on the stored build type: "lava" selects one
     * built-in ID, and any other value, including null, selects the other. Putting the literal
     * first in equals means a null build type does not throw. The build type is read through
     * getInstance(), so setBuildType must already have run for the branch to take effect.
     */
    public String getBannerAdId() {
        return prefs.getString("preferences_BannerAdId",
                "lava".equals(getInstance().getBuildType()) ? "<LAVA_BANNER_AD_UNIT_ID>"
                        : "<BANNER_AD_UNIT_ID>");
    }

    public void setHomeLeftAdId(String id) {
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_HomeLeftAdId", id).apply();
        }
    }

    /**
     * Makes the same build-type choice as getBannerAdId, for the home-left slot.
     */
    public String getHomeLeftAdId() {
        return prefs.getString("preferences_HomeLeftAdId",
                "lava".equals(getInstance().getBuildType()) ? "<LAVA_HOME_LEFT_AD_UNIT_ID>"
                        : "<HOME_LEFT_AD_UNIT_ID>");
    }

    public void setHomeRightAdId(String id) {
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_HomeRightAdId", id).apply();
        }
    }

    /**
     * Makes the same build-type choice as getBannerAdId, for the home-right slot.
     */
    public String getHomeRightAdId() {
        return prefs.getString("preferences_HomeRightAdId",
                "lava".equals(getInstance().getBuildType()) ? "<LAVA_HOME_RIGHT_AD_UNIT_ID>"
                        : "<HOME_RIGHT_AD_UNIT_ID>");
    }

    public void setRewardedAdId(String id) {
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_RewardedAdId", id).apply();
        }
    }

    /**
     * Makes the same build-type choice as getBannerAdId, for the rewarded slot.
     */
    public String getRewardedAdId() {
        return prefs.getString("preferences_RewardedAdId",
                "lava".equals(getInstance().getBuildType()) ? "<LAVA_REWARDED_AD_UNIT_ID>"
                        : "<REWARDED_AD_UNIT_ID>");
    }

    public void setHomeInterstitialAdId(String id){
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_HomeInterstitialAdId", id).apply();
        }
    }

    /**
     * Makes the same build-type choice as getBannerAdId, for the home interstitial.
     */
    public String getHomeInterstitialAdId() {
        return prefs.getString("preferences_HomeInterstitialAdId",
                "lava".equals(getInstance().getBuildType()) ? "<LAVA_HOME_INTERSTITIAL_AD_UNIT_ID>"
                        : "<HOME_INTERSTITIAL_AD_UNIT_ID>");
    }

    public void setExitInterstitialAdId(String id) {
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_ExitInterstitialAdId", id).apply();
        }
    }

    public String getExitInterstitialAdId() {
        return prefs.getString("preferences_ExitInterstitialAdId",
                "lava".equals(getInstance().getBuildType()) ? "<EXIT_INTERSTITIAL_AD_UNIT_ID>"
                        : "<EXIT_INTERSTITIAL_AD_UNIT_ID>");
    }

    public void setExitRectangularAdId(String id) {
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_ExitRectangularAdId", id).apply();
        }
    }

    /**
     * Makes the same build-type choice as getBannerAdId, for the exit rectangular slot.
     */
    public String getExitRectangularAdId() {
        return prefs.getString("preferences_ExitRectangularAdId",
                "lava".equals(getInstance().getBuildType()) ? "<LAVA_EXIT_RECTANGULAR_AD_UNIT_ID>"
                        : "<EXIT_RECTANGULAR_AD_UNIT_ID>");
    }

    /**
     * The four-player, friends and team-up lists each have their own key, and each falls back to
     * the same nine IDs, "1,2,3,4,5,6,7,8,9".
     */
    public String getFourPlayerActiveBetRoomsId() {
        return prefs.getString("preferences_FourPlayerActiveBetRoomsId", "1,2,3,4,5,6,7,8,9");
    }

    public String getFriendsActiveBetRoomsId() {
        return prefs.getString("preferences_FriendsActiveBetRoomsId", "1,2,3,4,5,6,7,8,9");
    }

    /**
     * Uses the same null-or-empty rule as setActiveBetRoomsId, for the four-player list.
     */
    public void setFourPlayerActiveBetRoomsId(String activeBetRoomId) {
        if (activeBetRoomId != null && !activeBetRoomId.isEmpty()) {
            prefs.edit().putString("preferences_FourPlayerActiveBetRoomsId", activeBetRoomId).apply();
        }
    }

    /**
     * Uses the same null-or-empty rule as setActiveBetRoomsId, for the friends list.
     */
    public void setFriendsActiveBetRoomsId(String activeBetRoomId) {
        if (activeBetRoomId != null && !activeBetRoomId.isEmpty()) {
            prefs.edit().putString("preferences_FriendsActiveBetRoomsId", activeBetRoomId).apply();
        }
    }

    public String getTeamupActiveBetRoomsId() {
        return prefs.getString("preferences_TeamupActiveBetRoomsId", "1,2,3,4,5,6,7,8,9");
    }

    /**
     * Same null-or-empty rule as setActiveBetRoomsId, for the team-up list.
     */
    public void setTeamupActiveBetRoomsId(String activeBetRoomId) {
        if (activeBetRoomId != null && !activeBetRoomId.isEmpty()) {
            prefs.edit().putString("preferences_TeamupActiveBetRoomsId", activeBetRoomId).apply();
        }
    }

    /**
     * Returns null until setBuildType stores a value. The ad-ID getters above compare this value
     * with "lava" to choose their fallback.
     */
    public String getBuildType() {
        return prefs.getString("preferences_BuildType", null);
    }

    public void setBuildType(String buildType) {
        prefs.edit().putString("preferences_BuildType", buildType).apply();
    }

    /**
     * Returns an empty string, not null, when unset. Storing null removes the key, and the empty
     * fallback then applies again.
     */
    public void setFlurryId(String flurryId) {
        prefs.edit().putString("preferences_FlurryId", flurryId).apply();
    }

    public String getFlurryId() {
        return prefs.getString("preferences_FlurryId", "");
    }

    /**
     * The ad keys differ from the ad IDs above: their setters have no null or empty guard, and
     * their getters fall back to "". Callers therefore always get a non-null string, and storing
     * null clears a key back to "".
     */
    public void setBannerAdKey(String key) {
        prefs.edit().putString("preferences_BannerAdKey", key).apply();
    }

    public String getBannerAdKey() {
        return prefs.getString("preferences_BannerAdKey", "");
    }

    public void setHomeLeftAdKey(String key) {
        prefs.edit().putString("preferences_HomeLeftAdKey", key).apply();
    }

    public String getHomeLeftAdKey() {
        return prefs.getString("preferences_HomeLeftAdKey", "");
    }

    public void setHomeRightAdKey(String key) {
        prefs.edit().putString("preferences_HomeRightAdKey", key).apply();
    }

    public String getHomeRightAdKey() {
        return prefs.getString("preferences_HomeRightAdKey", "");
    }

    public void setRewardedAdKey(String key) {
        prefs.edit().putString("preferences_RewardedAdKey", key).apply();
    }

    public String getRewardedAdKey() {
        return prefs.getString("preferences_RewardedAdKey", "");
    }

    public void setHomeInterstitialAdKey(String key) {
        prefs.edit().putString("preferences_HomeInterstitialAdKey", key).apply();
    }

    public String getHomeInterstitialAdKey() {
        return prefs.getString("preferences_HomeInterstitialAdKey", "");
    }

    public void setExitInterstitialAdKey(String key) {
        prefs.edit().putString("preferences_ExitInterstitialAdKey", key).apply();
    }

    public String getExitInterstitialAdKey() {
        return prefs.getString("preferences_ExitInterstitialAdKey", "");
    }

    public void setExitRectangularAdKey(String key) {
        prefs.edit().putString("preferences_ExitRectangularAdKey", key).apply();
    }

    public String getExitRectangularAdKey() {
        return prefs.getString("preferences_ExitRectangularAdKey", "");
    }

    /**
     * From here on, resource keys are resolved through the application context rather than a
     * passed Context. These methods take no Context argument, but LudoApp.getAppContext() must
     * return non-null when they are called. The fallback here is 0.
     */
    public int getLastPlayedMode() {
        return prefs.getInt(LudoApp.getAppContext().getString(R.string.preference_lastPlayedMode), 0);
    }

    public void setLastPlayedMode(int lastPlayedMode) {
        prefs.edit().putInt(LudoApp.getAppContext().getString(R.string.preference_lastPlayedMode), lastPlayedMode).apply();
    }

    /**
     * The local timer defaults to true.
     */
    public void setLocalTimerEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preference_localTimerEnabled), isEnabled).apply();
    }

    public boolean isLocalTimerEnabled() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preference_localTimerEnabled), true);
    }

    /**
     * Unlike the methods around it, this checks for an application context first. When there is
     * none, the write is skipped and the stored value does not change.
     */
    public void setRewardedAction(boolean val) {
        if (LudoApp.getAppContext() != null) {
            prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preference_rewardedAction), val).apply();
        }
    }

    /**
     * Returns false when unset. It reads the app context without a null check, so this getter
     * depends on that context being available.
     */
    public boolean isRewardedAction() {
        return prefs
                .getBoolean(LudoApp.getAppContext().getString(R.string.preference_rewardedAction), false);
    }

    /**
     * Stores a string under a resource key; null removes it, and the getter returns null.
     */
    public void setSavedMultiPlayerTokenColor(String tokenColors) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preference_savedMultiPlayerTokenColor), tokenColors).apply();
    }

    public String getSavedMultiPlayerTokenColor() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preference_savedMultiPlayerTokenColor), null);
    }

    /**
     * Sending logs defaults to false, so it is off until it is enabled.
     */
    public void setSendLogs(boolean b) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_sendLogs), b).apply();
    }

    public boolean isSendLogs() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_sendLogs), false);
    }

    /**
     * A long with fallback 0, stored under a resource key resolved through the app context.
     */
    public long getLastRewardEmphasisShown() {
        return prefs.getLong(LudoApp.getAppContext().getString(R.string.preferences_lastRewardEmphasisShown), 0);
    }

    public void setLastRewardEmphasisShown(long lastRewardEmphasisShown) {
        prefs.edit().putLong(LudoApp.getAppContext().getString(R.string.preferences_lastRewardEmphasisShown), lastRewardEmphasisShown).apply();
    }

    /**
     * Returns 2 when no game state is stored. The setter accepts any int.
     */
    public int getGameState() {
        return prefs.getInt(LudoApp.getAppContext().getString(R.string.preferences_gameState), 2);
    }

    public void setGameState(int gameState) {
        prefs.edit().putInt(LudoApp.getAppContext().getString(R.string.preferences_gameState), gameState).apply();
    }

    /**
     * Stored as a string, not parsed here; the getter returns null until a value is written.
     */
    public void setMinSupportedAppVersion(String minSupportedAppVersion) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_minSupportedAppVersion), minSupportedAppVersion).apply();
    }

    public String getMinSupportedAppVersion() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_minSupportedAppVersion), null);
    }

    /**
     * The hard-stop flag defaults to false.
     */
    public void setHardAppStop(boolean isHardAppStop) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_isHardAppStop), isHardAppStop).apply();
    }

    public boolean isHardAppStop() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_isHardAppStop), false);
    }

    public void setUnomerEnabled(boolean e) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_unomerEnabled), e).apply();
    }

    public void setUserDeniedLocationPermission(boolean userDeniedLocationPermission) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.perferences_userDeniedLocationPermission), userDeniedLocationPermission).apply();
    }

    /**
     * Holds one match ID at a time; writing a new ID replaces the old one, and null removes it.
     */
    public void setChatEnabledForMatchId(String id) {
        prefs
                .edit()
                .putString(LudoApp.getAppContext().getString(R.string.preferences_chatEnabledForMatchId), id).apply();
    }

    public String getChatEnabledForMatchId() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_chatEnabledForMatchId), null);
    }

    /**
     * Haptic feedback defaults to true.
     */
    public boolean isEnableHapticFeedback() {
        return prefs
                .getBoolean(LudoApp.getAppContext().getString(R.string.preferences_enableHapticFeedback), true);
    }

    public void setEnableHapticFeedback(boolean b) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_enableHapticFeedback), b).apply();
    }

    /**
     * The black-list value is an opaque string with fallback null; any format is left to the
     * callers.
     */
    public String getBlackListed() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_blackListed), null);
    }

    public void setBlackListed(String blackListed) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_blackListed), blackListed).apply();
    }

    /**
     * Defaults to false until the stats-update flag is set to true.
     */
    public void setStatsUpdateAvailable(boolean statsUpdateAvailable) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_statsUpdateAvailable), statsUpdateAvailable).apply();
    }

    public boolean isStatsUpdateAvailable() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_statsUpdateAvailable), false);
    }

    public String getMuteTobeChanged(){
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_muteTobeChanged), null);
    }

    public void setMuteTobeChanged(String val){
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_muteTobeChanged), val).apply();
    }

    /**
     * The last game ID is a string with fallback null. The last server ID below is a long with
     * fallback -1, so the two keys have different types and fallbacks.
     */
    public void setLastGameId(String id) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_lastGameId), id).apply();
    }

    public String getLastGameId() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_lastGameId), null);
    }

    public void setLastServerId(long id) {
        prefs.edit().putLong(LudoApp.getAppContext().getString(R.string.preferences_lastServerId), id).apply();
    }

    /**
     * Returns -1 when no server ID has been stored, which is distinct from any stored 0.
     */
    public long getLastServerId() {
        return prefs.getLong(LudoApp.getAppContext().getString(R.string.preferences_lastServerId), -1);
    }

    /**
     * Returns 3 when no board has been chosen.
     */
    public int getSelectedGameBoard() {
        return prefs.getInt(LudoApp.getAppContext().getString(R.string.preferences_selectedGameBoard), 3);
    }

    public void setSelectedGameBoard(int gameBoard) {
        prefs.edit().putInt(LudoApp.getAppContext().getString(R.string.preferences_selectedGameBoard), gameBoard).apply();
    }

    public void setSavedApps(String pkg) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_savedApps), pkg).apply();
    }

    /**
     * Falls back to the one-character string "2" rather than null, so callers never receive null
     * from this getter.
     */
    public String getSavedApps() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_savedApps), "2");
    }

    /**
     * The terms flag defaults to false until it is accepted and stored as true.
     */
    public void setTermsAndConditions(boolean tnc) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_tNc), tnc).apply();
    }

    public boolean isTermsAndConditions() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_tNc), false);
    }

    public boolean isUserLearnedNewFeatures() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedNewFeatures), false);
    }

    public void setUserLearnedNewFeatures(boolean val) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedNewFeatures), val).apply();
    }

    /**
     * Defaults to true, unlike most flags in this group.
     */
    public boolean isUpdateFcmServer() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_updateFcmServer), true);
    }

    public void setUpdateFcmServer(boolean val) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_updateFcmServer), val).apply();
    }

    /**
     * Each of these analytics keys keeps a single game ID; a later write replaces it, and null
     * removes it.
     */
    public String getLastGameOverAnalyticsForGameId() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_LastGameOverAnalyticsForGameId), null);
    }

    public void setLastGameOverAnalyticsForGameId(String gameId) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_LastGameOverAnalyticsForGameId), gameId).apply();
    }

    public String getLastGameStartedAnalyticsForGameId() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_LastGameStartedAnalyticsForGameId), null);
    }

    public void setLastGameStartedAnalyticsForGameId(String gameId) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_LastGameStartedAnalyticsForGameId), gameId).apply();
    }

    public void setLastGameReceivedAnalyticsForGameId(String gameId) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_LastGameReceivedAnalyticsForGameId), gameId).apply();
    }

    public boolean isUserLearnedSettings() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedSettings), false);
    }

    /**
     * Takes no argument and always writes true. This class has no method that stores false here,
     * so once set, the getter stays true unless the file is cleared.
     */
    public void setUserLearnedSettings() {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedSettings), true).apply();
    }

    public boolean isUserLearnedTutorialVideo() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedTutorialVideo), false);
    }

    /**
     * Also writes only true, with the same one-way behaviour as setUserLearnedSettings.
     */
    public void setUserLearnedTutorialVideo() {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedTutorialVideo), true).apply();
    }

    /**
     * A count kept as a string with fallback null, not as an int, so reading it with getInt would
     * throw.
     */
    public String getCurrentNotifCount() {
        return prefs.getString("preferences_currentNotifCount", null);
    }

    public void setCurrentNotifCount(String value) {
        prefs.edit().putString("preferences_currentNotifCount", value).apply();
    }

    /**
     * Returns 3 when unset; any int can be stored.
     */
    public int getNotificationCap() {
        return prefs.getInt("preferences_notificationCap", 3);
    }

    public void setNotificationCap(int value) {
        prefs.edit().putInt("preferences_notificationCap", value).apply();
    }

    /**
     * The date is kept as a string with fallback null, in whatever format the caller writes.
     */
    public String getLastBonusDate() {
        return prefs.getString("preferences_lastBonusDate", null);
    }

    public void setLastBonusDate(String value) {
        prefs.edit().putString("preferences_lastBonusDate", value).apply();
    }

    /**
     * The gold-active flag defaults to false.
     */
    public boolean isGoldActive() {
        return prefs.getBoolean("preferences_goldActive", false);
    }

    public void setGoldActive(boolean value) {
        prefs.edit().putBoolean("preferences_goldActive", value).apply();
    }

    /**
     * The limited-time start and end values and their local copies use four separate string keys.
     * Each falls back to null, and writing one does not change the others.
     */
    public String getGoldModeLimitedStartTime() {
        return prefs.getString("preferences_goldModeLimitedStartTime", null);
    }

    public void setGoldModeLimitedStartTime(String value) {
        prefs.edit().putString("preferences_goldModeLimitedStartTime", value).apply();
    }

    public String getGoldModeLimitedEndTime() {
        return prefs.getString("preferences_goldModeLimitedEndTime", null);
    }

    public void setGoldModeLimitedEndTime(String value) {
        prefs.edit().putString("preferences_goldModeLimitedEndTime", value).apply();
    }

    public String getLocalGoldModeLimitedStartTime() {
        return prefs.getString("preferences_localGoldModeLimitedStartTime", null);
    }

    public void setLocalGoldModeLimitedStartTime(String value) {
        prefs.edit().putString("preferences_localGoldModeLimitedStartTime", value).apply();
    }

    public String getLocalGoldModeLimitedEndTime() {
        return prefs.getString("preferences_localGoldModeLimitedEndTime", null);
    }

    public void setLocalGoldModeLimitedEndTime(String value) {
        prefs.edit().putString("preferences_localGoldModeLimitedEndTime", value).apply();
    }

    /**
     * Returns 5 when no unlock level is stored.
     */
    public int getGoldUnlockLevel() {
        return prefs.getInt("preferences_goldUnlockLevel", 5);
    }

    public void setGoldUnlockLevel(int value) {
        prefs.edit().putInt("preferences_goldUnlockLevel", value).apply();
    }

    /**
     * A record string with fallback null; the daily maximum below is a separate int with fallback
     * 2.
     */
    public String getRewardVideoNotificationRecord() {
        return prefs.getString("preferences_rewardVideoNotificationRecord", null);
    }

    public void setRewardVideoNotificationRecord(String value) {
        prefs.edit().putString("preferences_rewardVideoNotificationRecord", value).apply();
    }

    public int getMaxRewardVideoNotificationsPerDay() {
        return prefs.getInt("preferences_maxRewardVideoNotificationsPerDay", 2);
    }

    public void setMaxRewardVideoNotificationsPerDay(int value) {
        prefs.edit().putInt("preferences_maxRewardVideoNotificationsPerDay", value).apply();
    }

    public String getWatchedRewardVideosRecord() {
        return prefs.getString("preferences_watchedRewardVideosRecord", null);
    }

    public void setWatchedRewardVideosRecord(String value) {
        prefs.edit().putString("preferences_watchedRewardVideosRecord", value).apply();
    }

    /**
     * Defaults to false. Nothing in this class resets it, so any daily reset must be written by
     * callers.
     */
    public boolean isDailyVideoBonusClaimed() {
        return prefs.getBoolean("preferences_dailyVideoBonusClaimed", false);
    }

    public void setDailyVideoBonusClaimed(boolean value) {
        prefs.edit().putBoolean("preferences_dailyVideoBonusClaimed", value).apply();
    }

    public String getLeagueData() {
        return prefs.getString("preferences_leagueData", null);
    }

    public void setLeagueData(String value) {
        prefs.edit().putString("preferences_leagueData", value).apply();
    }

    /**
     * Returns 50 when no buddy limit is stored.
     */
    public int getBuddyLimit() {
        return prefs.getInt("preferences_buddyLimit", 50);
    }

    public void setBuddyLimit(int value) {
        prefs.edit().putInt("preferences_buddyLimit", value).apply();
    }

    public boolean isNotificationReceived() {
        return prefs.getBoolean("preferences_notificationReceived", false);
    }

    public void setNotificationReceived(boolean value) {
        prefs.edit().putBoolean("preferences_notificationReceived", value).apply();
    }

    /**
     * Test dice default to false.
     */
    public boolean isTestDice() {
        return prefs.getBoolean("preferences_testDice", false);
    }

    public void setTestDice(boolean value) {
        prefs.edit().putBoolean("preferences_testDice", value).apply();
    }

    /**
     * Returns 0 when unset. The setter does not limit the value to 0 to 100, so any int is stored
     * as given.
     */
    public int getAssistedRollPercent() {
        return prefs.getInt("preferences_assistedRollPercent", 0);
    }

    public void setAssistedRollPercent(int value) {
        prefs.edit().putInt("preferences_assistedRollPercent", value).apply();
    }

    /**
     * Returns null, not an empty set, when nothing is stored. The set comes straight from
     * SharedPreferences, so change a copy and pass it to setSavedBuddies rather than mutating the
     * returned set.
     */
    public Set<String> getSavedBuddies() {
        return prefs.getStringSet("preferences_savedBuddies", null);
    }

    /**
     * Stores the given set; passing null removes the key, and the getter then returns null.
     */
    public void setSavedBuddies(Set<String> buddies) {
        prefs.edit().putStringSet("preferences_savedBuddies", buddies).apply();
    }

    /**
     * The rewarded-video timeline as Gson JSON of RewardItem2. Until one is stored, a default
     * timeline of five steps is returned.
     */
    public List<RewardItem2> getVideoRewards() {
        String json = prefs.getString("preferences_videoRewards", null);
        // When nothing is stored, this built-in JSON is parsed instead. It gives five items with
        // ids 1 to 5: COIN rewards of 100, 200 and 300, and GEM rewards of 1 and 2.
        if (json == null) {
            json = "[{\"id\":1,\"reward\":100,\"type\":\"COIN\",\"imageId\":1},"
                    + "{\"id\":2,\"reward\":200,\"type\":\"COIN\",\"imageId\":2},"
                    + "{\"id\":3,\"reward\":1,\"type\":\"GEM\",\"imageId\":3},"
                    + "{\"id\":4,\"reward\":300,\"type\":\"COIN\",\"imageId\":4},"
                    + "{\"id\":5,\"reward\":2,\"type\":\"GEM\",\"imageId\":5}]";
        }
        // The anonymous TypeToken subclass carries the generic List type, so Gson builds
        // RewardItem2 elements instead of maps. A new list is parsed on every call, so changes to
        // it are not stored, and malformed stored text makes this call throw.
        return new Gson().fromJson(json, new TypeToken<List<RewardItem2>>() {}.getType());
    }

    /**
     * Stores the text without checking it; it is parsed only when getVideoRewards runs. Passing
     * null removes the key, and the built-in five-item list then returns.
     */
    public void setVideoRewards(String json) {
        prefs.edit().putString("preferences_videoRewards", json).apply();
    }

    /**
     * Returns 0 when no gold room bet ID is stored.
     */
    public int getGoldRoomBetId() {
        return prefs.getInt("preferences_goldRoomBetId", 0);
    }

    public void setGoldRoomBetId(int value) {
        prefs.edit().putInt("preferences_goldRoomBetId", value).apply();
    }

    /**
     * Each auto-play, audio-chat and gold-room key below holds a single match ID string with no
     * history. It is null until written, and writing null removes it.
     */
    public String getAutoPlayEligibleMatchId() {
        return prefs.getString("preferences_autoPlayEligibleMatchId", null);
    }

    public void setAutoPlayEligibleMatchId(String value) {
        prefs.edit().putString("preferences_autoPlayEligibleMatchId", value).apply();
    }

    public String getAutoPlayUsedMatchId() {
        return prefs.getString("preferences_autoPlayUsedMatchId", null);
    }

    public void setAutoPlayUsedMatchId(String value) {
        prefs.edit().putString("preferences_autoPlayUsedMatchId", value).apply();
    }

    public String getAutoPlayCompletedMatchId() {
        return prefs.getString("preferences_autoPlayCompletedMatchId", null);
    }

    public void setAutoPlayCompletedMatchId(String value) {
        prefs.edit().putString("preferences_autoPlayCompletedMatchId", value).apply();
    }

    public String getAudioChatEligibleMatchId() {
        return prefs.getString("preferences_audioChatEligibleMatchId", null);
    }

    public void setAudioChatEligibleMatchId(String value) {
        prefs.edit().putString("preferences_audioChatEligibleMatchId", value).apply();
    }

    public String getAudioChatUsedMatchId() {
        return prefs.getString("preferences_audioChatUsedMatchId", null);
    }

    public void setAudioChatUsedMatchId(String value) {
        prefs.edit().putString("preferences_audioChatUsedMatchId", value).apply();
    }

    public String getAudioChatMutedMatchId() {
        return prefs.getString("preferences_audioChatMutedMatchId", null);
    }

    public void setAudioChatMutedMatchId(String value) {
        prefs.edit().putString("preferences_audioChatMutedMatchId", value).apply();
    }

    public String getGoldRoomMatchedMatchId() {
        return prefs.getString("preferences_goldRoomMatchedMatchId", null);
    }

    public void setGoldRoomMatchedMatchId(String value) {
        prefs.edit().putString("preferences_goldRoomMatchedMatchId", value).apply();
    }

    public String getGoldRoomGameOverMatchId() {
        return prefs.getString("preferences_goldRoomGameOverMatchId", null);
    }

    public void setGoldRoomGameOverMatchId(String value) {
        prefs.edit().putString("preferences_goldRoomGameOverMatchId", value).apply();
    }

    /**
     * The referral and invitee codes are separate string keys, each null until written.
     */
    public String getReferralCode() {
        return prefs.getString("preferences_referralCode", null);
    }

    public void setReferralCode(String value) {
        prefs.edit().putString("preferences_referralCode", value).apply();
    }

    public String getInviteeCode() {
        return prefs.getString("preferences_inviteeCode", null);
    }

    public void setInviteeCode(String value) {
        prefs.edit().putString("preferences_inviteeCode", value).apply();
    }

    public String getAiMatchData() {
        return prefs.getString("preferences_aiMatchData", null);
    }

    public void setAiMatchData(String value) {
        prefs.edit().putString("preferences_aiMatchData", value).apply();
    }

    /**
     * A long with fallback 0L, so it must not be read as an int.
     */
    public long getReferralReward() {
        return prefs.getLong("preferences_referralReward", 0L);
    }

    public void setReferralReward(long value) {
        prefs.edit().putLong("preferences_referralReward", value).apply();
    }

    public String getCLeagueData() {
        return prefs.getString("preferences_cLeagueData", null);
    }

    public void setCLeagueData(String value) {
        prefs.edit().putString("preferences_cLeagueData", value).apply();
    }

    /**
     * The required league level defaults to 5, the maximum reward rank to 3 and the badge rank to
     * 0, each under its own key.
     */
    public int getRequiredLeagueLevel() {
        return prefs.getInt("preferences_requiredLeagueLevel", 5);
    }

    public void setRequiredLeagueLevel(int value) {
        prefs.edit().putInt("preferences_requiredLeagueLevel", value).apply();
    }

    public int getMaxLeagueRewardRank() {
        return prefs.getInt("preferences_maxLeagueRewardRank", 3);
    }

    public void setMaxLeagueRewardRank(int value) {
        prefs.edit().putInt("preferences_maxLeagueRewardRank", value).apply();
    }

    public int getLeagueBadgeRank() {
        return prefs.getInt("preferences_leagueBadgeRank", 0);
    }

    public void setLeagueBadgeRank(int value) {
        prefs.edit().putInt("preferences_leagueBadgeRank", value).apply();
    }

    /**
     * Defaults to false.
     */
    public boolean isCanClaimLeagueData() {
        return prefs.getBoolean("preferences_canClaimLeagueData", false);
    }

    public void setCanClaimLeagueData(boolean value) {
        prefs.edit().putBoolean("preferences_canClaimLeagueData", value).apply();
    }

    public String getClaimedRewardLeague() {
        return prefs.getString("preferences_claimedRewardLeague", null);
    }

    public void setClaimedRewardLeague(String value) {
        prefs.edit().putString("preferences_claimedRewardLeague", value).apply();
    }

    /**
     * Returns 1 when unset. getGemAdReward also falls back to 1, but uses a different key.
     */
    public int getRewardedGemsCount() {
        return prefs.getInt("preferences_rewardedGemsCount", 1);
    }

    public void setRewardedGemsCount(int value) {
        prefs.edit().putInt("preferences_rewardedGemsCount", value).apply();
    }

    public boolean isAudioPermissionGranted() {
        return prefs.getBoolean("preferences_audioPermissionGranted", false);
    }

    public void setAudioPermissionGranted(boolean value) {
        prefs.edit().putBoolean("preferences_audioPermissionGranted", value).apply();
    }

    /**
     * Defaults to true. The only writer in this class is disableAutoOnAudioPermission, which
     * stores false, so once disabled it stays false.
     */
    public boolean isAutoOnAudioPermission() {
        return prefs.getBoolean("preferences_autoOnAudioPermission", true);
    }

    /**
     * Showing earnings defaults to true.
     */
    public boolean isShowEarnings() {
        return prefs.getBoolean("preferences_showEarnings", true);
    }

    public void setShowEarnings(boolean value) {
        prefs.edit().putBoolean("preferences_showEarnings", value).apply();
    }

    public boolean isMapUser() {
        return prefs.getBoolean("preferences_mapUser", false);
    }

    public void setMapUser(boolean value) {
        prefs.edit().putBoolean("preferences_mapUser", value).apply();
    }

    /**
     * Fetching the mute list defaults to true.
     */
    public boolean isFetchMuteList() {
        return prefs.getBoolean("preferences_fetchMuteList", true);
    }

    public void setFetchMuteList(boolean value) {
        prefs.edit().putBoolean("preferences_fetchMuteList", value).apply();
    }

    public boolean isMultiplayerTutorialPending() {
        return prefs.getBoolean("preferences_multiplayerTutorialPending", false);
    }

    public void setMultiplayerTutorialPending(boolean value) {
        prefs.edit().putBoolean("preferences_multiplayerTutorialPending", value).apply();
    }

    /**
     * clearResetLeague also writes this key, always with false.
     */
    public boolean isResetLeague() {
        return prefs.getBoolean("preferences_resetLeague", false);
    }

    public void setResetLeague(boolean value) {
        prefs.edit().putBoolean("preferences_resetLeague", value).apply();
    }

    public String getClaimingWeekId() {
        return prefs.getString("preferences_claimingWeekId", null);
    }

    public void setClaimingWeekId(String value) {
        prefs.edit().putString("preferences_claimingWeekId", value).apply();
    }

    /**
     * These game and game-over interstitial keys and native ad keys fall back to "", like the ad
     * keys above, and their setters store null or empty input as given.
     */
    public String getGameInterstitialAdKey() {
        return prefs.getString("preferences_GameInterstitialAdKey", "");
    }

    public void setGameInterstitialAdKey(String value) {
        prefs.edit().putString("preferences_GameInterstitialAdKey", value).apply();
    }

    public String getGameOverInterstitialAdKey() {
        return prefs.getString("preferences_GameOverInterstitialAdKey", "");
    }

    public void setGameOverInterstitialAdKey(String value) {
        prefs.edit().putString("preferences_GameOverInterstitialAdKey", value).apply();
    }

    public String getGameScreenNativeAdKey() {
        return prefs.getString("preferences_GameScreenNativeAdKey", "");
    }

    public void setGameScreenNativeAdKey(String value) {
        prefs.edit().putString("preferences_GameScreenNativeAdKey", value).apply();
    }

    public String getExitPopupNativeAdKey() {
        return prefs.getString("preferences_ExitPopupNativeAdKey", "");
    }

    public void setExitPopupNativeAdKey(String value) {
        prefs.edit().putString("preferences_ExitPopupNativeAdKey", value).apply();
    }

    /**
     * These native and interstitial ad IDs each fall back to one fixed built-in ID. Unlike the ad
     * IDs above, they have no build-type branch, and their setters have no empty-string guard.
     */
    public String getGameScreenNativeAdId() {
        return prefs.getString("preferences_GameScreenNativeAdId", "<GAME_SCREEN_NATIVE_AD_UNIT_ID>");
    }

    public void setGameScreenNativeAdId(String value) {
        prefs.edit().putString("preferences_GameScreenNativeAdId", value).apply();
    }

    public String getExitPopupNativeAdId() {
        return prefs.getString("preferences_ExitPopupNativeAdId", "<EXIT_POPUP_NATIVE_AD_UNIT_ID>");
    }

    public void setExitPopupNativeAdId(String value) {
        prefs.edit().putString("preferences_ExitPopupNativeAdId", value).apply();
    }

    public String getGameInterstitialAdId() {
        return prefs.getString("preferences_GameInterstitialAdId", "<GAME_INTERSTITIAL_AD_UNIT_ID>");
    }

    public void setGameInterstitialAdId(String value) {
        prefs.edit().putString("preferences_GameInterstitialAdId", value).apply();
    }

    public String getGameOverInterstitialAdId() {
        return prefs.getString("preferences_GameOverInterstitialAdId", "<GAME_OVER_INTERSTITIAL_AD_UNIT_ID>");
    }

    public void setGameOverInterstitialAdId(String value) {
        prefs.edit().putString("preferences_GameOverInterstitialAdId", value).apply();
    }

    public String getGemRewardedAdId() {
        return prefs.getString("preferences_GemRewardedAdId", "<GEM_REWARDED_AD_UNIT_ID>");
    }

    public void setGemRewardedAdId(String value) {
        prefs.edit().putString("preferences_GemRewardedAdId", value).apply();
    }

    public String getNativeAdId() {
        return prefs.getString("preferences_NativeAdId", "<NATIVE_AD_UNIT_ID>");
    }

    public void setNativeAdId(String value) {
        prefs.edit().putString("preferences_NativeAdId", value).apply();
    }

    /**
     * Falls back to a fixed built-in app ID, with no build-type branch.
     */
    public String getAdsAppId() {
        return prefs.getString("preferences_AdsAppId", "<ADS_APP_ID>");
    }

    public void setAdsAppId(String value) {
        prefs.edit().putString("preferences_AdsAppId", value).apply();
    }

    /**
     * Returns -1 when unset, so an unset value differs from any stored 0 or 1.
     */
    public int getNpaActive() {
        return prefs.getInt("preferences_npaActive", -1);
    }

    public void setNpaActive(int value) {
        prefs.edit().putInt("preferences_npaActive", value).apply();
    }

    /**
     * Native ads default to true, banner ads everywhere to false and the exit interstitial to
     * true, each under its own key.
     */
    public boolean isShowNativeAds() {
        return prefs.getBoolean("preferences_showNativeAds", true);
    }

    public void setShowNativeAds(boolean value) {
        prefs.edit().putBoolean("preferences_showNativeAds", value).apply();
    }

    public boolean isShowBannerAdsEverywhere() {
        return prefs.getBoolean("preferences_showBannerAdsEverywhere", false);
    }

    public void setShowBannerAdsEverywhere(boolean value) {
        prefs.edit().putBoolean("preferences_showBannerAdsEverywhere", value).apply();
    }

    public boolean isShowExitInterstitial() {
        return prefs.getBoolean("preferences_showExitInterstitial", true);
    }

    public void setShowExitInterstitial(boolean value) {
        prefs.edit().putBoolean("preferences_showExitInterstitial", value).apply();
    }

    /**
     * A long interval with fallback 0L.
     */
    public long getInterstitialInterval() {
        return prefs.getLong("preferences_interstitialInterval", 0L);
    }

    public void setInterstitialInterval(long value) {
        prefs.edit().putLong("preferences_interstitialInterval", value).apply();
    }

    /**
     * Returns 2 when unset, the same fallback as the home and exit ad frequencies, but under a
     * separate key.
     */
    public int getGameStartAdsFrequency() {
        return prefs.getInt("preferences_gameStartAdsFrequency", 2);
    }

    public void setGameStartAdsFrequency(int value) {
        prefs.edit().putInt("preferences_gameStartAdsFrequency", value).apply();
    }

    /**
     * The game interstitial is enabled by default.
     */
    public boolean isGameInterstitialEnabled() {
        return prefs.getBoolean("preferences_gameInterstitialEnabled", true);
    }

    public void setGameInterstitialEnabled(boolean value) {
        prefs.edit().putBoolean("preferences_gameInterstitialEnabled", value).apply();
    }

    /**
     * The tutorial event flag defaults to false, and the event string below falls back to "".
     */
    public boolean isTutorialEventEnabled() {
        return prefs.getBoolean("preferences_tutorialEventEnabled", false);
    }

    public void setTutorialEventEnabled(boolean value) {
        prefs.edit().putBoolean("preferences_tutorialEventEnabled", value).apply();
    }

    public String getTutorialEvent() {
        return prefs.getString("preferences_tutorialEvent", "");
    }

    public void setTutorialEvent(String value) {
        prefs.edit().putString("preferences_tutorialEvent", value).apply();
    }

    /**
     * Stored as a string with fallback null; nothing here parses it as a date.
     */
    public String getFirstInstallDate() {
        return prefs.getString("preferences_firstInstallDate", null);
    }

    public void setFirstInstallDate(String value) {
        prefs.edit().putString("preferences_firstInstallDate", value).apply();
    }

    public String getLastLoggedUid() {
        return prefs.getString("preferences_lastLoggedUid", null);
    }

    public void setLastLoggedUid(String value) {
        prefs.edit().putString("preferences_lastLoggedUid", value).apply();
    }

    /**
     * An int with fallback 0. getLeagueScoreToBeSent below is a long, so their keys must keep
     * their own types.
     */
    public int getLastRemovedLeagueAt() {
        return prefs.getInt("preferences_lastRemovedLeagueAt", 0);
    }

    public void setLastRemovedLeagueAt(int value) {
        prefs.edit().putInt("preferences_lastRemovedLeagueAt", value).apply();
    }

    public long getLeagueScoreToBeSent() {
        return prefs.getLong("preferences_leagueScoreToBeSent", 0L);
    }

    public void setLeagueScoreToBeSent(long value) {
        prefs.edit().putLong("preferences_leagueScoreToBeSent", value).apply();
    }

    public int getLeagueStatus() {
        return prefs.getInt("preferences_leagueStatus", 0);
    }

    public void setLeagueStatus(int value) {
        prefs.edit().putInt("preferences_leagueStatus", value).apply();
    }

    /**
     * The non-buyer dialog values use four keys: coins (fallback 0), the per-day limit (fallback
     * 1), today's count (fallback 0) and the date string (fallback null). Nothing here resets
     * today's count when the date changes, so callers that compare dates must also write the
     * count.
     */
    public int getNonBuyerDialogCoins() {
        return prefs.getInt("preferences_nonBuyerDialogCoins", 0);
    }

    public void setNonBuyerDialogCoins(int value) {
        prefs.edit().putInt("preferences_nonBuyerDialogCoins", value).apply();
    }

    public int getNonBuyerDialogInADay() {
        return prefs.getInt("preferences_nonBuyerDialogInADay", 1);
    }

    public void setNonBuyerDialogInADay(int value) {
        prefs.edit().putInt("preferences_nonBuyerDialogInADay", value).apply();
    }

    public int getNonBuyerDialogShowToday() {
        return prefs.getInt("preferences_nonBuyerDialogShowToday", 0);
    }

    public void setNonBuyerDialogShowToday(int value) {
        prefs.edit().putInt("preferences_nonBuyerDialogShowToday", value).apply();
    }

    public String getNonBuyerDialogTodayDate() {
        return prefs.getString("preferences_nonBuyerDialogTodayDate", null);
    }

    public void setNonBuyerDialogTodayDate(String value) {
        prefs.edit().putString("preferences_nonBuyerDialogTodayDate", value).apply();
    }

    public String getPreviousScoreData() {
        return prefs.getString("preferences_previousScoreData", null);
    }

    public void setPreviousScoreData(String value) {
        prefs.edit().putString("preferences_previousScoreData", value).apply();
    }

    /**
     * Returns 0 when no purchase state is stored.
     */
    public int getPurchaseState() {
        return prefs.getInt("preferences_purchaseState", 0);
    }

    public void setPurchaseState(int value) {
        prefs.edit().putInt("preferences_purchaseState", value).apply();
    }

    public String getRefererId() {
        return prefs.getString("preferences_refererId", null);
    }

    public void setRefererId(String value) {
        prefs.edit().putString("preferences_refererId", value).apply();
    }

    /**
     * The date for logs is a string and the day for logs is a long, under two separate keys, so
     * one can change without the other.
     */
    public String getSavedDateForLogs() {
        return prefs.getString("preferences_savedDateForLogs", null);
    }

    public void setSavedDateForLogs(String value) {
        prefs.edit().putString("preferences_savedDateForLogs", value).apply();
    }

    public long getSavedDayForLogs() {
        return prefs.getLong("preferences_savedDayForLogs", 0L);
    }

    public void setSavedDayForLogs(long value) {
        prefs.edit().putLong("preferences_savedDayForLogs", value).apply();
    }

    public String getStoredFbId() {
        return prefs.getString("preferences_storedFbId", null);
    }

    public void setStoredFbId(String value) {
        prefs.edit().putString("preferences_storedFbId", value).apply();
    }

    /**
     * Defaults to false.
     */
    public boolean isReferralAvailable() {
        return prefs.getBoolean("preferences_referralAvailable", false);
    }

    public void setReferralAvailable(boolean value) {
        prefs.edit().putBoolean("preferences_referralAvailable", value).apply();
    }

    public boolean isSavedLeagueState() {
        return prefs.getBoolean("preferences_savedLeagueState", false);
    }

    public void setSavedLeagueState(boolean value) {
        prefs.edit().putBoolean("preferences_savedLeagueState", value).apply();
    }

    public String getAiMatchState() {
        return prefs.getString("preferences_aiMatchState", null);
    }

    public void setAiMatchState(String value) {
        prefs.edit().putString("preferences_aiMatchState", value).apply();
    }

    /**
     * Returns 0 when unset; no range check is applied.
     */
    public int getFavouredDiceProb() {
        return prefs.getInt("preferences_favouredDiceProb", 0);
    }

    public void setFavouredDiceProb(int value) {
        prefs.edit().putInt("preferences_favouredDiceProb", value).apply();
    }

    /**
     * A long with fallback 0L.
     */
    public long getFbGems() {
        return prefs.getLong("preferences_fbGems", 0L);
    }

    public void setFbGems(long value) {
        prefs.edit().putLong("preferences_fbGems", value).apply();
    }

    /**
     * isFetchGameConsts defaults to true and isGameConstFetched to false. They are separate keys,
     * so writing one leaves the other unchanged.
     */
    public boolean isFetchGameConsts() {
        return prefs.getBoolean("preferences_fetchGameConsts", true);
    }

    public void setFetchGameConsts(boolean value) {
        prefs.edit().putBoolean("preferences_fetchGameConsts", value).apply();
    }

    public boolean isGameConstFetched() {
        return prefs.getBoolean("preferences_gameConstFetched", false);
    }

    public void setGameConstFetched(boolean value) {
        prefs.edit().putBoolean("preferences_gameConstFetched", value).apply();
    }

    public String getFloatingButtonData() {
        return prefs.getString("preferences_floatingButtonData", null);
    }

    public void setFloatingButtonData(String value) {
        prefs.edit().putString("preferences_floatingButtonData", value).apply();
    }

    /**
     * Forced refresh defaults to false.
     */
    public boolean isForceRefresh() {
        return prefs.getBoolean("preferences_forceRefresh", false);
    }

    public void setForceRefresh(boolean value) {
        prefs.edit().putBoolean("preferences_forceRefresh", value).apply();
    }

    public boolean isFtuStatus() {
        return prefs.getBoolean("preferences_ftuStatus", false);
    }

    public void setFtuStatus(boolean value) {
        prefs.edit().putBoolean("preferences_ftuStatus", value).apply();
    }

    /**
     * Returns 2 when no lobby type is stored.
     */
    public int getGoldRoomLobbyType() {
        return prefs.getInt("preferences_goldRoomLobbyType", 2);
    }

    public void setGoldRoomLobbyType(int value) {
        prefs.edit().putInt("preferences_goldRoomLobbyType", value).apply();
    }

    public String getGreedyAds() {
        return prefs.getString("preferences_greedyAds", null);
    }

    public void setGreedyAds(String value) {
        prefs.edit().putString("preferences_greedyAds", value).apply();
    }

    /**
     * An int with fallback 0. It is a different key from the leaderboard string returned by
     * getLeaderboard.
     */
    public int getLeaderBoardActive() {
        return prefs.getInt("preferences_leaderBoardActive", 0);
    }

    public void setLeaderBoardActive(int value) {
        prefs.edit().putInt("preferences_leaderBoardActive", value).apply();
    }

    public String getLeagueRewardData() {
        return prefs.getString("preferences_leagueRewardData", null);
    }

    public void setLeagueRewardData(String value) {
        prefs.edit().putString("preferences_leagueRewardData", value).apply();
    }

    /**
     * Returns 3 when no undo limit is stored.
     */
    public int getMaxUndo() {
        return prefs.getInt("preferences_maxUndo", 3);
    }

    public void setMaxUndo(int value) {
        prefs.edit().putInt("preferences_maxUndo", value).apply();
    }

    public String getPromotionalQueue() {
        return prefs.getString("preferences_promotionalQueue", null);
    }

    public void setPromotionalQueue(String value) {
        prefs.edit().putString("preferences_promotionalQueue", value).apply();
    }

    /**
     * Returns 0 when unset.
     */
    public int getRewardedGemsAdsCount() {
        return prefs.getInt("preferences_rewardedGemsAdsCount", 0);
    }

    public void setRewardedGemsAdsCount(int value) {
        prefs.edit().putInt("preferences_rewardedGemsAdsCount", value).apply();
    }

    /**
     * Returns 30 when unset; the unit is not checked here.
     */
    public int getStatsRefreshMinutes() {
        return prefs.getInt("preferences_statsRefreshMinutes", 30);
    }

    public void setStatsRefreshMinutes(int value) {
        prefs.edit().putInt("preferences_statsRefreshMinutes", value).apply();
    }

    /**
     * The undo cost is a string with fallback null, not a number, so callers parse it themselves.
     */
    public String getUndoCost() {
        return prefs.getString("preferences_undoCost", null);
    }

    public void setUndoCost(String value) {
        prefs.edit().putString("preferences_undoCost", value).apply();
    }

    /**
     * This app-level undo flag defaults to true. isUserEnabledUndo also defaults to true but uses
     * a separate key.
     */
    public boolean isUndoEnabledForApp() {
        return prefs.getBoolean("preferences_undoEnabledForApp", true);
    }

    public void setUndoEnabledForApp(boolean value) {
        prefs.edit().putBoolean("preferences_undoEnabledForApp", value).apply();
    }

    /**
     * A long with fallback 0L.
     */
    public long getUndoTime() {
        return prefs.getLong("preferences_undoTime", 0L);
    }

    public void setUndoTime(long value) {
        prefs.edit().putLong("preferences_undoTime", value).apply();
    }

    public boolean isWelcomePending() {
        return prefs.getBoolean("preferences_welcomePending", false);
    }

    public void setWelcomePending(boolean value) {
        prefs.edit().putBoolean("preferences_welcomePending", value).apply();
    }

    /**
     * Returns 0 when unset; callers read, add one and write back.
     */
    public int getHomeVisitCount() {
        return prefs.getInt("preferences_homeVisitCount", 0);
    }

    public void setHomeVisitCount(int value) {
        prefs.edit().putInt("preferences_homeVisitCount", value).apply();
    }

    public long getLastPopupTime() {
        return prefs.getLong("preferences_lastPopupTime", 0L);
    }

    public void setLastPopupTime(long value) {
        prefs.edit().putLong("preferences_lastPopupTime", value).apply();
    }

    public String getUserUid() {
        return prefs.getString("preferences_userUid", null);
    }

    public void setUserUid(String value) {
        prefs.edit().putString("preferences_userUid", value).apply();
    }

    /**
     * Kept as raw JSON text; unlike getUserStats, nothing here parses it.
     */
    public String getSavedGameJson() {
        return prefs.getString("preferences_savedGameJson", null);
    }

    public void setSavedGameJson(String value) {
        prefs.edit().putString("preferences_savedGameJson", value).apply();
    }

    public String getUndoGameId() {
        return prefs.getString("preferences_undoGameId", null);
    }

    public void setUndoGameId(String value) {
        prefs.edit().putString("preferences_undoGameId", value).apply();
    }

    /**
     * Undo attempts and room attempts are separate int counters, each with fallback 0.
     */
    public int getUndoAttempts() {
        return prefs.getInt("preferences_undoAttempts", 0);
    }

    public void setUndoAttempts(int value) {
        prefs.edit().putInt("preferences_undoAttempts", value).apply();
    }

    public int getRoomAttempts() {
        return prefs.getInt("preferences_roomAttempts", 0);
    }

    public void setRoomAttempts(int value) {
        prefs.edit().putInt("preferences_roomAttempts", value).apply();
    }

    public String getVersionLeadGameId() {
        return prefs.getString("preferences_versionLeadGameId", null);
    }

    public void setVersionLeadGameId(String value) {
        prefs.edit().putString("preferences_versionLeadGameId", value).apply();
    }

    /**
     * Uses a literal key, separate from the resource-keyed isRewardedAction, so the two flags can
     * disagree.
     */
    public boolean isNewRewardedAction() {
        return prefs.getBoolean("preferences_newRewardedAction", false);
    }

    public void setNewRewardedAction(boolean value) {
        prefs.edit().putBoolean("preferences_newRewardedAction", value).apply();
    }

    /**
     * The seen count is stored as a string with fallback "" rather than null.
     */
    public String getNewRewardedAdSeenCount() {
        return prefs.getString("preferences_newRewardedAdSeenCount", "");
    }

    public void setNewRewardedAdSeenCount(String value) {
        prefs.edit().putString("preferences_newRewardedAdSeenCount", value).apply();
    }

    public int getNewRewardedAdAttemptState() {
        return prefs.getInt("preferences_newRewardedAdAttemptState", 0);
    }

    public void setNewRewardedAdAttemptState(int value) {
        prefs.edit().putInt("preferences_newRewardedAdAttemptState", value).apply();
    }

    /**
     * Returns 0 when unset.
     */
    public int getRewardedActionCount() {
        return prefs.getInt("preferences_rewardedActionCount", 0);
    }

    public void setRewardedActionCount(int value) {
        prefs.edit().putInt("preferences_rewardedActionCount", value).apply();
    }

    public int getConsecutiveReviewAttempts() {
        return prefs.getInt("preferences_consecutiveReviewAttempts", 0);
    }

    public void setConsecutiveReviewAttempts(int value) {
        prefs.edit().putInt("preferences_consecutiveReviewAttempts", value).apply();
    }

    public boolean isUserJoinedOnFb() {
        return prefs.getBoolean("preferences_userJoinedOnFb", false);
    }

    public void setUserJoinedOnFb(boolean value) {
        prefs.edit().putBoolean("preferences_userJoinedOnFb", value).apply();
    }

    /**
     * Gold room ready defaults to false, and gold room entries to 0.
     */
    public boolean isGoldRoomReady() {
        return prefs.getBoolean("preferences_goldRoomReady", false);
    }

    public void setGoldRoomReady(boolean value) {
        prefs.edit().putBoolean("preferences_goldRoomReady", value).apply();
    }

    public int getGoldRoomEntries() {
        return prefs.getInt("preferences_goldRoomEntries", 0);
    }

    public void setGoldRoomEntries(int value) {
        prefs.edit().putInt("preferences_goldRoomEntries", value).apply();
    }

    /**
     * A string with fallback null, separate from the int key behind getLeaderBoardActive.
     */
    public String getLeaderboard() {
        return prefs.getString("preferences_leaderboard", null);
    }

    public void setLeaderboard(String value) {
        prefs.edit().putString("preferences_leaderboard", value).apply();
    }

    public long getFacebookLoginBonus() {
        return prefs.getLong("preferences_facebookLoginBonus", 0L);
    }

    public void setFacebookLoginBonus(long value) {
        prefs.edit().putLong("preferences_facebookLoginBonus", value).apply();
    }

    /**
     * The gem ad count is a string with fallback null, and the gem ad reward below is an int with
     * fallback 1, so they need different accessors.
     */
    public String getGemAdCount() {
        return prefs.getString("preferences_gemAdCount", null);
    }

    public void setGemAdCount(String value) {
        prefs.edit().putString("preferences_gemAdCount", value).apply();
    }

    public int getGemAdReward() {
        return prefs.getInt("preferences_gemAdReward", 1);
    }

    public void setGemAdReward(int value) {
        prefs.edit().putInt("preferences_gemAdReward", value).apply();
    }

    /**
     * A long with fallback 0L.
     */
    public long getLastRewardedAdTime() {
        return prefs.getLong("preferences_lastRewardedAdTime", 0L);
    }

    public void setLastRewardedAdTime(long value) {
        prefs.edit().putLong("preferences_lastRewardedAdTime", value).apply();
    }

    /**
     * The last shown level falls back to 0 and the league intro level to 5.
     */
    public int getLastShownLevel() {
        return prefs.getInt("preferences_lastShownLevel", 0);
    }

    public void setLastShownLevel(int value) {
        prefs.edit().putInt("preferences_lastShownLevel", value).apply();
    }

    public int getLeagueIntroLevel() {
        return prefs.getInt("preferences_leagueIntroLevel", 5);
    }

    public void setLeagueIntroLevel(int value) {
        prefs.edit().putInt("preferences_leagueIntroLevel", value).apply();
    }

    public int getMenuStyle() {
        return prefs.getInt("preferences_menuStyle", 0);
    }

    public void setMenuStyle(int value) {
        prefs.edit().putInt("preferences_menuStyle", value).apply();
    }

    /**
     * The popup cooldown and popup interval are separate longs, each with fallback 0L.
     */
    public long getPopupCooldown() {
        return prefs.getLong("preferences_popupCooldown", 0L);
    }

    public void setPopupCooldown(long value) {
        prefs.edit().putLong("preferences_popupCooldown", value).apply();
    }

    public long getPopupInterval() {
        return prefs.getLong("preferences_popupInterval", 0L);
    }

    public void setPopupInterval(long value) {
        prefs.edit().putLong("preferences_popupInterval", value).apply();
    }

    public String getPromoData() {
        return prefs.getString("preferences_promoData", null);
    }

    public void setPromoData(String value) {
        prefs.edit().putString("preferences_promoData", value).apply();
    }

    /**
     * Returns 0 when unset.
     */
    public int getRewardedAdType() {
        return prefs.getInt("preferences_rewardedAdType", 0);
    }

    public void setRewardedAdType(int value) {
        prefs.edit().putInt("preferences_rewardedAdType", value).apply();
    }

    /**
     * The coin and gem pending flags are separate keys, both false until set.
     */
    public boolean isCoinRewardPending() {
        return prefs.getBoolean("preferences_coinRewardPending", false);
    }

    public void setCoinRewardPending(boolean value) {
        prefs.edit().putBoolean("preferences_coinRewardPending", value).apply();
    }

    public boolean isFirstLaunchPromptDone() {
        return prefs.getBoolean("preferences_firstLaunchPromptDone", false);
    }

    public void setFirstLaunchPromptDone(boolean value) {
        prefs.edit().putBoolean("preferences_firstLaunchPromptDone", value).apply();
    }

    public boolean isGemRewardPending() {
        return prefs.getBoolean("preferences_gemRewardPending", false);
    }

    public void setGemRewardPending(boolean value) {
        prefs.edit().putBoolean("preferences_gemRewardPending", value).apply();
    }

    /**
     * Home music is enabled by default; the disabled flag is false until set.
     */
    public boolean isHomeMusicDisabled() {
        return prefs.getBoolean("preferences_homeMusicDisabled", false);
    }

    public void setHomeMusicDisabled(boolean value) {
        prefs.edit().putBoolean("preferences_homeMusicDisabled", value).apply();
    }

    public boolean isLeagueIntroShown() {
        return prefs.getBoolean("preferences_leagueIntroShown", false);
    }

    public void setLeagueIntroShown(boolean value) {
        prefs.edit().putBoolean("preferences_leagueIntroShown", value).apply();
    }

    public boolean isLeagueResultPending() {
        return prefs.getBoolean("preferences_leagueResultPending", false);
    }

    public void setLeagueResultPending(boolean value) {
        prefs.edit().putBoolean("preferences_leagueResultPending", value).apply();
    }

    /**
     * Voice chat defaults to true.
     */
    public boolean isVoiceChatEnabled() {
        return prefs.getBoolean("preferences_voiceChatEnabled", true);
    }

    public void setVoiceChatEnabled(boolean value) {
        prefs.edit().putBoolean("preferences_voiceChatEnabled", value).apply();
    }

    public boolean isHomeVisible() {
        return prefs.getBoolean("preferences_homeVisible", false);
    }

    public void setHomeVisible(boolean value) {
        prefs.edit().putBoolean("preferences_homeVisible", value).apply();
    }

    public String getLastLeagueTier() {
        return prefs.getString("preferences_lastLeagueTier", null);
    }

    public void setLastLeagueTier(String value) {
        prefs.edit().putString("preferences_lastLeagueTier", value).apply();
    }

    /**
     * Returns 0 when no reward ad state is stored.
     */
    public int getRewardAdState() {
        return prefs.getInt("preferences_rewardAdState", 0);
    }

    public void setRewardAdState(int value) {
        prefs.edit().putInt("preferences_rewardAdState", value).apply();
    }

    /**
     * Reads preferences_fetchRewardAds with fallback true; setFetchRewardAds writes the same key.
     */
    public boolean shouldFetchRewardAds() {
        return prefs.getBoolean("preferences_fetchRewardAds", true);
    }

    public void setFetchRewardAds(boolean value) {
        prefs.edit().putBoolean("preferences_fetchRewardAds", value).apply();
    }

    /**
     * The only writer of preferences_autoOnAudioPermission in this class. It always stores false,
     * and no method here writes true back.
     */
    public void disableAutoOnAudioPermission() {
        prefs.edit().putBoolean("preferences_autoOnAudioPermission", false).apply();
    }

    /**
     * Delegates to setResetLeague(false), so it shares that key and its apply() behaviour.
     */
    public void clearResetLeague() {
        setResetLeague(false);
    }

    /**
     * Reads a resource-keyed flag through the passed Context; it is false until setLaunchedBefore
     * stores true.
     */
    public boolean hasLaunchedBefore(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_launchedBefore), false);
    }

    public void setLaunchedBefore(Context context, boolean value) {
        prefs.edit().putBoolean(context.getString(R.string.preference_launchedBefore), value).apply();
    }

    /**
     * Periodic popups default to true.
     */
    public boolean isPeriodicPopupEnabled(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_periodicPopupEnabled), true);
    }

    public void setPeriodicPopupEnabled(Context context, boolean value) {
        prefs.edit().putBoolean(context.getString(R.string.preference_periodicPopupEnabled), value).apply();
    }

    /**
     * Limited-sale product keys by slot, e.g. slot 3 is stored as preferences_limitedSaleKey_3.
     */
    public String getLimitedSaleKey(int slot) {
        return prefs.getString("preferences_limitedSaleKey_" + slot, null);
    }

    /**
     * Writes the same slot-suffixed key the getter reads. A null key removes only that slot and
     * leaves the others unchanged.
     */
    public void setLimitedSaleKey(int slot, String key) {
        prefs.edit().putString("preferences_limitedSaleKey_" + slot, key).apply();
    }

    /**
     * Unlike getVideoRewards, there is no built-in default: an absent key returns null, so callers
     * must check before iterating. The type argument and TypeToken tell Gson to build CostItem
     * elements.
     */
    public List<CostItem> getGiftData() {
        String json = prefs.getString("preferences_giftData", null);
        return json != null ? new Gson().<List<CostItem>>fromJson(json, new TypeToken<List<CostItem>>() {}.getType()) : null;
    }

    /**
     * Stores raw JSON text without checking it; malformed text causes an error only later, when
     * getGiftData parses it.
     */
    public void setGiftData(String json) {
        prefs.edit().putString("preferences_giftData", json).apply();
    }

    /**
     * Follows the same pattern as getGiftData for BollyDialog elements: null when absent, and a
     * new list parsed on each call.
     */
    public List<BollyDialog> getBollywoodDialogsData() {
        String json = prefs.getString("preferences_bollywoodDialogsData", null);
        return json != null ? new Gson().<List<BollyDialog>>fromJson(json, new TypeToken<List<BollyDialog>>() {}.getType()) : null;
    }

    public void setBollywoodDialogsData(String json) {
        prefs.edit().putString("preferences_bollywoodDialogsData", json).apply();
    }

    /**
     * The old, started and requested match keys and the dice and color keys below are independent
     * strings, each null until written.
     */
    public String getOldMatchId() {
        return prefs.getString("preferences_oldMatchId", null);
    }

    public void setOldMatchId(String value) {
        prefs.edit().putString("preferences_oldMatchId", value).apply();
    }

    public String getRolledDice() {
        return prefs.getString("preferences_rolledDice", null);
    }

    public void setRolledDice(String value) {
        prefs.edit().putString("preferences_rolledDice", value).apply();
    }

    public String getMatchColor() {
        return prefs.getString("preferences_matchColor", null);
    }

    public void setMatchColor(String value) {
        prefs.edit().putString("preferences_matchColor", value).apply();
    }

    public String getLastStartedMatch() {
        return prefs.getString("preferences_lastStartedMatch", null);
    }

    public void setLastStartedMatch(String value) {
        prefs.edit().putString("preferences_lastStartedMatch", value).apply();
    }

    public String getLastRequestedMatch() {
        return prefs.getString("preferences_lastRequestedMatch", null);
    }

    public void setLastRequestedMatch(String value) {
        prefs.edit().putString("preferences_lastRequestedMatch", value).apply();
    }

    public boolean isUserEnabledUndo() {
        return prefs.getBoolean("preferences_userEnabledUndo", true);
    }

    public void setUserEnabledUndo(boolean value) {
        prefs.edit().putBoolean("preferences_userEnabledUndo", value).apply();
    }

    /**
     * Defaults to false.
     */
    public boolean isUserSawAutoBot() {
        return prefs.getBoolean("preferences_userSawAutoBot", false);
    }

    public void setUserSawAutoBot(boolean value) {
        prefs.edit().putBoolean("preferences_userSawAutoBot", value).apply();
    }

    /**
     * The spammed match ID and blocked users are opaque strings with fallback null; their format
     * is left to the callers.
     */
    public String getSpammedMatchId() {
        return prefs.getString("preferences_spammedMatchId", null);
    }

    public void setSpammedMatchId(String value) {
        prefs.edit().putString("preferences_spammedMatchId", value).apply();
    }

    public String getBlockedUsers() {
        return prefs.getString("preferences_blockedUsers", null);
    }

    public void setBlockedUsers(String value) {
        prefs.edit().putString("preferences_blockedUsers", value).apply();
    }

    /**
     * Each tooltip counter has its own int key with fallback 0. Nothing here caps or increments
     * them, so callers read, add one and write back.
     */
    public int getProfileToolTipCount() {
        return prefs.getInt("preferences_profileToolTipCount", 0);
    }

    public void setProfileToolTipCount(int value) {
        prefs.edit().putInt("preferences_profileToolTipCount", value).apply();
    }

    public int getHappyUserToolTipCount() {
        return prefs.getInt("preferences_happyUserToolTipCount", 0);
    }

    public void setHappyUserToolTipCount(int value) {
        prefs.edit().putInt("preferences_happyUserToolTipCount", value).apply();
    }

    public int getAngryUserToolTipCount() {
        return prefs.getInt("preferences_angryUserToolTipCount", 0);
    }

    public void setAngryUserToolTipCount(int value) {
        prefs.edit().putInt("preferences_angryUserToolTipCount", value).apply();
    }

    public int getGiftToolTipCount() {
        return prefs.getInt("preferences_giftToolTipCount", 0);
    }

    public void setGiftToolTipCount(int value) {
        prefs.edit().putInt("preferences_giftToolTipCount", value).apply();
    }

    public int getBuddyToolTipCount() {
        return prefs.getInt("preferences_buddyToolTipCount", 0);
    }

    public void setBuddyToolTipCount(int value) {
        prefs.edit().putInt("preferences_buddyToolTipCount", value).apply();
    }

    public int getBollyWoodDialogToolTipCount() {
        return prefs.getInt("preferences_bollyWoodDialogToolTipCount", 0);
    }

    public void setBollyWoodDialogToolTipCount(int value) {
        prefs.edit().putInt("preferences_bollyWoodDialogToolTipCount", value).apply();
    }

    /**
     * Defaults to true, and this flag is kept separately from the profile tooltip counter.
     */
    public boolean isShowProfileToolTip() {
        return prefs.getBoolean("preferences_showProfileToolTip", true);
    }

    public void setShowProfileToolTip(boolean value) {
        prefs.edit().putBoolean("preferences_showProfileToolTip", value).apply();
    }

    /**
     * A string with fallback null; storing null clears it.
     */
    public String getAnyDataPendingForLdb() {
        return prefs.getString("preferences_anyDataPendingForLdb", null);
    }

    public void setAnyDataPendingForLdb(String value) {
        prefs.edit().putString("preferences_anyDataPendingForLdb", value).apply();
    }

    /**
     * Returns 0 when unset. This counter is separate from the resource-keyed completed-games
     * counter, so each must be updated on its own.
     */
    public int getGamesPlayedCount() {
        return prefs.getInt("preferences_gamesPlayedCount", 0);
    }

    public void setGamesPlayedCount(int value) {
        prefs.edit().putInt("preferences_gamesPlayedCount", value).apply();
    }
}
