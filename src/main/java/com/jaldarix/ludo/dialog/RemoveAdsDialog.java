/*
 * Offers to remove ads either by purchase or by watching a video, and fills in the live price of
 * the removeads in-app product once billing answers. The activity must be a MainActivity for the
 * price query. It is held weakly and cleared when the dialog is dismissed, so a price that arrives
 * after dismissal is dropped. Purchase and video clicks go to a RemoveAdsListener, and only the
 * close button dismisses.
 */
package com.jaldarix.ludo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.billing.store.PriceCallback;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RemoveAdsDialog extends Dialog {
	private final WeakReference<Activity> activityRef;
	private RemoveAdsListener listener;
	
	public RemoveAdsDialog(Context context, Activity activity, int themeResId) {
		super(context, R.style.SlidingDialog);
		activityRef =new  WeakReference<Activity>(activity);
		// Dismissal by any path clears the activity reference, which stops later price updates
		// from touching the views.
		this.setOnDismissListener(dialog -> releaseActivity());
	}

	public void releaseActivity(){
		activityRef.clear();
	}

	public void setListener(RemoveAdsListener listener){
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_removeads);
		// Window sizing, button wiring and the price query share one try block, so an exception in
		// an earlier step leaves the later ones undone and is only printed.
		try {
			WindowManager.LayoutParams attr=getWindow()
					.getAttributes();
			if (attr != null)
			{
				attr.width=ViewGroup.LayoutParams.MATCH_PARENT;
				attr.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				getWindow().setAttributes(attr);
			}

			findViewById(R.id.adsPurhcase).setOnClickListener(clickListener);
			findViewById(R.id.watchVideoButton).setOnClickListener(clickListener);
			findViewById(R.id.close_removeAds).setOnClickListener(clickListener);
			Activity a=activityRef.get();
			if(a!=null){
				ArrayList<String> prods=new ArrayList<>();
				prods.add("removeads");
				((MainActivity)a).billingHelper.queryPrices(prods, ((MainActivity) a).billingClient,
						new PriceCallback() {
					@Override
					public void onPricesLoaded(HashMap<String, String> prices) {
						// The price is shown only when the map holds a non-null removeads entry
						// and the activity is still referenced; otherwise the layout's default
						// price text stays.
						if(prices!=null&&prices.size()>0){
							if(prices.containsKey("removeads")){
								String price=prices.get("removeads");
								if (activityRef != null && price != null) {
									Activity a = activityRef.get();
									if (a != null) {
										TextView text = findViewById(R.id.adsPurchasePrice);
										text.setText("" + price);
									}
								}
							}
						}
					}
				}, "inapp");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener clickListener=(view) -> {
        handleClick(view.getId());
    };

	/**
	 * Purchase and video clicks only notify the listener and leave the dialog open.
	 */
	private void handleClick(int id) {
		switch (id){
			case R.id.close_removeAds:
				dismiss();
				break;
			case R.id.watchVideoButton:
				if(listener!=null){
					listener.onWatchVideoClicked();
				}
				break;
			case R.id.adsPurhcase:
				if(listener != null){
					listener.onPurchaseClicked();
				}
				break;
		}
	}

	public interface RemoveAdsListener {
		void onPurchaseClicked();
		void onWatchVideoClicked();
	}

}
