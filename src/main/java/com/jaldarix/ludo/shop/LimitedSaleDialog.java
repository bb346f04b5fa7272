/*
 * Shows a full-screen limited-sale offer for the items a LimitedBillingHelper supplies, fetching
 * their store prices and promo images and letting the user buy the first item. onCreateView takes
 * the item list from the repository, so setRepository must run before the view is created;
 * fetchPrices then loads the header and item images and queries prices, and the loader stays up
 * until image loads report in through onBillingState. A purchase goes through the hosting
 * activity, which this class casts to MainActivity throughout. A remote-config refresh that cannot
 * run while state is saved is deferred to onResume through refreshOnResume.
 */
package com.jaldarix.ludo.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.billing.LimitedBillingHelper;
import com.billing.store.PriceCallback;
import com.billing.store.ShopItem;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.Tracker2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class LimitedSaleDialog extends DialogFragment {

    /**
     * Written by setTimerText from outside; it is null until onCreateView runs.
     */
    TextView timerText;
    /**
     * Sale items; the whole list is priced and indexed by SKU, but only the first item is shown,
     * priced on screen and bought.
     */
    ArrayList<ShopItem> items;
    LimitedBillingHelper repository;
    public View rootView;
    /**
     * Filled in fetchPrices and read in handlePurchase to check that a bought SKU belongs to this
     * sale and whether it is consumable.
     */
    HashMap<String, ShopItem> itemsBySku;
    private ProgressBar loader;
    private ImageView bigImage;
    private ImageView headerImage;
    private TextView priceText;
    private Button buyButton;
    /**
     * Counts image loads that succeeded; it is compared with the item count to decide when to hide
     * the loader.
     */
    private int loadedImages;
    /**
     * When true, onResume asks MainActivity for remote config; it is set in handlePurchase when
     * fragment state is already saved, or through the setter.
     */
    private boolean refreshOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setRepository(LimitedBillingHelper repository) {
        this.repository = repository;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this runs before
        // inflating; the null checks skip styling when there is no dialog window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setWindowAnimations(R.style.SlidingDialogAnimation);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80ffffff")));
        }

        rootView = inflater.inflate(R.layout.dialog_limited_sale, container, false);
        bigImage = rootView.findViewById(R.id.saleImage);
        headerImage = rootView.findViewById(R.id.saleHeader);
        timerText = rootView.findViewById(R.id.saleTimer);
        priceText = rootView.findViewById(R.id.salePrice);
        loader = rootView.findViewById(R.id.saleLoader);
        buyButton = rootView.findViewById(R.id.saleBuy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clicks are ignored unless the button is visible, and only hideLoader makes
                    // it visible, so buying waits for loading to finish. Any exception is printed
                    // and swallowed.
                    if (getContext() != null && v.getVisibility() == View.VISIBLE) {
                        purchase(items.get(0).getSkuId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final View closeBnt = rootView.findViewById(R.id.closeLimitedSale);
        closeBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Items come from the repository only if none were set and the repository list is
        // non-empty; otherwise items stays null, nothing is fetched and the loader is never shown.
        if (items == null) {
            if (repository != null) {
                if (repository.getLimitedItems() != null) {
                    ArrayList<ShopItem> tmp = repository.getLimitedItems();
                    if (tmp != null) {
                        if (tmp.size() > 0)
                            items = tmp;
                    }
                }
            }
        }

        if (items != null) {
            itemsBySku = new HashMap<>();
            // itemsBySku must exist before fetchPrices, which fills it.
            fetchPrices();
            // The timer and buy button stay hidden from here until hideLoader runs.
            showLoader();
        }
        return rootView;
    }

    public void showLoader() {
        if (getContext() != null && loader != null) {
            loader.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.INVISIBLE);
            buyButton.setVisibility(View.GONE);
        }
    }

    public void hideLoader() {
        if (getContext() != null && loader != null) {
            loader.setVisibility(View.GONE);
            timerText.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("SetTextI18n")
    public boolean setTimerText(String time) {
        if (timerText != null) {
            timerText.setText(time + " hrs");
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is not cleared here, so each later resume repeats the refresh while it stays
        // true.
        if (refreshOnResume && getActivity() != null)
            ((MainActivity) getActivity()).getRemoteConfig();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Stretches the window to full width and height. A missing dialog or window throws
            // here and is printed instead of failing the start.
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            if (params != null) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null)
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Hides the price, registers each item by SKU, loads the header image from the repository and
     * the big image from the first item, then queries "inapp" prices with MainActivity's billing
     * client. Without an attached activity or a repository the map is still filled but nothing is
     * loaded.
     */
    private void fetchPrices() {
        priceText.setVisibility(View.INVISIBLE);
        final ArrayList<String> skuToFetch = new ArrayList<>();

        for (ShopItem item : items) {
            skuToFetch.add(item.getSkuId());
            itemsBySku.put(item.getSkuId(), item);
        }

        if (getActivity() != null && repository != null) {
            if (skuToFetch.size() > 0) {
                Log.d("###", "headerLink: " + repository.getHeaderImageUrl());
                Log.d("###", "bigImageLink: " + items.get(0).getImageUrl());
                loadImage(getActivity(), repository.getHeaderImageUrl(), headerImage);
                loadImage(getActivity(), items.get(0).getImageUrl(), bigImage);
                repository.queryPrices(skuToFetch, ((MainActivity) getActivity()).billingClient, new PriceCallback() {
                    @Override
                    public void onPricesLoaded(HashMap<String, String> skuWithPrices) {
                        // A null or empty price map leaves the price hidden. Items absent from the
                        // map keep the price they already had.
                        if (skuWithPrices != null && skuWithPrices.size() > 0) {
                            for (ShopItem item : items) {
                                if (skuWithPrices.containsKey(item.getSkuId())) {
                                    item.setItemPrice(skuWithPrices.get(item.getSkuId()));
                                }
                            }
                            applyPrices();
                        }
                    }
                }, "inapp");
            }
        }
    }

    private void applyPrices() {
        // bigImage is only set in onCreateView, so this skips updates when no view was built. A
        // price string "49.00" shows as "@ 49.00", and a "V" sale event is logged for the first
        // SKU.
        if (getContext() != null && bigImage != null) {
            priceText.setVisibility(View.VISIBLE);
            priceText.setText("@ " + items.get(0).getItemPrice());
            try {
                Tracker2.logSale("V", items.get(0).getSkuId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void purchase(String sku) {
        // Delegates the billing flow to MainActivity.launchPurchase; results arriving after the
        // fragment is detached (getContext() null) are dropped.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).launchPurchase(sku, new MainActivity.PurchaseCallback() {
                @Override
                public void onPurchaseSuccess(Purchase purchase) {
                    if (getContext() != null) {
                        try {
                            Tracker2.logSale("P", purchase.getSku());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handlePurchase(purchase);
                    }
                }

                @Override
                public void onPurchaseFailure(int code) {
                    if (getContext() != null) {
                        // The failure message, not a SKU, is what sendPurchaseFailureEvent
                        // receives and sends as property1.
                        String message = billingMessage(code);
                        ToastManager.getInstance().showMessage(message, false);
                        reportError(message);
                        sendPurchaseFailureEvent(message);
                    }
                }
            });
        }
    }

    private void reportError(String message) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("err", message);
            ((MainActivity) getActivity()).logEvent("purchaseError", bundle);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only SKUs from this sale are handled, and only consumable ones are acted on:
        // processPurchase gets the user's uid, a purchase event is built, the app is reinitialised
        // and remote config refreshed. Non-consumable items fall through with no action;
        // exceptions are logged under "InApp".
        if (itemsBySku != null && itemsBySku.containsKey(purchase.getSku())) {
            try {
                if (itemsBySku.get(purchase.getSku()).isConsumable() && getActivity() != null) {
                    MainActivity activity = ((MainActivity) getActivity());
                    if (activity != null) {
                        activity.processPurchase(purchase, false, 3, activity.getUid());
                    }
                    sendPurchaseEvent(purchase.getSku());
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).initializeApp();
                        // A refresh while the fragment manager's state is saved is deferred, and
                        // refreshOnResume makes onResume run it instead.
                        if (!getFragmentManager().isStateSaved()) {
                            ((MainActivity) getActivity()).getRemoteConfig();
                        } else {
                            refreshOnResume = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("InApp", e.toString());
            }
        }
    }

    /**
     * Builds a header/user/data JSON request with the coin balance as property1 and the product id
     * as property2; a null uid, account or country becomes an empty string.
     */
    private void sendPurchaseEvent(String productId) {
        if (getActivity() == null)
            return;

        String countryName = LudoUtils.getCountryCode(getContext());

        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");

        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);
        String userId = ((MainActivity) getActivity()).getUid();
        user.addProperty("type", userId == null ? "" : userId);

        header.addProperty("callType", 0);
        header.addProperty("callName", "event");

        JsonObject data = new JsonObject();
        data.addProperty("eId", "Coins Purchased");
        data.addProperty("appNm", "ludo");

        Account account = AppPreferences.getInstance().getUserStats();
        data.addProperty("property1", account != null ? String.valueOf(account.getCoins()) : "");
        data.addProperty("property2", productId);

        if (countryName == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", countryName);
        }

        JsonObject req = new JsonObject();
        req.add("header", header);
        req.add("user", user);
        req.add("data", data);
    }

    /**
     * Builds the same envelope with event id "PF" and the given text as property1, and hands it as
     * a string to LudoUtils.sendLogToServer.
     */
    private void sendPurchaseFailureEvent(String productId) {
        if (getActivity() == null)
            return;

        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");

        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);
        String userId = ((MainActivity) getActivity()).getUid();
        user.addProperty("type", userId == null ? "" : userId);

        header.addProperty("callType", 0);
        header.addProperty("callName", "event");

        JsonObject data = new JsonObject();
        data.addProperty("eId", "PF");
        data.addProperty("appNm", "ludo");
        data.addProperty("property1", productId);

        JsonObject req = new JsonObject();
        req.add("header", header);
        req.add("user", user);
        req.add("data", data);

        LudoUtils.sendLogToServer(req.toString());
    }

    /**
     * State 1 shows the loader; any other value hides it and reveals the timer and buy button. The
     * image listener calls this with 0.
     */
    public void onBillingState(int state) {
        if (getContext() != null && loader != null) {
            if (state == 1) {
                showLoader();
            } else hideLoader();
        }
    }

    /**
     * Codes 1, 3, 4, 5 and 7 map to the canceled, billing-unavailable, item-unavailable,
     * developer-error and item-owned strings; any other code, including 0 or a negative, gets the
     * generic failure text. For example, code 7 yields R.string.itemOwned.
     */
    private String billingMessage(int code) {
        String o = getString(R.string.purchaseFailed);
        if (code == 1) {
            o = getString(R.string.purchaseCanceled);
        } else if (code == 3) {
            o = getString(R.string.billingUnavailable);
        } else if (code == 4) {
            o = getString(R.string.itemUnavailable);
        } else if (code == 5) {
            o = getString(R.string.developerError);
        } else if (code == 7) {
            o = getString(R.string.itemOwned);
        } return o;
    }


    private void loadImage(Activity activity, String url, ImageView imageView) {
        // Returning false from both listener methods lets Glide show the image or its failure
        // drawable itself.
        Glide.with(activity)
                .load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // hide the loader once enough images have loaded
                        if (items != null) {
                            // fetchPrices loads two images, so with one item the first successful
                            // load (count 1 >= size 1) hides the loader; failed loads never add to
                            // the count.
                            if (++loadedImages >= items.size())
                                onBillingState(0);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                })
                .into(imageView);
    }

    public void setRefreshOnResume(boolean refreshOnResume) {
        this.refreshOnResume = refreshOnResume;
    }
}
