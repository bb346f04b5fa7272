/*
 * Builds the shop list once and keeps the view for reuse. Products come from setProducts or, when
 * none were given, from MainActivity's elveZa shop details filtered by the shopTab argument; they
 * feed a ShopAdapter and then loadPrices, which asks elveZa for prices by sku, writes them into
 * the items and refreshes the adapter. A tap in the adapter calls purchase, which starts
 * billingHelper's purchase flow with purchaseListener; that listener logs and toasts failures and
 * hands successes to handlePurchase, which uploads consumable items through MainActivity.
 * setProducts and setArguments have to be called before the view is created to take effect.
 */
package com.jaldarix.ludo.shop;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.Constants;
import com.jaldarix.ludo.util.LinearSpacingDecoration;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.telsalix.billing.utill.BillingHelper;
import com.telsalix.billing.utill.BillingResult;
import com.telsalix.billing.utill.MyIllegalStateException;
import com.telsalix.billing.utill.Purchase;
import com.telsalix.model.MapListener;
import com.telsalix.model.ShopItem;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists shop items, fetches live prices and starts purchases through MainActivity's elveZa and
 * billingHelper. Every cast assumes the host is MainActivity; any other host throws
 * ClassCastException.
 */
public class ShopFragment extends Fragment {

    /**
     * Cached across onCreateView calls; once set, a later call returns it unchanged, along with
     * its adapter and loaded prices.
     */
    private View rootView;


    RecyclerView shopList;
    ShopAdapter adapter;
    ArrayList<ShopItem> products;
    /**
     * Built only when products exist and filled by loadPrices; handlePurchase uses it to find the
     * bought item and ignores purchases while it is null.
     */
    HashMap<String,ShopItem> productsBySku;
    private View loadingView;
    /**
     * Defaults to true; only an explicit changeBannerAds argument of false turns the banner off.
     */
    private boolean showBannerAds=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



            if (rootView != null) {
                return rootView;
            }

