/*
 * Adds the ads, stored counters, sounds, shop, purchase, account refresh and online-report members
 * that the screens call on the activity. The ad members forward to AdManager.getInstance(this),
 * the counters to AppPreferences and the sounds to SoundManager, and none of them keeps state
 * here. initScreen builds the billing client once and, after a good connection, re-reads the owned
 * items. launchPurchase records one pending sku and callback, and purchasesUpdatedListener hands
 * the outcome back to that callback. processPurchase then applies the item and posts it to the
 * server through ApiClient. The shop entry points wait for both billingHelper, set in initScreen,
 * and appReady, set in onScreenReady.
 */
package com.jaldarix.ludo.cardinal;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.billing.LimitedBillingHelper;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.ads.AdManager;
import com.jaldarix.ludo.dialog.SettingsDialog;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.shop.LimitedSaleDialog;
import com.jaldarix.ludo.shop.ShopDialog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.Callback;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.StateCallbacks;
import com.jaldarix.ludo.util.StateListener;
import com.telsalix.BswElveZa;
import com.telsalix.callback.ItemsCallback;
import com.telsalix.model.ShopItem;

import java.util.List;
import java.util.Map;

/**
 * The launcher activity. BaseLudoActivity holds the screens, sign-in, database and league work;
 * this class adds the ads, shop and counter members the screens call on the activity.
 */
public class MainActivity extends BaseLudoActivity {

    /**
     * Result of launchPurchase: the purchase on success, else the billing response code.
     */
    public interface PurchaseCallback {
        /**
         * Receives only the purchase whose sku equals the one passed to launchPurchase; other
         * purchases in the same update are ignored.
         */
        void onPurchaseSuccess(Purchase purchase);

        /**
         * code is a BillingClient.BillingResponse value: SERVICE_DISCONNECTED when the client was
         * not ready, the launchBillingFlow result when the launch was refused, or the update's own
         * code. That code can be OK itself, when an OK update held no purchase of the requested
         * sku.
         */
        void onPurchaseFailure(int code);
    }

    /**
     * Null until initScreen runs; isShopAvailable and isSaleAvailable test it, and openSale hands
     * it to the sale dialog.
     */
    public LimitedBillingHelper billingHelper;
    /**
     * Built once in initScreen with purchasesUpdatedListener attached; it can exist while still
     * connecting, so callers check isReady().
     */
    public BillingClient billingClient;
    public BswElveZa elveZa;
    /**
     * False until onScreenReady; together with billingHelper it gates isShopAvailable.
     */
    public boolean appReady;

