package com.jaldarix.ludo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.core.GameConfig;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.core.UserProfile;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Wraps one private SharedPreferences file, named by the preference_file string resource. Every
 * setter commits with apply(), so later getters on this object see the new value at once, while
 * the disk write runs in the background and reports no failure. Each getter returns its literal
 * default until its key has been written.
 */
public class AppPreferences {
    private static AppPreferences instance;
    private final SharedPreferences prefs;

    private AppPreferences() {
        Context ctx = LudoApp.getAppContext();
        // Key names are the names on disk, whether they are literal strings or string resources.
        // Changing one, even only its case, leaves the stored value under the old name, and the
        // getter falls back to its default.
        prefs = ctx.getSharedPreferences(ctx.getString(R.string.preference_file), Context.MODE_PRIVATE);
    }

    /**
     * Builds the single instance lazily on first call. That first call needs
     * LudoApp.getAppContext() to return a context already, because the constructor reads the file
     * name through it.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * The Context argument is used only to resolve the key name from resources. Values always go
     * to this instance's file, whichever context is passed.
     */
    public String getCountryCode(Context context) {
        return prefs.getString(context.getString(R.string.preference_countryCode), null);
    }

    public boolean isAdsPurchased(Context context){
        return prefs.getBoolean(context.getString(R.string.isAdsPurchased), false);
    }

    public void setHomeScreenAdsFrequency(int freq) {
        prefs.edit().putInt("homeScreenAdsFrequency", freq).apply();
    }

    public int getHomeScreenAdsFrequency() {
        return prefs.getInt("homeScreenAdsFrequency", 2);
    }

    public void setExitScreenAdsFrequency(int freq) {
        prefs.edit().putInt("exitScreenAdsFrequency", freq).apply();
    }

    public int getExitScreenAdsFrequency() {
        return prefs.getInt("exitScreenAdsFrequency", 2);

    }

    public void setGameOverScreenAdsFrequency(int freq) {
        prefs.edit().putInt("gameOverScreenAdsFrequency", freq).apply();
    }

    public boolean isSoundState(Context context) {
        return prefs.getBoolean(context.getString(R.string.soundState), true);
    }

