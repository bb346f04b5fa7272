/*
 * Boots MainActivity under Robolectric as a returning signed-in player, then exercises the shop
 * dialog, purchases through BillingTestHook, remove-ads, the limited sale and the rewarded-video
 * timeline. setUp resets the billing hook, ShopServer state, preferences and the static
 * ads-removed flag, so one test's state does not leak into the next. Network replies, ad loads and
 * billing callbacks arrive asynchronously, so most steps after a click go through await, which
 * advances the main looper until a condition holds. Tests that need shop items start a ShopServer
 * at shop_server_url before startApp; the others run with nothing listening there.
 */
package com.jaldarix.ludo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingTestHook;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.RemoveAdsDialog;
import com.jaldarix.ludo.dialog.RewardedAdsDialog;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.RewardedVideoTimeLine;
import com.jaldarix.ludo.util.AppPreferences;
import com.telsalix.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The shop, its purchases and the rewarded-video timeline, from the app's start (MainActivity):
 * items come from a shop server on loopback, billing is the unpaid stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Null in tests that never start a server; tearDown skips it then.
     */
    private ShopServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Billing products and ownership, ShopServer's state, saved preferences and HomeFragment's
        // static flag all outlive a single test, so each is reset before the app starts.
        BillingTestHook.reset();
        ShopServer.resetSdk();
        AppPreferences.getInstance().clearInstance();
        HomeFragment.setAdsRemoved(false);
        // Android starts the manifest's providers with the app; Robolectric only on use.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.jaldarix.ludo.FacebookInitProvider");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (controller != null) {
            // Drives the activity through pause, stop and destroy. AdManager comes from
            // getInstance, so its ads are destroyed explicitly afterwards.
            controller.pause().stop().destroy();
            AdManager.getInstance(activity).destroy();
        }
    }

    /**
     * Advances the main looper 100 ms at a time for up to 10 seconds. The short sleep gives
     * background threads such as HTTP and executors time to progress. A timeout is not a failure:
     * callers assert after the wait returns. The final idle() runs anything posted at the
     * deadline.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app for a returning signed-in player (anonymous account with a profile): home shows. */
    private void startApp() throws InterruptedException {
        // The anonymous sign-in, the stored profile and the launched-before flag make this start
        // count as a returning player's rather than a first launch.
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        AppPreferences.getInstance().setLaunchedBefore(RuntimeEnvironment.getApplication(), true);
        // Uses the same launcher intent the package manager gives a home screen, so MainActivity
        // starts as it does from the app icon.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // the splash covers the first screen until remote config completes
        await(() -> activity.appReady && activity.elveZa != null
                && activity.getSupportFragmentManager().findFragmentByTag("splashScreen") == null);
    }

    private String url() {
        // The same resource address serves both ShopServer and the app, so the app's shop requests
        // reach the test server.
        return RuntimeEnvironment.getApplication().getString(R.string.shop_server_url);
    }

    private ShopFragment openShopPage(int tab) throws InterruptedException {
        // Dismisses any shop dialog already open, so the lookup after openShop finds the new
        // dialog and not the old one.
        DialogFragment open = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("shopDialog");
        if (open != null) {
            open.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // What home's coins / gems counters call.
        activity.openShop(tab);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("shopDialog");
        assertNotNull(dialog);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so the tab
        // index picks the page.
        ShopFragment page = (ShopFragment) dialog.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_friendList + ":" + tab);
        assertNotNull(page);
        // The extra 500 ms lets the page fill its list before the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return page;
    }

    private static RecyclerView laidOutList(ShopFragment page) {
        RecyclerView list = page.getView().findViewById(R.id.shopList);
        // Robolectric gives the RecyclerView no size by itself, so it would create no children and
        // getChildAt(0) would be null. An exact 480 × 800 measure and layout makes it bind its
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom layout, so the message comes from its text_toast view. Returns
        // null before any toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text_toast)).getText().toString();
    }

    @Test
    public void shopOpensWithItemsAndABuyEndsUnpaid() throws Exception {
        // BillingTestHook prices the coin pack. The gem pack's "$1.99" is asserted as the text the
        // gems row shows.
        server = new ShopServer(url(), ShopServer.ITEMS);
        BillingTestHook.addProduct("coins_100", "₹ 65.00");
        startApp();
        // The tabs are only filled after elveZa has received the shop details from the server.
        await(() -> activity.elveZa.getShopDetails() != null);

        // Coins tab: the coin pack with the store's price; the gem pack is on the gems tab.
        ShopFragment coinsPage = openShopPage(0);
        RecyclerView coins = laidOutList(coinsPage);
        assertEquals(1, coins.getAdapter().getItemCount());
        assertEquals("₹ 65.00", ((TextView) coins.getChildAt(0).findViewById(R.id.price)).getText().toString());
        // The item's image fails to load (nothing listens at its address): the loading view still goes.
        View loading = coinsPage.getView().findViewById(R.id.loadingShop);
        await(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, loading.getVisibility());
        // openShopPage dismisses the coins dialog first, so the gems page is found in a fresh
        // dialog.
        RecyclerView gems = laidOutList(openShopPage(1));
        assertEquals(1, gems.getAdapter().getItemCount());
        assertEquals("$1.99", ((TextView) gems.getChildAt(0).findViewById(R.id.price)).getText().toString());

        // A buy: the store answers cancelled, so nothing is owned and the shop says it failed.
        gems.getChildAt(0).findViewById(R.id.singleCard).performClick();
        // Billing answers cancelled while the hook is unpaid. The shop shows its failure toast and
        // grants nothing.
        await(() -> "Purchase Failed!".equals(lastToast()));
        assertEquals("Purchase Failed!", lastToast());
        assertFalse(BillingTestHook.owns("gems_10"));

        // Only a paid store (test switch) makes the same tap a purchase.
        BillingTestHook.setPaid(true);
        gems.getChildAt(0).findViewById(R.id.singleCard).performClick();
        await(() -> BillingTestHook.owns("gems_10"));
        assertTrue(BillingTestHook.owns("gems_10"));
    }

    private View homeView(int id) {
        // Looks up views in the "home" fragment and throws NullPointerException if home is not
        // showing.
        return activity.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(id);
    }

    @Test
    public void removeAdsFromHomeStopsTheAdsOnlyWhenPaid() throws Exception {
        startApp();
        AdManager ads = AdManager.getInstance(activity);
        android.widget.LinearLayout banner = activity.findViewById(R.id.ad_layout);
        // One child means the banner ad has loaded into ad_layout.
        await(() -> banner.getChildCount() == 1);
        assertEquals(1, banner.getChildCount());

        // Home's remove-ads button opens the offer; the unpaid store grants nothing.
        homeView(R.id.removeAdsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RemoveAdsDialog offer = (RemoveAdsDialog) ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.adsPurhcase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The offer closes even though nothing was bought, and ads stay on: the game interstitial
        // still reports that it showed.
        assertFalse(offer.isShowing());
        assertFalse(HomeFragment.isAdsRemoved());
        assertTrue(ads.showGameInterstitial());

        // Paid (test switch): the purchase removes the ads; no interstitial shows, the banner goes on the next load.
        BillingTestHook.setPaid(true);
        homeView(R.id.removeAdsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.adsPurhcase).performClick();
        await(() -> HomeFragment.isAdsRemoved());
        assertTrue(BillingTestHook.owns("removeads"));
        assertFalse(ads.showGameInterstitial());
        assertFalse(ads.showHomeInterstitial());
        // Once ads are removed, the next load clears the banner and hides its layout.
        ads.reloadAds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void limitedSaleOpensFromHomeAndABuyEndsUnpaid() throws Exception {
        // This time the items come from itemsWithImages built on the same address. The price text
        // below still comes from the hook's coin product.
        server = new ShopServer(url(), ShopServer.itemsWithImages(url()));
        BillingTestHook.addProduct("coins_100", "₹ 65.00");
        // Remote config names the item set on sale (no default: no sale).
        FirebaseRemoteConfig.getInstance().setDefaults(java.util.Collections.singletonMap("limitedShopConfigId", (Object) 2));
        startApp();
        await(() -> activity.isSaleAvailable());

        homeView(R.id.saleBanner).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("limitedSale") != null);
        LimitedSaleDialog sale = (LimitedSaleDialog) activity.getSupportFragmentManager().findFragmentByTag("limitedSale");
        View buy = sale.rootView.findViewById(R.id.saleBuy);
        // The buy button becomes visible only once the sale has a price, shown with an "@ "
        // prefix.
        await(() -> buy.getVisibility() == View.VISIBLE);
        assertEquals("@ ₹ 65.00", ((TextView) sale.rootView.findViewById(R.id.salePrice)).getText().toString());

        buy.performClick();
        await(() -> lastToast() != null);
        // The same cancelled answer produces a different toast text here than in the shop.
        assertEquals("Purchase canceled", lastToast());
        assertFalse(BillingTestHook.owns("coins_100"));
    }

    @Test
    public void aVideoWatchedOnHomeShowsItsRewardDialog() throws Exception {
        startApp();
        // showRewardedAd needs a loaded rewarded ad first.
        await(() -> activity.isRewardedAdLoaded());
        // A rewarded video played through (game, daily bonus) while home listens: home's reward dialog.
        activity.showRewardedAd();
        await(() -> ShadowDialog.getLatestDialog() instanceof RewardedAdsDialog);
        RewardedAdsDialog dialog = (RewardedAdsDialog) ShadowDialog.getLatestDialog();
        String got = ((TextView) dialog.findViewById(R.id.desc_rewardedAdsDialog)).getText().toString();
        assertTrue(got, got.startsWith(activity.getString(R.string.youGot)) && got.contains(activity.getString(R.string.coins2)));
        // The ad_seen_count preference must end in "#1" after one video. Only that suffix is
        // checked.
        assertTrue(AppPreferences.getInstance().getString("ad_seen_count", "").endsWith("#1"));

        // The dialog's watch button dismisses it.
        dialog.findViewById(R.id.watch_rewardedAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shopWithServerDownOrNoItemsListsNothing() throws Exception {
        startApp();
        // With no server listening, the shop details stay null and the coins page list gets no
        // adapter.
        assertNull(activity.elveZa.getShopDetails());
        assertNull(laidOutList(openShopPage(0)).getAdapter());

        // A reply whose shopDetail list is empty is still treated as no shop. The wait also
        // requires the server to have received at least one request, so a null that merely comes
        // from not having asked does not pass.
        server = new ShopServer(url(), "{\"errorCode\":0,\"extra_params\":{\"shopDetail\":[]}}");
        await(() -> activity.elveZa.getShopDetails() == null && server.requests.size() > 0);
        assertTrue(server.requests.size() > 0);
        assertNull(activity.elveZa.getShopDetails());
        assertNull(laidOutList(openShopPage(0)).getAdapter());
    }

    @Test
    public void rewardedVideoAdvancesTheTimelineAndItsRewardIsClaimed() throws Exception {
        startApp();
        // Home's free-coins button opens the timeline.
        await(() -> homeView(R.id.outerRewardedAdsParent).getVisibility() == View.VISIBLE);
        homeView(R.id.outerRewardedAdsParent).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("rTimeline") != null);
        RewardedVideoTimeLine timeline = (RewardedVideoTimeLine) activity.getSupportFragmentManager().findFragmentByTag("rTimeline");
        await(() -> activity.isRewardedAdLoaded());
        assertEquals(0, timeline.getCoinCount());
        View bar = timeline.getView().findViewById(R.id.progressCount);
        // The progress bar's height before the video, for comparison once the user is back from
        // the ad.
        int before = bar.getLayoutParams().height;

        // Watch: the ad stand-in plays the video through and reports the reward.
        timeline.getView().findViewById(R.id.actionWatchVideo).performClick();
        await(() -> timeline.getCoinCount() == 1);
        assertEquals(1, timeline.getCoinCount());

        // Back from the ad: the bar grows by one milestone and the claim button replaces "watch".
        controller.pause().resume();
        View claim = timeline.getView().findViewById(R.id.actionClaim);
        await(() -> claim.getVisibility() == View.VISIBLE);
        assertTrue(bar.getLayoutParams().height > before);
        assertEquals(View.VISIBLE, claim.getVisibility());

        claim.performClick();
        await(() -> lastToast() != null && lastToast().contains("100"));
        // The claim toast is the coinsReceieved string formatted with "100". The new rewarded-ad
        // count then ends in "#1".
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.coinsReceieved, "100"), lastToast());
        assertTrue(AppPreferences.getInstance().getNewRewardedAdSeenCount().endsWith("#1"));
    }
}
