/*
 * Shows a rewarded-video dialog in one of two modes chosen by the stage passed in: an offer to
 * watch a video, or the reward just earned with an optional double button. Reward type, listener
 * and the double permission come from setters that onCreate reads once, so they must be set before
 * showing. Text is built from the reward type through the small getters below and includes the
 * amount when game config is loaded. Taps on collect and double go to a RewardedAdsListener, while
 * close cancels the dialog.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameImageUtils;

import java.lang.ref.WeakReference;

public class RewardedAdsDialog extends Dialog {
	private final int stage;
	/**
	 * Held weakly; if the context is gone by onCreate, the description, the collect button's text
	 * and its listener are all skipped, and the double button keeps its layout visibility.
	 */
	private final WeakReference<Context> contextRef;
	private RewardedAdsListener listener;
	private boolean canDouble;
	private int rewardType;
	
	public RewardedAdsDialog(Context context, int stage) {
		super(context, R.style.SlidingDialog);
		contextRef=new WeakReference<Context>(context);
		this.stage=stage;
	}

	public void setRewardType(int rewardType){
		this.rewardType=rewardType;
	}

	public void setListener(RewardedAdsListener listener){
		this.listener=listener;
	}

	public void setCanDouble(boolean canDouble){
		this.canDouble=canDouble;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_rewarded_ads);
		try {
			WindowManager.LayoutParams attr=getWindow().getAttributes();
			if (attr != null)
			{
				attr.width=ViewGroup.LayoutParams.MATCH_PARENT;
				attr.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				getWindow().setAttributes(attr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Context c=contextRef.get();
		TextView title=findViewById(R.id.title_rewardedAds);
		TextView desc=findViewById(R.id.desc_rewardedAdsDialog);
		ImageView coinStack=findViewById(R.id.coinStack_rewardedAds);
		Button doubleButton=findViewById(R.id.twoX_rewardedAds);
		title.setText(getTitleRes());
		GameConfig appConfig=AppPreferences.getInstance().getConfigData();
		if(c!=null){
			// stage 0 offers the video, any other stage shows the earned reward
			if(appConfig!=null){
				// With config loaded, the amount is wrapped in a colored font tag and parsed as
				// HTML; for example, gems (type 1) with a stored count of 5 gives the watch text,
				// a highlighted 5, the uppercased free word and the gems name.
				if(stage==0){
					doubleButton.setVisibility(View.GONE);
					coinStack.setVisibility(View.GONE);
					desc.setText(Html.fromHtml(c.getString(R.string.watchAVideoToGet)
							+" <font color='#f9c61d'>"
							+ getRewardAmount(appConfig)
							+ "</font> "+c.getString(R.string.free).toUpperCase()
							+" "+getCurrencyName(c)));
				}else {
					coinStack.setVisibility(View.VISIBLE);
					GameImageUtils.loadResourceInto(c,
							getIconRes(), coinStack);
					desc.setText(Html.fromHtml(c.getString(R.string.youGot)
							+" "+getRewardAmount(appConfig)+" "+getCurrencyName(c)+"!"));
					// The double button appears only in the reward stage, and only when
					// setCanDouble(true) was called.
					if(canDouble){
						doubleButton.setVisibility(View.VISIBLE);
					}else {
						doubleButton.setVisibility(View.GONE);
					}
				}
			}else{
				// Without config no amount is known, so the uppercased free word takes the place
				// of a number and the text is set as plain text, not HTML.
				if(stage==0){
					doubleButton.setVisibility(View.GONE);
					coinStack.setVisibility(View.GONE);
					desc.setText(c.getString(R.string.watchAVideoToGet)
							+" "+c.getString(R.string.free).toUpperCase()
							+" "+getCurrencyName(c));
				}else {
					// Unlike the config branch, no icon is loaded here, so the coin stack keeps
					// the layout's own drawable.
					coinStack.setVisibility(View.VISIBLE);
					desc.setText(c.getString(R.string.youGot)
							+" "+c.getString(R.string.free).toUpperCase()
							+" "+getCurrencyName(c)+"!");
					if(canDouble){
						doubleButton.setVisibility(View.VISIBLE);
					}else {
						doubleButton.setVisibility(View.GONE);
					}
				}
			}

			Button collectButton=findViewById(R.id.watch_rewardedAds);
			collectButton.startAnimation(AnimationUtils
					.loadAnimation(c, R.anim.button_emphasis));
			if(stage==0){
				collectButton.setText(R.string.watchRewardedAd);
			}else {
				collectButton.setText(R.string.collect);
			}
			collectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null){
						// The same button starts the video at stage 0 and collects the reward
						// later; the listener tells the two apart by stage and reward type, and
						// the dialog stays open.
						listener.onWatchRequested(stage, rewardType);
					}
				}
			});
		}

		findViewById(R.id.close_rewardedAds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses cancel() rather than dismiss(), so any cancel listener set by the caller
				// also runs.
				cancel();
			}
		});

		doubleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against taps while the button is hidden, since the listener is attached
				// whatever the stage.
				if(v.getVisibility()==View.VISIBLE){
					if(listener!=null){
						listener.onDoubleClicked();
					}
				}
			}
		});
	}

	// reward type 1 is gems, anything else is coins
	private int getIconRes() {
		if (rewardType != 1) {
			return R.drawable.daily_bonus_coins;
		}
		return R.drawable.free_gems;
	}

	private int getTitleRes() {
		if (rewardType != 1) {
			return R.string.free_coins;
		}
		return R.string.free_gems;
	}

	private String getCurrencyName(Context c) {
		if (rewardType != 1) {
			return c.getString(R.string.coins2);
		}
		return c.getString(R.string.gems);
	}

	/**
	 * Coins come from the config's getrAd value and gems from the stored rewarded gems count, so
	 * only the coin amount depends on appConfig.
	 */
	private int getRewardAmount(GameConfig appConfig) {
		if (rewardType != 1) {
			return appConfig.getrAd();
		}
		return AppPreferences.getInstance().getRewardedGemsCount();
	}

	public interface RewardedAdsListener {
		void onWatchRequested(int stage, int rewardType);
		void onDoubleClicked();
	}

}
