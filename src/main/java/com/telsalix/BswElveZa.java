/*
 * Loads a list of shop items for one Firebase Remote Config key, fills in store prices from a
 * billing helper, and keeps the result in memory, in a local database and for a listener. The
 * constructor fetches remote config and reads the value under configId as an integer. If that
 * number equals the one saved in ShopPrefs and the database already holds items, nothing more
 * happens. Otherwise the new number is saved and fetchShopDetails downloads items on a background
 * thread, then applyPrices adds prices and stores them. The isLoading flag is shared across these
 * callbacks, and getShopDetails reads it to decide whether to start another fetch.
 */
package com.telsalix;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.telsalix.billing.utill.BillingHelper;
import com.telsalix.billing.utill.BillingResult;
import com.telsalix.billing.utill.MyIllegalStateException;
import com.telsalix.billing.utill.SkuDetails;
import com.telsalix.billing.utill.SkuStore;
import com.telsalix.callback.ItemsCallback;
import com.telsalix.network.ShopService;
import com.telsalix.data.local.NetworkUtils;
import com.telsalix.data.local.ShopDbHelper;
import com.telsalix.model.MapListener;
import com.telsalix.model.ResultListener;
import com.telsalix.model.ShopItem;
import com.telsalix.model.ShopResponse;
import com.telsalix.log.Logger2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BswElveZa implements Serializable {
    Context context;
    BillingHelper billingHelper;
    /**
     * True while a remote config or shop fetch is in progress. Each path that ends a fetch in the
     * constructor's chain, including a missing network, sets it to false. getShopDetails only
     * starts a new fetch when it is false.
     */
    boolean isLoading = true;
    String apiKey = "";

    ItemsCallback listener;
    /**
     * Assigned only in the constructor's else branch, so it stays null when configId is null;
     * hasCachedConfig checks for that.
     */
    ShopDbHelper shopCache;
    String configId;
    FirebaseRemoteConfig remoteConfig;

    /**
     * Last loaded items, replaced through setShopDetails and handed out only as clones by
     * getShopDetailsCopy.
     */
    private ArrayList<ShopItem> shopDetails;

    public BswElveZa(Context context, BillingHelper billingHelper, String apiKey, String configId, ItemsCallback listener) {
        this.context = context;
        this.billingHelper = billingHelper;
        this.apiKey = apiKey;
        this.configId = configId;
        this.listener = listener;

        // With a null configId no cache or remote config is set up, and isLoading keeps its
        // initial true, so getShopDetails returns null without starting any fetch.
        if (configId == null) {
            logError("Need atleast 1 config id");
        } else {
            isLoading = true;
            shopCache = ShopDbHelper.getInstance(context, configId);
            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();

            remoteConfig.setConfigSettings(configSettings);
            // getString reads these XML defaults until a fetched config has been activated.
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            fetchRemoteConfig();
        }
    }

    private void fetchRemoteConfig() {
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // Without a network the fetch is skipped and isLoading cleared, so a later getShopDetails
        // call can try again.
        if (!NetworkUtils.isNetworkConnected(context)) {
            isLoading = false;
            return;
        }

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // activateFetched makes the fetched values visible to getString below. On failure
                // the saved number and the cached items are left untouched.
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();

                } else {
                    isLoading = false;
                    return;
                }

                // The remote value is parsed as a decimal integer. Empty or unparsable text leaves
                // iConfig at 0; for example "12" gives 12 and "abc" gives 0.
                String strConfigId = remoteConfig.getString(configId);
                int iConfig = 0;

                if (strConfigId.length() > 0) {
                    try {
                        iConfig = Integer.parseInt(strConfigId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                Logger2.log("Config Id" + iConfig);

                //Everything is ok but now we need to check if configId is same or there are new items.
                //If configId is same and we had cached version then nothing we need to do
                //Else we will request new data for config id

                int oldConfigId = ShopPrefs.getInt2(configId, context);

                // getInt2 returns -1 when nothing was saved, so on a first run iConfig 5 never
                // matches and the code goes on to fetch.
                if (iConfig == oldConfigId && hasCachedConfig(configId)) {
                    isLoading = false;
                    return;
                }

                //We dont have cached values or there is a new config id
                //  So we will clear the cached data and fetch new one
                //  Save config id to shared prefs
                if (iConfig > 0) {
                    // Only positive numbers are saved and fetched. A result of 0 ends loading
                    // without clearing the database, so earlier cached items stay available.
                    ShopPrefs.saveInt(configId, iConfig, context);
                } else {
                    isLoading = false;
                    return;
                }

                fetchShopDetails(iConfig);
            }
        });
    }

    /**
     * Returns a copy of the in-memory items if there are any, else loads them from the database.
     * Otherwise it returns null and, when no fetch is running, starts one: it refetches the shop
     * directly if a positive config number is saved, or refetches remote config if not. Items
     * fetched this way reach callers through listener.onItemsLoaded.
     */
    public ArrayList<ShopItem> getShopDetails() {
        ArrayList<ShopItem> details = getShopDetailsCopy();
        if (details != null && details.size() > 0) {
            return details;
        } else {

            if (hasCachedConfig(configId)) {
                setShopDetails(shopCache.queryItems(configId));
                details = getShopDetailsCopy();
                // An empty query result makes getShopDetailsCopy return null, so control falls
                // through to the fetch logic below.
                if (details != null) {
                    return details;
                }
            }


            if (!isLoading) {
                // A stored value of -1 (none saved) or 0 leads to a fresh remote config fetch
                // instead.
                if (ShopPrefs.getInt2(configId, context) > 0) {
                    fetchShopDetails(ShopPrefs.getInt2(configId, context));
                } else {
                    isLoading = true;
                    fetchRemoteConfig();
                }


            }
            return null;
        }
    }


    private boolean hasCachedConfig(String configId) {
        return shopCache != null && shopCache.hasItems(configId);
    }

    /**
     * Downloads the shop for newConfigId on a new thread. The response's extra parameters go to
     * ShopPrefs, and its item list goes to applyPrices.
     */
    private void fetchShopDetails(final int newConfigId) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            isLoading = false;
            return;
        }
        isLoading = true;
        Logger2.log("Config Id" + newConfigId);
        // The rows for this key are deleted before the request. If the request or parsing then
        // fails, hasCachedConfig returns false, and getShopDetails falls back to in-memory items
        // or a new fetch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //will have to remove all the items from the local db
                shopCache.deleteItems(configId);
                new ShopService(context).fetchShopDetails(new ResultListener() {
                    @Override
                    public void onSuccess(String mainString) {
                        // An errorCode of 0 marks success. Every other outcome only clears
                        // isLoading.
                        ShopResponse shopResponse = new Gson().fromJson(mainString, ShopResponse.class);

                        if (shopResponse != null) {
                            if (shopResponse.getErrorCode() == 0) {
                                HashMap<String, Object> details = shopResponse.getExtra_params();

                                if (details != null && details.containsKey("isLimited")) {
                                    // Gson reads untyped JSON numbers in a map as Double, hence
                                    // the cast and intValue; 24.0 becomes 24. When isLimited is
                                    // non-zero, hours and level are saved under configId plus
                                    // "_hours" and "_level".
                                    if (((Double) details.get("isLimited")).intValue() != 0) {
                                        int hours = ((Double) details.get("hours")).intValue();
                                        ShopPrefs.saveHours(configId + "_hours", hours, context);

                                        String level = (String) details.get("level");
                                        ShopPrefs.saveString(configId + "_level", level, context);
                                    }
                                }

                                if (details != null && details.containsKey("header_link")) {
                                    String headerLink = (String) details.get("header_link");
                                    ShopPrefs.saveString(configId + "_header_link", headerLink, context);
                                }

                                if (details != null && details.containsKey("shopDetail")) {

                                    // The shopDetail value arrives as generic Gson maps and lists,
                                    // so it is turned back into JSON and parsed again as
                                    // ShopItem[] to get typed objects.
                                    String jsonShopItem = new Gson().toJson(details.get("shopDetail"));
                                    if (jsonShopItem != null) {
                                        ShopItem[] shopItems = new Gson().fromJson(jsonShopItem, ShopItem[].class);
                                        // applyPrices stores the items, notifies the listener and
                                        // clears isLoading.
                                        applyPrices(shopItems);
                                    } else {
                                        isLoading = false;
                                    }
                                } else {
                                    isLoading = false;
                                }
                            } else {
                                isLoading = false;
                            }
                        } else {
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        isLoading = false;

                    }
                }, apiKey, newConfigId);
            }
        }).start();
    }

    void logError(String str) {
    }

    /**
     * The old list is cleared before the reference is replaced. Copies already returned by
     * getShopDetailsCopy are separate lists and keep their items.
     */
    void setShopDetails(ArrayList<ShopItem> shopDetails) {
        if (this.shopDetails != null && this.shopDetails.size() > 0) {
            this.shopDetails.clear();
        }
        this.shopDetails = shopDetails;
    }

    /**
     * This is a shallow clone: the list is new but the ShopItem objects are shared. An empty list
     * gives null, the same as no list.
     */
    ArrayList<ShopItem> getShopDetailsCopy() {
        return shopDetails != null && shopDetails.size() > 0 ? (ArrayList<ShopItem>) shopDetails.clone() : null;
    }


    /**
     * Collects each item's SKU id and asks the billing helper for details. Each item whose details
     * are found gets that price, while items without details keep the price parsed from the
     * response. The items are then kept in memory, written to the database and passed to the
     * listener.
     */
    private void applyPrices(final ShopItem[] items) {
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            skus.add(items[i].getSkuId());
        }

        // With no billing helper or no SKUs, the items are stored with the prices from the
        // response. An empty array only clears isLoading.
        if (billingHelper != null && skus.size() > 0) {
            try {
                billingHelper.querySkuDetails(true, skus, new BillingHelper.SkuQueryListener() {
                    @Override
                    public void onQueryFinished(BillingResult result, SkuStore store) {
                        Log.e("price finished.", "" + result.getMessage());
                        if (store != null) {

                            for (int i = 0; i < items.length; i++) {
                                SkuDetails skuDetails = store.getSkuDetails(items[i].getSkuId());

                                if (skuDetails != null) {
                                    String price = skuDetails.getPrice();
                                    items[i].setItemPrice(price);
                                }
                            }

                            setShopDetails(new ArrayList<ShopItem>(Arrays.asList(items)));
                            shopCache.insertItems(items, configId);
                            if (listener != null) {
                                listener.onItemsLoaded(items);
                            }
                            isLoading = false;
                        }
                    }
                });
            } catch (MyIllegalStateException e) {
                // If the billing query throws, the items are neither stored nor passed to the
                // listener.
                e.printStackTrace();
                isLoading = false;
            }
        } else {

            if (items.length > 0) {
                setShopDetails(new ArrayList<ShopItem>(Arrays.asList(items)));
                shopCache.insertItems(items, configId);
                if (listener != null) {
                    listener.onItemsLoaded(items);
                }
                isLoading = false;
            } else {
                isLoading = false;
            }
        }
    }

    /**
     * A non-null helper replaces the stored billingHelper for later calls as well. The query
     * builds a map from SKU to price that holds only SKUs with found details. Matching in-memory
     * items are updated, and the map goes to mapListener. Nothing runs when there is no helper or
     * the list is empty.
     */
    public void fetchPrices(final List<String> skus, BillingHelper helper, final MapListener mapListener) {

        if (helper != null) {
            billingHelper = helper;
        }

        if (billingHelper != null && skus.size() > 0) {
            try {
                billingHelper.querySkuDetails(true, skus, new BillingHelper.SkuQueryListener() {
                    @Override
                    public void onQueryFinished(BillingResult result, SkuStore store) {
                        Log.e("price finished.", "" + result.getMessage());
                        if (store != null) {
                            HashMap<String, String> priceMap = new HashMap<>();

                            for (int i = 0; i < skus.size(); i++) {
                                SkuDetails skuDetails = store.getSkuDetails(skus.get(i));

                                if (skuDetails != null) {
                                    String price = skuDetails.getPrice();
                                    priceMap.put(skus.get(i), price);
                                }
                            }

                            //If shop details are not null lets update them with new prices or keep old ones
                            if (shopDetails != null && shopDetails.size() > 0) {
                                // Prices are set on the shared ShopItem objects, so earlier copies
                                // see them too. The database keeps the prices written by
                                // applyPrices.
                                for (ShopItem item : shopDetails) {
                                    //If a new price was fetched for the item then lets use that.
                                    if (priceMap.containsKey(item.getSkuId())) {
                                        item.setItemPrice(priceMap.get(item.getSkuId()));
                                    }
                                }
                            }


                            if (mapListener != null) {
                                mapListener.onMapReceived(priceMap);
                            }
                        }
                    }
                });
            } catch (MyIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