    /**
     * The single pending purchase: launchPurchase sets this pair and the listener clears it. A
     * second launch before the first resolves replaces both, so only the newer callback hears
     * back.
     */
    private PurchaseCallback purchaseCallback;
    private String purchaseSku;
    /**
     * The last dialog passed to registerDialog; only this one is checked by canShowPopup.
     */
    private Dialog registeredDialog;

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            // The pending pair is copied and cleared before any callback runs. A callback that
            // starts another purchase therefore keeps its new pair, and an update with nothing
            // pending returns at the next check instead of reaching an old callback.
            PurchaseCallback callback = purchaseCallback;
            String sku = purchaseSku;
            purchaseCallback = null;
            purchaseSku = null;
            if (callback == null) return;
            // Example: with pending sku "removeads", an OK update listing "coins" and "removeads"
            // gives onPurchaseSuccess with the second. A null list, or a list without "removeads",
            // falls through to failure.
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(sku)) {
                        callback.onPurchaseSuccess(purchase);
                        return;
                    }
                }
            }
            callback.onPurchaseFailure(responseCode);
        }
    };

    /**
     * Runs from onPostCreate: on a fresh start the splash screen goes over the first screen
     * onCreate chose and hands back to it when remote config completes; then the billing client
     * and the shop helpers the shop screens use.
     */
    @Override
    public void initScreen() {
        // savedInstanceState is non-null on recreation, when the fragment manager has already
        // restored the screens, so the splash is pushed only on a fresh start.
        if (savedInstanceState == null) {
            FragmentNavigator.getInstance().showScreen(this, 0, true, "splashScreen", null);
        }
        // The null check keeps one client and one connection across repeat calls.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    // Owned items are read only after a good setup, because refreshInAppProducts
                    // returns early on a client that is not ready.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        refreshInAppProducts();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        if (billingHelper == null) {
            // The helper and elveZa are built together under one null check, so both exist once
            // billingHelper does.
            billingHelper = new LimitedBillingHelper(this, "ludo", "limitedShopConfigId");
            elveZa = new BswElveZa(this, billingHelper, "ludo", "shopConfigId", new ItemsCallback() {
                @Override
                public void onItemsLoaded(ShopItem[] items) {
                }
            });
        }
    }

    /**
     * Runs 2.5 s after onPostCreate, once the first screen is up: the shop may take purchases.
     */
    @Override
    protected void onScreenReady() {
        appReady = true;
    }

    // ---- ads (ads/AdManager) ----

    public void setAdListeners(StateListener rewardListener, Callback dismissListener, StateListener stateListener) {
        AdManager.getInstance(this).setHomeRewardListener(rewardListener);
        AdManager.getInstance(this).setHomeAdListener(dismissListener);
    }

    public void setInterstitialCallbacks(StateCallbacks callbacks) {
        AdManager.getInstance(this).setGameAdListener(callbacks);
    }

    public void loadRewardedAd() {
        AdManager.getInstance(this).requestRewardedVideo();
    }

    public boolean isRewardedAdLoaded() {
        return AdManager.getInstance(this).isRewardedVideoLoaded();
    }

    public boolean showRewardedAd() {
        return AdManager.getInstance(this).showRewardedVideo();
    }

    public void showInterstitialAd() {
        AdManager.getInstance(this).showGameInterstitial();
    }

    public boolean showGameOverInterstitial() {
        return AdManager.getInstance(this).showGameOverInterstitial();
    }

    public void showBannerAd() {
        AdManager.getInstance(this).showSmartBanner();
    }

    public boolean isLeftHomeAdAvailable() {
        return AdManager.getInstance(this).hasHomeNativeAd();
    }

    public boolean isRightHomeAdAvailable() {
        return AdManager.getInstance(this).hasRightNativeAd();
    }

    public Uri getLeftHomeAdImage() {
        return AdManager.getInstance(this).getHomeAdUri();
    }

    public Uri getRightHomeAdImage() {
        return AdManager.getInstance(this).getRightAdUri();
    }

    public void openLeftHomeAd() {
        AdManager.getInstance(this).showHomeNativeAd();
    }

    public void openRightHomeAd() {
        AdManager.getInstance(this).showRightNativeAd();
    }

    /**
     * Home reached again: the home interstitial gets its chance.
     */
    public void onHomeOpened() {
        AdManager.getInstance(this).tryShowHomeInterstitial();
    }

    /**
     * The exit screen's rectangle ad goes into the container the screen hands over.
     */
    @Override
    public void onBannerContainerReady(FrameLayout layout) {
        // Nothing happens when either the container or the ad is null.
        AdView ad = AdManager.getInstance(this).getExitRectangleAd();
        if (layout != null && ad != null) {
            // A view can have only one parent, and adding a view that still has one throws
            // IllegalStateException, so the ad is first detached from its previous container.
            if (ad.getParent() instanceof ViewGroup) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            // Clears whatever the container held before, so only the ad remains.
            layout.removeAllViews();
            layout.addView(ad);
        }
    }

    @Override
    public void onAdClosed() {
        AdManager.getInstance(this).showHomeInterstitial();
    }

    /**
     * A regained connection resumes the exit rectangle ad; onAdFailed below pauses it.
     */
    @Override
    public void onNetworkConnected() {
        AdManager.getInstance(this).resumeExitRectangle();
    }

    @Override
    public void onAdFailed() {
        AdManager.getInstance(this).pauseExitRectangle();
    }

    public FrameLayout getRewardBubbleLayer() {
        // Reward bubbles use the animation layer getAnimationParent returns, and
        // clearRewardBubbles empties it through clearAnimations.
        return getAnimationParent();
    }

    public void clearRewardBubbles() {
        clearAnimations();
    }

    // ---- counters (AppPreferences) ----

    public int getHomeVisitCount() {
        // The counters are stored by AppPreferences, not in this activity. The setters overwrite
        // the value, so callers read it, add to it and write it back.
        return AppPreferences.getInstance().getHomeVisitCount();
    }

    public void setHomeVisitCount(int count) {
        AppPreferences.getInstance().setHomeVisitCount(count);
    }

    public int getGamesPlayedCount() {
        return AppPreferences.getInstance().getGamesPlayedCount();
    }

    public void setGamesPlayedCount(int count) {
        AppPreferences.getInstance().setGamesPlayedCount(count);
    }

    public long getLastPopupTime() {
        return AppPreferences.getInstance().getLastPopupTime();
    }

    /**
     * A popup goes up only over a live, focused window with no dialog of ours showing.
     */
    public boolean canShowPopup() {
        // Example: a finishing activity, a window without focus, or a registered dialog that is
        // still showing each gives false. A registered dialog that has been dismissed no longer
        // blocks.
        return !isFinishing() && hasWindowFocus() && (registeredDialog == null || !registeredDialog.isShowing());
    }

    public void registerDialog(Dialog dialog) {
        // Replaces any earlier registration, then lets the base class react through onDialogShown.
        registeredDialog = dialog;
        onDialogShown(dialog);
    }

    // ---- sounds (util/SoundManager) ----

    public void playHomeMusic() {
        SoundManager.getInstance().playHomeMusic(this);
    }

    public void stopHomeMusic() {
        SoundManager.getInstance().stopHomeMusic();
    }

    // ---- screens ----

    /**
     * Re-applies the immersive flags onWindowFocusChanged sets.
     */
    public void restoreImmersiveMode() {
        // The flags are applied only from API 19, where SYSTEM_UI_FLAG_IMMERSIVE_STICKY was added;
        // on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void openHelp() {
        FragmentNavigator.getInstance().showScreen(this, 14, true, "howToPlayScreen", null);
    }

    public void openSettings(Map<String, Object> extras) {
        // The dialog gets the auth state worked out from the current user at the moment it opens.
        new SettingsDialog(this, AuthManager.getInstance().getAuthState(getCurrentUser())).show();
    }

    /**
     * Empty hooks: when they are called, the activity has nothing to do.
     */
    public void onGameScreenCreated() {
    }

    /**
     * Hook for the colour selector's own ad slot (the GreedyGame SDK, left out of the build).
     */
    public void onScreenShown() {
    }

    public void onGameScreenStarted() {
    }

    // ---- shop (billing client, LimitedBillingHelper, ShopDialog, LimitedSaleDialog) ----

    public boolean isShopAvailable() {
        // Both parts are needed: the helper exists from initScreen, and appReady follows later, so
        // the shop stays closed during start-up.
        return billingHelper != null && appReady;
    }

    public void openShop(int tab) {
        ShopDialog dialog = new ShopDialog();
        dialog.setInitialTab(tab);
        dialog.show(getSupportFragmentManager(), "shopDialog");
    }

    public void openStore(int tab) {
        // Same as openShop; both names open the one dialog.
        openShop(tab);
    }

    public boolean isSaleAvailable() {
        // True only when the helper returns a non-null, non-empty list of limited items.
        return billingHelper != null && billingHelper.getLimitedItems() != null && !billingHelper.getLimitedItems().isEmpty();
    }

    /**
     * Puts the sale banner on the home screen when home is on top.
     */
    public void showSale() {
        Fragment home = getSupportFragmentManager().findFragmentByTag("home");
        // The home fragment must both exist under the tag "home" and be visible. Otherwise the
        // call does nothing, and nothing is queued for later.
        if (home instanceof HomeFragment && home.isVisible()) {
            ((HomeFragment) home).showSaleBanner();
        }
    }

    /**
     * Opens the limited-sale offer.
     */
    public void openSale() {
        // The tag check keeps a second sale dialog from opening over one already added; with no
        // sale items, nothing opens.
        if (isSaleAvailable() && getSupportFragmentManager().findFragmentByTag("limitedSale") == null) {
            LimitedSaleDialog dialog = new LimitedSaleDialog();
            dialog.setRepository(billingHelper);
            dialog.show(getSupportFragmentManager(), "limitedSale");
        }
    }

    /**
     * Starts the store's purchase flow for sku; the outcome reaches callback through
     * purchasesUpdatedListener.
     */
    public void launchPurchase(String sku, PurchaseCallback callback) {
        // With no connected client, the failure is reported at once and no pending state is
        // stored, so the listener has nothing to deliver.
        if (billingClient == null || !billingClient.isReady()) {
            if (callback != null) callback.onPurchaseFailure(BillingClient.BillingResponse.SERVICE_DISCONNECTED);
            return;
        }
        // Stored before launching, so the listener can match the sku when the flow reports back.
        purchaseCallback = callback;
        purchaseSku = sku;
        int code = billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setSku(sku).setType(BillingClient.SkuType.INAPP).build());
        // A refused launch clears the pair and reports the launchBillingFlow code directly.
        if (code != BillingClient.BillingResponse.OK) {
            purchaseCallback = null;
            purchaseSku = null;
            if (callback != null) callback.onPurchaseFailure(code);
        }
    }

    /**
     * Applies a bought item: "removeads" hides the ads for good; other items are consumed so they
     * can be bought again. The purchase is then reported to the server.
     */
    public void processPurchase(Purchase purchase, boolean restored, int source, String uid) {
        if (purchase == null) return;
        // "removeads" is left unconsumed, so it stays owned and refreshInAppProducts finds it
        // again on later starts. The home view is refreshed so the ads go now.
        if ("removeads".equals(purchase.getSku())) {
            HomeFragment.setAdsRemoved(true);
            refreshHomeView();
        } else if (billingClient != null) {
            billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String purchaseToken) {
                }
            });
        }
        // The report is sent for every non-null purchase, whichever branch ran above, and does not
        // wait for the consume result. The payload holds uid, sku, token, orderId, restored and
        // source.
        JsonObject json = new JsonObject();
        json.addProperty("uid", uid);
        json.addProperty("sku", purchase.getSku());
        json.addProperty("token", purchase.getPurchaseToken());
        json.addProperty("orderId", purchase.getOrderId());
        json.addProperty("restored", restored);
        json.addProperty("source", source);
        // The endpoint comes from the purchaseVerifyService string resource, and "purchase" is the
        // label passed to requestWrapped.
        new ApiClient().requestWrapped("purchase", getString(R.string.purchaseVerifyService), json.toString());
    }

    /**
     * Reports a purchase made through the shop SDK to the server.
     */
    public void sendPurchaseToServer(com.telsalix.billing.utill.Purchase purchase, boolean restored) {
        if (purchase == null) return;
        JsonObject json = new JsonObject();
        // Same payload as processPurchase without "source". The uid comes from getUid(), and the
        // token from the SDK purchase's getToken().
        json.addProperty("uid", getUid());
        json.addProperty("sku", purchase.getSku());
        json.addProperty("token", purchase.getToken());
        json.addProperty("orderId", purchase.getOrderId());
        json.addProperty("restored", restored);
        new ApiClient().requestWrapped("purchase", getString(R.string.purchaseVerifyService), json.toString());
    }

    /**
     * Re-reads owned items from the store: an owned "removeads" hides the ads.
     */
    public void refreshInAppProducts() {
        // Returns at once until the client is connected; initScreen calls this after a good setup.
        if (billingClient == null || !billingClient.isReady()) return;
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result != null && result.getResponseCode() == BillingClient.BillingResponse.OK && result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                // Only ever sets the flag to true; owning no "removeads" leaves it as it was.
                if ("removeads".equals(purchase.getSku())) {
                    HomeFragment.setAdsRemoved(true);
                }
            }
        }
    }

    // ---- account ----

    /**
     * Reports the player's level (on a level-up) to analytics.
     */
    public void reportLevel(boolean levelUp, int level) {
        // Logged as one "level" event carrying both values. The event goes out whether levelUp is
        // true or false; the flag is only recorded.
        Bundle bundle = new Bundle();
        bundle.putInt("level", level);
        bundle.putBoolean("levelUp", levelUp);
        logEvent("level", bundle);
    }

    /**
     * The sign-in type of the player for server events: "facebook", "anonymous", or null when
     * nobody is signed in.
     */
    public String getUserType() {
        FirebaseUser user = getCurrentUser();
        if (user == null) return null;
        // Facebook is checked before anonymous. A user with neither, such as one signed in with
        // another provider, gets null just like a signed-out user.
        if (user.getProviders() != null && user.getProviders().contains("facebook.com")) return "facebook";
        return user.isAnonymous() ? "anonymous" : null;
    }

    /**
     * Reads the signed-in player's stats afresh from the database and stores them.
     */
    public void refreshAccount(final LifecycleCallback callback) {
        DatabaseReference database = getDatabase();
        String uid = getUid();
        // With no database, or a null or empty uid, the callback fails at once and nothing is
        // read.
        if (database == null || uid == null || uid.isEmpty()) {
            if (callback != null) callback.onFailed();
            return;
        }
        // A single-value read: the listener runs once and is then removed, so later changes under
        // S/{uid} are not followed.
        database.child("S").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node gives a null Account, which counts as failure; only a mapped
                // Account is stored and reported as ready.
                Account account = dataSnapshot != null ? dataSnapshot.getValue(Account.class) : null;
                if (account != null) {
                    AppPreferences.getInstance().setUserStats(account);
                    if (callback != null) callback.onReady();
                } else if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (callback != null) callback.onFailed();
            }
        });
    }

    // ---- online board (screen/GameFragment2, screen/MultiPlayerFragment) ----

    /**
     * True while the online match screen is on top.
     */
    public boolean isMultiplayer() {
        // Only the top back-stack entry counts. With entries [home, multiPlayerScreen] it is true;
        // after another screen is pushed on top it is false; an empty stack gives false.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        return count > 0 && "multiPlayerScreen".equals(getSupportFragmentManager().getBackStackEntryAt(count - 1).getName());
    }

    /**
     * Sends the online board's diagnostic report to the server.
     */
    public void sendReport(Map<String, Object> report) {
        if (report == null) return;
        JsonObject json = new JsonObject();
        // uid goes in first, so a report key named "uid" replaces it, because
        // JsonObject.addProperty overwrites an existing member.
        json.addProperty("uid", getUid());
        for (Map.Entry<String, Object> entry : report.entrySet()) {
            // Non-null values are sent as strings, so 3 becomes "3" and true becomes "true"; null
            // values stay JSON null.
            json.addProperty(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        // The endpoint is the reportService string resource.
        new ApiClient().requestWrapped("report", getString(R.string.reportService), json.toString());
    }

    /**
     * Hooks of the online screens; nothing at activity level has to happen at these points.
     */
    public void handleDialogAction() {
    }

    public void onScreenReset() {
    }

    public void onBoardReset() {
    }

    public void refreshUi() {
    }

    public void openGiftFor(String playerKey) {
    }

    public void onExitCancelled() {
    }

    public void onMatchLeft(String gameId) {
    }

    public void prepareMultiplayer() {
    }
}