    public void setSoundState(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.soundState), isOn).apply();
    }

    public boolean isNotificationState(Context context) {
        return prefs.getBoolean(context.getString(R.string.notificationState), true);
    }

    public void setNotificationState(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.notificationState), isOn).apply();
    }

    public void setP2Name(Context context, String name) {
        prefs.edit().putString(context.getString(R.string.p2_name), name).apply();
    }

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

    public int getSpawnValue(Context context) {
        return prefs.getInt(context.getString(R.string.preference_spawnValue), 6);
    }

    public void setSpawnValue(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_spawnValue), value).apply();
    }

    public int getTokenCount(Context context) {
        return prefs.getInt(context.getString(R.string.preference_tokenCount), 4);

    }

    public void setTokenCount(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_tokenCount), value).apply();
    }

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

    public boolean isShowSafeZone(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_showSafeZone), true);
    }

    public void setShowSafeZone(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_showSafeZone), isOn).apply();
    }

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
     * Defaults to true, so a fresh install reads as a first-time user until the flag is set to
     * false.
     */
    public boolean isFirstTimeUser(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_firstTimeUser), true);
    }

    public void setFirstTimeUser(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_firstTimeUser), isOn).apply();
    }

    /**
     * There is no increment method. Counters like this one are updated by reading the value,
     * adding to it and writing the result back.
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

    public void setReviewed(Context context, boolean isOn) {
        prefs.edit().putBoolean(context.getString(R.string.preference_reviewed), isOn).apply();
    }

    public boolean isReviewed(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_reviewed), false);
    }

    public int getWinCount(Context context) {
        return prefs.getInt(context.getString(R.string.preference_winCount), 0);
    }

    public void setWinCount(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_winCount), value).apply();
    }

    /**
     * Drops only the shared reference. The next getInstance() builds a new object over the same
     * file, so no stored value is lost. Callers that still hold the old object keep reading and
     * writing that same file.
     */
    public void clearInstance() {
        instance = null;
    }

    public int getReviewDialogLastShownAt(Context context) {
        return prefs.getInt(context.getString(R.string.preference_reviewDialogLastShownAt), 0);
    }

    public void setReviewDialogLastShownAt(Context context, int value) {
        prefs.edit().putInt(context.getString(R.string.preference_reviewDialogLastShownAt), value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * A null profile writes a null string, which SharedPreferences treats as removing the key.
     * After that, getUserStats() returns null rather than an empty profile.
     */
    public void setUserStats(PlayerProfile playerProfile) {
        String json = null;
        if (playerProfile != null) {
            json = new Gson().toJson(playerProfile);
        }
        prefs.edit().putString("userStats", json).apply();
    }

    public PlayerProfile getUserStats() {
        Gson gson = new Gson();
        String json = prefs.getString("userStats", null);
        // Gson matches JSON keys to field names. Unless the class maps names otherwise, renaming a
        // PlayerProfile field means data saved earlier no longer fills it. Malformed stored text
        // makes fromJson throw instead of returning null.
        return json != null ? gson.fromJson(json, PlayerProfile.class) : null;
    }

    /**
     * Same rule as setUserStats: a null profile removes the user_data key.
     */
    public void setUserData(UserProfile userProfile) {
        Gson gson = new Gson();
        String json = null;
        if (userProfile != null) {
            json = gson.toJson(userProfile);
        }
        prefs.edit().putString("user_data", json).apply();
    }

    public UserProfile getUserData() {
        Gson gson = new Gson();
        String json = prefs.getString("user_data", null);
        // The Gson field-name rule from getUserStats applies here to UserProfile fields.
        return json != null ? gson.fromJson(json, UserProfile.class) : null;
    }

    public void setGcmIdRegistered(boolean b) {
        prefs.edit().putBoolean("GcmIdRegistered", b).apply();
    }

    public boolean isGcmIdRegistered() {
        return prefs.getBoolean("GcmIdRegistered", false);
    }

    public void setFcmId(String gcmId) {
        prefs.edit().putString("FcmId", gcmId).apply();
    }

    public String getFcmId() {
        return prefs.getString("FcmId", null);
    }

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
     * Null clears the stored config the same way. The config version lives under its own key, so
     * clearing the config leaves getCurrentConfigVersion() unchanged.
     */
    public void setConfigData(GameConfig configData) {
        String json = null;
        if (configData != null) {
            json = new Gson().toJson(configData);
        }
        prefs.edit().putString("config_data", json).apply();
    }

    public GameConfig getConfigData() {
        String json = prefs.getString("config_data", null);
        return json != null ? new Gson().fromJson(json, GameConfig.class) : null;
    }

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
     * Zero and negative counts are ignored. The stored value, or the default of 5 if none was ever
     * stored, stays in force, and this method cannot clear it.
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
     * Same positive-only rule. Values of 0 or below keep the previous value or the default of 3.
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
     * Same positive-only rule, with a default of 3 when nothing valid was stored.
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

    public void setSavedRoom(String roomId) {
        prefs.edit().putString("preference_savedRoom", roomId).apply();
    }

    public String getSavedRoom() {
        return prefs.getString("preference_savedRoom", null);
    }

    /**
     * Callers pass a bare key, which is stored with the "preference_appInfo_" prefix. For example,
     * key "build" is kept as preference_appInfo_build.
     */
    public String getAppInfo(String key) {
        return prefs.getString("preference_appInfo_" + key, null);
    }

    /**
     * The same prefix is added here, so the key given to setAppInfo must match the one later given
     * to getAppInfo.
     */
    public void setAppInfo(String key, String value) {
        prefs.edit().putString("preference_appInfo_" + key, value).apply();
    }

    /**
     * value must not be null, because trim() is called on it. Leading and trailing whitespace is
     * removed before storing, so " 1,2 " is stored as "1,2".
     */
    public void setAvailableServerIds(String value) {
        prefs.edit().putString("preferences_available_server_ids", value.trim()).apply();
    }

    public void setShow4POption(boolean show) {
        prefs.edit().putBoolean("preferences_show_4P_option", show).apply();
    }

    public boolean isShow4POption() {
        return prefs.getBoolean("preferences_show_4P_option", false);
    }

    /**
     * The default of -1 lets callers tell a fee that was never saved from a saved fee of 0.
     */
    public long getSavedRoomFee() {
        return prefs.getLong("preferences_saved_room_fee", -1);
    }

    public void setSavedRoomFee(long fee) {
        prefs.edit().putLong("preferences_saved_room_fee", fee).apply();
    }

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
     * Null or empty input is ignored and the previous order stays. getGameModeOrder() returns null
     * only if no non-empty order was ever stored.
     */
    public void setGameModeOrder(String order) {
        if (order != null && !order.isEmpty()) {
            prefs.edit().putString("preferences_gameModeOrder", order).apply();
        }
    }

    public String getGameModeOrder() {
        return prefs.getString("preferences_gameModeOrder", null);
    }

    public void setLastFriendsBetId(int id) {
        prefs.edit().putInt("preferences_lastFriendsBetId", id).apply();
    }

    public int getLastFriendsBetId() {
        return prefs.getInt("preferences_lastFriendsBetId", 0);
    }

    /**
     * Each player count gets its own entry. For example, playersCount 2 writes
     * preferences_lastUsedBetId_2 and playersCount 4 writes preferences_lastUsedBetId_4. Each
     * defaults to 0 on its own.
     */
    public void setLastUsedBetId(int playersCount, int value) {
        prefs.edit().putInt("preferences_lastUsedBetId_" + playersCount, value).apply();
    }

    public int getLastUsedBetId(int playersCount) {
        return prefs.getInt("preferences_lastUsedBetId_" + playersCount, 0);
    }

    public String getBetRooms() {
        // AppUtils.getRewardTiers() runs on every call, even when a stored value exists. Java
        // evaluates the default argument before getString looks up the key.
        return prefs.getString("preferences_betRooms", AppUtils.getRewardTiers());
    }

    /**
     * Only null is ignored here. An empty string is stored, and later reads return it instead of
     * the reward-tier default.
     */
    public void setBetRooms(String rooms) {
        if (rooms != null) {
            prefs.edit().putString("preferences_betRooms", rooms).apply();
        }
    }

    /**
     * Null or empty input is ignored. Once a list has been stored, this setter can replace it but
     * never reset it to the default.
     */
    public void setActiveBetRoomsId(String activeBetRoomId) {
        if (activeBetRoomId != null && !activeBetRoomId.isEmpty()) {
            prefs.edit().putString("preferences_ActiveBetRoomsId", activeBetRoomId).apply();
        }
    }

    public String getActiveBetRoomsId() {
        // The default is the comma-separated ids 1 to 9. The four-player and friends lists use the
        // same default under their own keys.
        return prefs.getString("preferences_ActiveBetRoomsId", "1,2,3,4,5,6,7,8,9");
    }

    public void setRandomSearched(String val) {
        prefs.edit().putString("preferences_RandomSearched", val).apply();
    }

    public String getRandomSearched() {
        return prefs.getString("preferences_RandomSearched", null);
    }

    public long getLastOnlineBroadCast() {
        return prefs.getLong("preferences_LastOnlineBroadCast", 0);
    }

    public void setLastOnlineBroadCast(long lastOnlineBroadCast) {
        prefs.edit().putLong("preferences_LastOnlineBroadCast", lastOnlineBroadCast).apply();
    }

    /**
     * Null or empty ids are ignored. A stored id can be replaced but never reset to the built-in
     * default. The other ad-id setters below follow the same rule.
     */
    public void setBannerAdId(String id) {
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString("preferences_BannerAdId", id).apply();
        }
    }

    /**
     * The default depends on getBuildType() at call time. "lava" picks the first id; any other
     * value, including an unset build type, picks the second. Changing the build type affects only
     * ids that were never stored.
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

    public String getExitRectangularAdId() {
        return prefs.getString("preferences_ExitRectangularAdId",
                "lava".equals(getInstance().getBuildType()) ? "<LAVA_EXIT_RECTANGULAR_AD_UNIT_ID>"
                        : "<EXIT_RECTANGULAR_AD_UNIT_ID>");
    }

    public String getFourPlayerActiveBetRoomsId() {
        return prefs.getString("preferences_FourPlayerActiveBetRoomsId", "1,2,3,4,5,6,7,8,9");
    }

    public String getFriendsActiveBetRoomsId() {
        return prefs.getString("preferences_FriendsActiveBetRoomsId", "1,2,3,4,5,6,7,8,9");
    }

    /**
     * Same null-or-empty rule as setActiveBetRoomsId, for the four-player list.
     */
    public void setFourPlayerActiveBetRoomsId(String activeBetRoomId) {
        if (activeBetRoomId != null && !activeBetRoomId.isEmpty()) {
            prefs.edit().putString("preferences_FourPlayerActiveBetRoomsId", activeBetRoomId).apply();
        }
    }

    /**
     * Same null-or-empty rule as setActiveBetRoomsId, for the friends list.
     */
    public void setFriendsActiveBetRoomsId(String activeBetRoomId) {
        if (activeBetRoomId != null && !activeBetRoomId.isEmpty()) {
            prefs.edit().putString("preferences_FriendsActiveBetRoomsId", activeBetRoomId).apply();
        }
    }

    public String getBuildType() {
        return prefs.getString("preferences_BuildType", null);
    }

    public void setBuildType(String buildType) {
        prefs.edit().putString("preferences_BuildType", buildType).apply();
    }

    public void setFlurryId(String flurryId) {
        prefs.edit().putString("preferences_FlurryId", flurryId).apply();
    }

    public String getFlurryId() {
        return prefs.getString("preferences_FlurryId", "");
    }

    /**
     * Unlike the ad-id setters, the ad-key setters store whatever they receive. A null removes the
     * key, and the getter then returns its default.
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
     * From here on, keys are resolved through LudoApp.getAppContext() instead of a passed Context.
     * These methods therefore need the application context to be set before they are called.
     */
    public int getLastPlayedMode() {
        return prefs.getInt(LudoApp.getAppContext().getString(R.string.preference_lastPlayedMode), 0);
    }

    public void setLastPlayedMode(int lastPlayedMode) {
        prefs.edit().putInt(LudoApp.getAppContext().getString(R.string.preference_lastPlayedMode), lastPlayedMode).apply();
    }

    public void setLocalTimerEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preference_localTimerEnabled), isEnabled).apply();
    }

    public boolean isLocalTimerEnabled() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preference_localTimerEnabled), true);
    }

    /**
     * If the application context is not yet available, the write is skipped silently and the
     * previous value stays. The getter below has no such check and needs the context to be set.
     */
    public void setRewardedAction(boolean val) {
        if (LudoApp.getAppContext() != null) {
            prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preference_rewardedAction), val).apply();
        }
    }

    public boolean isRewardedAction() {
        return prefs
                .getBoolean(LudoApp.getAppContext().getString(R.string.preference_rewardedAction), false);
    }

    public void setSavedMultiPlayerTokenColor(String tokenColors) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preference_savedMultiPlayerTokenColor), tokenColors).apply();
    }

    public String getSavedMultiPlayerTokenColor() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preference_savedMultiPlayerTokenColor), null);
    }

    public void setSendLogs(boolean b) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_sendLogs), b).apply();
    }

    public boolean isSendLogs() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_sendLogs), false);
    }

    public long getLastRewardEmphasisShown() {
        return prefs.getLong(LudoApp.getAppContext().getString(R.string.preferences_lastRewardEmphasisShown), 0);
    }

    public void setLastRewardEmphasisShown(long lastRewardEmphasisShown) {
        prefs.edit().putLong(LudoApp.getAppContext().getString(R.string.preferences_lastRewardEmphasisShown), lastRewardEmphasisShown).apply();
    }

    public int getGameState() {
        return prefs.getInt(LudoApp.getAppContext().getString(R.string.preferences_gameState), 2);
    }

    public void setGameState(int gameState) {
        prefs.edit().putInt(LudoApp.getAppContext().getString(R.string.preferences_gameState), gameState).apply();
    }

    public void setMinSupportedAppVersion(String minSupportedAppVersion) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_minSupportedAppVersion), minSupportedAppVersion).apply();
    }

    public String getMinSupportedAppVersion() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_minSupportedAppVersion), null);
    }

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

    public void setChatEnabledForMatchId(String id) {
        prefs
                .edit()
                .putString(LudoApp.getAppContext().getString(R.string.preferences_chatEnabledForMatchId), id).apply();
    }

    public String getChatEnabledForMatchId() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_chatEnabledForMatchId), null);
    }

    public boolean isEnableHapticFeedback() {
        return prefs
                .getBoolean(LudoApp.getAppContext().getString(R.string.preferences_enableHapticFeedback), true);
    }

    public void setEnableHapticFeedback(boolean b) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_enableHapticFeedback), b).apply();
    }

    public String getBlackListed() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_blackListed), null);
    }

    public void setBlackListed(String blackListed) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_blackListed), blackListed).apply();
    }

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
     * Returns -1 when no server id was ever stored, which keeps it apart from a saved id of 0.
     */
    public long getLastServerId() {
        return prefs.getLong(LudoApp.getAppContext().getString(R.string.preferences_lastServerId), -1);
    }

    public int getSelectedGameBoard() {
        return prefs.getInt(LudoApp.getAppContext().getString(R.string.preferences_selectedGameBoard), 3);
    }

    public void setSelectedGameBoard(int gameBoard) {
        prefs.edit().putInt(LudoApp.getAppContext().getString(R.string.preferences_selectedGameBoard), gameBoard).apply();
    }

    public void setSavedApps(String pkg) {
        prefs.edit().putString(LudoApp.getAppContext().getString(R.string.preferences_savedApps), pkg).apply();
    }

    public String getSavedApps() {
        return prefs.getString(LudoApp.getAppContext().getString(R.string.preferences_savedApps), "2");
    }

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

    public boolean isUpdateFcmServer() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_updateFcmServer), true);
    }

    public void setUpdateFcmServer(boolean val) {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_updateFcmServer), val).apply();
    }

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
     * Takes no argument and always writes true. Nothing in this class sets the flag back to false.
     */
    public void setUserLearnedSettings() {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedSettings), true).apply();
    }

    public boolean isUserLearnedTutorialVideo() {
        return prefs.getBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedTutorialVideo), false);
    }

    /**
     * One-way flag, like setUserLearnedSettings: it only ever writes true.
     */
    public void setUserLearnedTutorialVideo() {
        prefs.edit().putBoolean(LudoApp.getAppContext().getString(R.string.preferences_userLearnedTutorialVideo), true).apply();
    }
}
