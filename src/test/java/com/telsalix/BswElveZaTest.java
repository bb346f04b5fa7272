/*
 * Drives the shop SDK end to end under Robolectric: a local ShopServer answers the POST, the stub
 * billing catalogue supplies store prices, and a second instance reads the result back from the
 * SQLite cache. setUp resets the billing hook and nulls the SDK's static database and request
 * queue so each test starts without rows or a previous Application. Tests wait on background work
 * with await, which keeps idling the main looper so posted callbacks run. tearDown stops any
 * server still held in the server field, so a test that stops one itself sets the field to null.
 */
package com.telsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingTestHook;
import com.telsalix.billing.utill.BillingHelper;
import com.telsalix.callback.ItemsCallback;
import com.telsalix.model.ShopItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The shop SDK: remote-config id → server POST → store prices → SQLite cache, and its failures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BswElveZaTest {
    private Application app;
    private ShopServer server;
    private final AtomicReference<ShopItem[]> loaded = new AtomicReference<>();
    /**
     * Stores the last delivered items; it stays null when the SDK never calls back, which the
     * tests use to tell a network load from a cache read.
     */
    private final ItemsCallback callback = new ItemsCallback() {
        @Override
        public void onItemsLoaded(ShopItem[] items) {
            loaded.set(items);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BillingTestHook.reset();
        ShopServer.resetSdk();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Polls for up to 8000 ms, idling the main looper every 20 ms; on timeout it just returns, and
     * the assertions that follow report the failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs callbacks posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url() {
        // Both this test and ShopServer read the same resource, so the SDK posts to exactly the
        // address the server binds.
        return app.getString(com.jaldarix.ludo.R.string.shop_server_url);
    }

    @Test
    public void loadsItemsWithStorePricesThenServesThemFromTheCache() throws Exception {
        server = new ShopServer(url(), ShopServer.ITEMS);
        // Only coins_100 is in the catalogue, so item 0 takes the store price and gems_10 keeps
        // the server's "$1.99".
        BillingTestHook.addProduct("coins_100", "₹ 65.00");
        BswElveZa shop = new BswElveZa(app, new BillingHelper(app), "ludo", "shopConfigId", callback);
        await(() -> loaded.get() != null);

        ShopItem[] items = loaded.get();
        assertEquals(2, items.length);
        assertEquals("₹ 65.00", items[0].getItemPrice());
        assertEquals("$1.99", items[1].getItemPrice());
        assertTrue(items[0].isConsumable());
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).contains("\"callName\":\"getShopDetail\""));
        assertTrue(server.requests.get(0).contains("\"configId\":1"));
        assertEquals(2, shop.getShopDetails().size());
        // 12 is the hours value in ShopServer.ITEMS, stored under the config id with the suffix
        // _hours.
        assertEquals(12, app.getSharedPreferences("com.telsalix.shop_store", 0).getInt("shopConfigId_hours", 0));

        // Same config id, server gone: a new instance reads the rows back from SQLite.
        server.stop();
        server = null;
        loaded.set(null);
        // No BillingHelper this time, and the server is gone, so the two rows can only come from
        // the SQLite cache.
        BswElveZa again = new BswElveZa(app, null, "ludo", "shopConfigId", callback);
        await(() -> !again.isLoading);
        ArrayList<ShopItem> cached = again.getShopDetails();
        assertEquals(2, cached.size());
        assertEquals("coins_100", cached.get(0).getSkuId());
        assertEquals("₹ 65.00", cached.get(0).getItemPrice());
        assertTrue(cached.get(1).isConsumable());
        // The cache path fills getShopDetails without calling the callback.
        assertNull(loaded.get());
    }

    @Test
    public void serverDownErrorReplyOrNoItemsPublishNothing() throws Exception {
        // No server listening; a later call retries and fails again.
        BswElveZa shop = new BswElveZa(app, new BillingHelper(app), "ludo", "shopConfigId", callback);
        // Nothing listens on the shop URL, so the request fails and getShopDetails stays null.
        await(() -> !shop.isLoading);
        assertNull(shop.getShopDetails());
        await(() -> !shop.isLoading);

        // An error code, then an empty item list: the server is asked, nothing is kept.
        for (String reply : new String[]{"{\"errorCode\":3}", "{\"errorCode\":0,\"extra_params\":{\"shopDetail\":[]}}"}) {
            server = new ShopServer(url(), reply);
            // This call starts the next request; it returns null while that request is in flight.
            assertNull(shop.getShopDetails());
            // Waits both for the server to record the POST and for loading to end, so the checks
            // below see the finished reply.
            await(() -> !server.requests.isEmpty() && !shop.isLoading);
            assertNull(shop.getShopDetailsCopy());
            assertFalse(shop.shopCache.hasItems("shopConfigId"));
            server.stop();
        }
        server = null;
        assertNull(loaded.get());
    }
}