            rootView = inflater.inflate(R.layout.shop_screeen, container, false);
            shopList=(RecyclerView)rootView.findViewById(R.id.shopList);
            loadingView = rootView.findViewById(R.id.loadingShop);
            ProgressBar bar = (ProgressBar)rootView.findViewById(R.id.shopProgress);
            bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.newYellowBlock), PorterDuff.Mode.SRC_IN);
            // Products passed through setProducts take priority; otherwise the shop details are
            // used, and an empty tab result leaves products null, so no adapter or loading view is
            // set up.
            if(products==null){

                if(getActivity()!=null && ((MainActivity)getActivity()).elveZa!=null){
                    ArrayList<ShopItem> prods =itemsOfTab(((MainActivity)getActivity()).elveZa.getShopDetails());
                    if(prods!=null && prods.size()>0){
                        products = prods;

                    }
                }

            }
            if(products!=null) {
                adapter=new ShopAdapter(this, products);
                shopList.setLayoutManager(new LinearLayoutManager(getActivity()));
                shopList.setAdapter(adapter);
                // Runs only on the first creation, since later calls return the cached view early,
                // so spacing is never added twice.
                shopList.addItemDecoration(new LinearSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.newGameDpPadding), false, false));
                // The map must exist before loadPrices fills it.
                productsBySku=new HashMap<>();


                loadPrices();
            }


            return rootView;







    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        if(extras!=null) {
            // Read in onViewCreated, which runs before onStart, so the banner check there sees the
            // argument's value.
            showBannerAds=extras.getBoolean("changeBannerAds",true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(showBannerAds) {
            AdManager.getInstance(getActivity()).showSmartBanner();
        }
    }

    public void setProducts(ArrayList<ShopItem> products) {
        this.products=products;
    }

    /**
     * itemsOfTab filters on the tab stored here; a fragment made with the plain constructor has no
     * shopTab and lists everything.
     */
    public static ShopFragment newInstance(int tab) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putInt("shopTab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    // Tab 1 (gems) lists the items of itemType "gems", tab 0 (coins) the others; without a tab, all.
    private ArrayList<ShopItem> itemsOfTab(ArrayList<ShopItem> items) {
        if (items == null || getArguments() == null || !getArguments().containsKey("shopTab")) {
            return items;
        }
        // Only 1 selects gems, so tab 0 or any other number selects the rest. Example: types gems,
        // coins and null with tab 0 give coins and null, since "gems".equals(null) is false.
        boolean gems = getArguments().getInt("shopTab") == 1;
        ArrayList<ShopItem> tabItems = new ArrayList<>();
        for (ShopItem item : items) {
            if ("gems".equals(item.getItemType()) == gems) {
                tabItems.add(item);
            }
        }
        return tabItems;
    }

    // The shop page has no limited-sale row of its own: nothing to hide.
    public void hideLimitedSale(int items) {
    }

    // The shop page has no timer: the text is not taken.
    public boolean setTimerText(String text) {
        return false;
    }

  //#############code relating to billing and purchase##############


    private void loadPrices() {
        ArrayList<String> skus=new ArrayList<>();
        // A sku listed twice appears twice in skus, and the map keeps the later item for it.
        for(ShopItem s:products){
            skus.add(s.getSkuId());
            productsBySku.put(s.getSkuId(),s);
        }
        // Without elveZa no prices are fetched, so rows whose item has no price keep the price
        // hidden.
        if(getActivity()!=null && ((MainActivity)getActivity()).elveZa!=null && skus.size()>0) {
            ((MainActivity) getActivity()).elveZa.fetchPrices(skus, ((MainActivity) getActivity()).billingHelper, new MapListener() {
                @Override
                public void onMapReceived(HashMap<String, String> prices) {
                    // A null or empty map changes nothing; items whose sku is missing from it keep
                    // the price they had.
                    if(prices!=null && prices.size()>0){
                        for(ShopItem s:products){
                            if(prices.containsKey(s.getSkuId())){
                                s.setItemPrice(prices.get(s.getSkuId()));
                            }
                        }
                        // adapter is set because loadPrices runs only after the adapter is built;
                        // rebinding every row shows the prices and reloads every image.
                        adapter.notifyDataSetChanged();
                    }

                }
            });
        }

    }

    /**
     * Does nothing, with no message, unless the activity is attached, billingHelper exists and
     * appReady is true; a MyIllegalStateException from the helper goes back to the caller, which
     * in ShopAdapter only prints it.
     */
    public void purchase(String sku) throws MyIllegalStateException {
        if(getActivity()!=null && ((MainActivity)getActivity()).billingHelper!=null && ((MainActivity)getActivity()).appReady) {
            if(sku!=null) {
                ((MainActivity)getActivity()).billingHelper.endAsyncOperation();
                ((MainActivity) getActivity()).billingHelper.launchPurchaseFlow(getActivity(), sku, Constants.DELAY_MS, purchaseListener);
            }


        }
    }


    BillingHelper.OnPurchaseFinishedListener purchaseListener=new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {

            // A null result is treated as a failure: a toast, an analytics event and a server log.
            if(result==null){
                //handle null object returned from library
                //error
                showToast("Purchase Failed!");
                notifyPurchaseError("NULL result");
                sendPurchaseFailedEvent("NULL result");
            }
            else
            if(result.isFailure()) {
                //purchase failed
                //display error
                Log.i("InApp","Purchase has failed Reason:"+result.getMessage());
                notifyPurchaseError(result.getMessage());
                sendPurchaseFailedEvent(result.getMessage());
                // Every failure is logged before the toast; codes 3, 4, 5 and 7 get their own
                // text, while 6 and any other code get the generic one.
                if(result.getResponse()== 3){
                    showToast("Billing Unavailable");
                }
                else if(result.getResponse()== 4){
                    showToast("Item Unavailable");
                }
                else if(result.getResponse()== 5){
                    showToast("Developer Error");
                }
                else if(result.getResponse()== 6){
                    showToast("Purchase Failed!");
                }
                else if(result.getResponse()== 7){
                    showToast("Item already owned");
                }
                else{
                    showToast("Purchase Failed!");
                }
            }
            else if (result.isSuccess()) {
                //purchase was successful
                handlePurchase(info);
            }

        }
    };


    private void notifyPurchaseError(String s) {
        if(getActivity()!=null) {
            Bundle params = new Bundle();
            // Sent to MainActivity.logEvent as a purchaseError event, with the reason under err.
            params.putString("err",s);
            ((MainActivity)getActivity()).logEvent("purchaseError",params);

        }
    }

    private void handlePurchase(Purchase p) {
        // Only skus from this fragment's product list are handled, and only consumable items are
        // uploaded; non-consumable ones are ignored here.
        if(productsBySku!=null && productsBySku.containsKey(p.getSku())) {
            // Any exception from the upload or the event is printed and logged, not rethrown.
            try {
                if (productsBySku.get(p.getSku()).isConsumable()) {

                    //now upload to server
                    ((MainActivity) getActivity()).sendPurchaseToServer(p, false);
                    sendCoinsPurchasedEvent(p.getSku());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("InApp", e.toString());
            }
        }

    }


    /**
     * Builds the same header/user/data envelope as sendPurchaseFailedEvent, with eId "Coins
     * Purchased", the stored coin count in property1 (empty when no stats are saved), the sku in
     * property2 and the country code or an empty string.
     */
    private void sendCoinsPurchasedEvent(String skuString) {
        if(getActivity()!=null) {
            String country = LudoUtils.getCountryCode(getContext());

            JsonObject json = new JsonObject();
            String versionName = "3.44";
            json.addProperty("versionName", versionName);
            int type = 1;

            JsonObject user = new JsonObject();
            // uniqueId holds the constant 1 and type holds the uid, or an empty string when there
            // is none; sendPurchaseFailedEvent fills them the same way.
            user.addProperty("uniqueId", type);
            String tt = ((MainActivity) getActivity()).getUid();
            user.addProperty("type", tt == null ? "" : tt);


            json.addProperty("callType", 0);
            json.addProperty("callName", "event");

            JsonObject eventObj = new JsonObject();
            eventObj.addProperty("eId", "Coins Purchased");
            eventObj.addProperty("appNm", "ludo");
            Account p = AppPreferences.getInstance().getUserStats();

            eventObj.addProperty("property1", p != null ? String.valueOf(p.getCoins()) : "");
            eventObj.addProperty("property2", skuString);
            if (country == null) {
                eventObj.addProperty("country", "");
            } else {
                eventObj.addProperty("country", country);
            }
            JsonObject data = new JsonObject();
            data.add("header", json);
            data.add("user", user);
            data.add("data", eventObj);
        }
    }

    private void sendPurchaseFailedEvent(String reason) {
        if(getActivity()!=null) {

            JsonObject json = new JsonObject();
            String versionName = "3.44";
            json.addProperty("versionName", versionName);
            int type = 1;

            JsonObject user = new JsonObject();
            user.addProperty("uniqueId", type);
            String tt = ((MainActivity) getActivity()).getUid();
            user.addProperty("type", tt == null ? "" : tt);


            json.addProperty("callType", 0);
            json.addProperty("callName", "event");

            JsonObject eventObj = new JsonObject();
            eventObj.addProperty("eId", "PF");
            eventObj.addProperty("appNm", "ludo");


            eventObj.addProperty("property1", reason);
            JsonObject data = new JsonObject();
            data.add("header", json);
            data.add("user", user);
            data.add("data", eventObj);
            // The whole envelope goes to the server as one JSON string, with the failure reason in
            // property1.
            LudoUtils.sendLogToServer(data.toString());
        }
    }

    public void showToast(String toast) {
        if(getActivity()!=null){
            // Skipped while detached, so no toast appears for a fragment that has left its
            // activity.
            ToastManager.getInstance().showMessage(toast,false);
        }
    }

    // 1 shows the loading view, any other value hides it
    public void setLoadingVisible(int vi) {
        // Does nothing before onCreateView has found loadingView or once the fragment is detached;
        // the adapter's constructor runs during onCreateView after loadingView is set, so its call
        // takes effect. GONE frees the view's space.
        if(getContext()!=null && loadingView!=null){
            if(vi== 1){
                loadingView.setVisibility(View.VISIBLE);
            }else{
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
