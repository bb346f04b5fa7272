/*
 * A full-screen activity that plays one ad campaign received through its launch intent, optionally
 * wrapped by a start card and an end card. onCreate reads the campaign, config and network info
 * extras, and startCampaign shows card 1 if present or goes straight to the ad fragment. Fragments
 * report progress through the onAd* callbacks with an AdPresenter.AdType. Those callbacks decide
 * whether to notify AdManager, move to the next fragment or finish. Back presses and cancelled
 * activity results are passed to the fragment currently shown in android.R.id.content.
 */
package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.tracking.AnalyticsTracker;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.FragmentHelper;
import com.tellalin.sdk.userinterface.presenter.AdPresenter;
import com.tellalin.sdk.userinterface.view.fragment.Ad360Fragment;
import com.tellalin.sdk.userinterface.view.fragment.InterstitialFragment;
import com.tellalin.sdk.userinterface.view.fragment.MraidCardFragment;
import com.tellalin.sdk.userinterface.view.fragment.StartCardFragment;
import com.tellalin.sdk.userinterface.view.fragment.VpaidFragment;
import com.tellalin.sdk.utils.AnalyticsEvents;
import com.tellalin.sdk.utils.CardUtils;
import com.tellalin.sdk.utils.TellalinStorage;

public class TellalinAdActivity extends Activity {


	/**
	 * These are read once from the launch intent in onCreate and used by every later callback;
	 * they are null when the matching extra is missing.
	 */
	private AdCampaign adCampaign;
	private AdConfig adConfig;
	private boolean showcaseApp = false;
	private AdNetworkInfo adNetworkInfo;

	/**
	 * Card slot 1 acts as the start card, since its fragment gets is_card_type_start true, while
	 * slot 2 is shown later as the end card.
	 */
	private void startCampaign() {

		if (CardUtils.hasCard(adCampaign, 1)) { // First check if there is a card available to show.

			showCardFragment();

		} else {//no card

			showAdFragment();

		}
	}


	/**
	 * Card type 1 gives a StartCardFragment and type 2 gives an MraidCardFragment flagged as an
	 * MRAID card without pre-fetch. For any other type the method returns without adding a
	 * fragment, and the ad itself is not started from here.
	 */
	private void showCardFragment() {
        Fragment fragment;
        Bundle bundle = new Bundle();
        switch (adCampaign.getCard(1).getType()) {
            case 1:
                fragment = new StartCardFragment();
                bundle.putBoolean("is_card_type_start", true);
                break;
            case 2:
                fragment = new MraidCardFragment();
                bundle.putBoolean("pre_fetch", false);
                bundle.putBoolean("is_card_type_start", true);
                bundle.putBoolean("is_mraid_ad_type_card", true);
                break;
            default:
                return;
        }
        fragment.setArguments(bundle);
        FragmentHelper.addFragment(this, android.R.id.content, fragment);
	}

	/**
	 * An ad request is tracked on every call, even when the method then returns early. A campaign
	 * with an interstitial creative is shown in an MraidCardFragment marked as not a card and gets
	 * no campaign extras. Otherwise campaign tracking starts and the fragment is chosen as 360,
	 * VPAID or the standard interstitial.
	 */
	private void showAdFragment() {
        //Report Ad Request
        AnalyticsTracker.getInstance().trackAdRequest(getApplicationContext(), adCampaign, adNetworkInfo);
        Fragment fragment;
        Bundle bundle = new Bundle();
        if (AnalyticsEvents.hasCreative(adCampaign.getInterstitialCreative(this))) {
            fragment = new MraidCardFragment();
            bundle.putBoolean("is_mraid_ad_type_card", false);
        } else {
            //Report Campaign initiate
            AnalyticsTracker.getInstance().getCampaignTracker().trackCampaign(adCampaign);
            if (adCampaign.is360()) {
                // The 360 and standard branches return if a fragment of the same class is already
                // added, so a repeated call does not stack a second copy.
                Fragment currentFragment = FragmentHelper.findFragment(this, android.R.id.content);
                if (currentFragment == null || !currentFragment.isAdded() ||
                        !(currentFragment instanceof Ad360Fragment)) {
                    fragment = new Ad360Fragment();
                } else {
                    return;
                }
            } else if (adCampaign.isVPAIDAd()) {
                // The VPAID fragment is added at once without the bundle, and a new instance is
                // created on each call.
                fragment = new VpaidFragment();
                FragmentHelper.addFragment(this, android.R.id.content, fragment);
                return;
            } else {
                Fragment currentFragment = FragmentHelper.findFragment(this, android.R.id.content);
                if (currentFragment == null || !currentFragment.isAdded() ||
                        !(currentFragment instanceof InterstitialFragment)) {
                    fragment = new InterstitialFragment();
                } else {
                    return;
                }
            }
            // Only the 360 and standard interstitial fragments receive these three keys; the MRAID
            // creative path never sets them.
            bundle.putSerializable("AD_CAMPAIGN", adCampaign);
            bundle.putSerializable("AD_CONFIG", adConfig);
            bundle.putSerializable("AD_NETWORK_INFO", adNetworkInfo);
        }
        fragment.setArguments(bundle);
        FragmentHelper.addFragment(this, android.R.id.content, fragment);
	}

	/**
	 * Works like showCardFragment, but for card slot 2 with is_card_type_start false. Unknown
	 * types return without showing anything, and the MRAID case sets no pre_fetch flag.
	 */
	private void showEndCardFragment() {
        Fragment fragment;
        Bundle bundle = new Bundle();
        switch (adCampaign.getCard(2).getType()) {
            case 1:
                fragment = new StartCardFragment();
                bundle.putBoolean("is_card_type_start", false);
                break;
            case 2:
                fragment = new MraidCardFragment();
                bundle.putBoolean("is_card_type_start", false);
                bundle.putBoolean("is_mraid_ad_type_card", true);
                break;
            default:
                return;
        }
        fragment.setArguments(bundle);
        FragmentHelper.addFragment(this, android.R.id.content, fragment);
	}

	/**
	 * A stored mode of -1 disables back and mode 1 enables it. Any other stored value defers to
	 * the player config; for example, a stored 0 returns
	 * AdPlayerViewConfig.isBackButtonDisabled().
	 */
	private boolean isBackDisabled() {
		int backPressMode = TellalinStorage.getStore(this).getBackPressMode();
		if(backPressMode != -1) {
			switch(backPressMode) {
			case 1:
				return false;
			default:
				return AdManager.getInstance().getAdPlayerViewConfig().isBackButtonDisabled();
			}
		} else {
			return true;
		}
	}

	/**
	 * Only the main ad reports display to AdManager; start and end card displays are ignored.
	 */
	public void onAdDisplayed(AdPresenter.AdType adType) {
		switch (adType) {
        case AD_TYPE_START_CARD:
            break;

        case AD_TYPE_TELLALIN:
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
            break;

        case AD_TYPE_END_CARD:
            break;

		default:

			break;
		}
	}

	/**
	 * When a start card ends, the ad is shown next. For the main ad, campaigns with an
	 * interstitial creative or a VPAID ad report the close and finish at once. Otherwise, when an
	 * end card exists the method breaks and leaves closing to the end card's own AD_TYPE_END_CARD
	 * call.
	 */
	public void onAdEnded(AdPresenter.AdType adType,  boolean isSkipped) {
		switch (adType) {
			case AD_TYPE_START_CARD:
				showAdFragment();
				break;
			case AD_TYPE_TELLALIN:
			    if (AnalyticsEvents.hasCreative(adCampaign.getInterstitialCreative(this))
			            || adCampaign.isVPAIDAd()) {
                    Logger.d("########## CAMPAIGN LIFE CYCLE FINISHED ##########");
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                    finish();
                    break;
                }
                // Without an end card there is no break, and control falls through into the
                // AD_TYPE_END_CARD case below to report the close and finish.
                if (CardUtils.hasCard(adCampaign, 2)) {
					break;
				}
			case AD_TYPE_END_CARD:
                Logger.d("########## CAMPAIGN LIFE CYCLE FINISHED ##########");
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
				finish();
				break;
			default:
				break;
		}
	}

	public boolean isShowcaseApp() {
		return showcaseApp;
	}

	public AdCampaign getAdCampaign() {
		return adCampaign;
	}

	/**
	 * Skipping the main ad reports adSkipped and finishes immediately, so no end card is shown and
	 * adClosed is not sent from this path.
	 */
	public void onAdSkipped(AdPresenter.AdType adType) {
		switch (adType) {
			case AD_TYPE_START_CARD:
				break;
			case AD_TYPE_TELLALIN:
				//Request Tracker tracks valid request
				AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
                Logger.d("########## CAMPAIGN LIFE CYCLE FINISHED ##########");
				finish();
				break;
			default:
				break;
		}

	}

	public AdConfig getAdConfig() {
		return adConfig;
	}

	/**
	 * Completion of the main ad is reported first; only then is the end card in slot 2 added, if
	 * the campaign has one.
	 */
	public void onAdCompleted(AdPresenter.AdType adType) {
		switch (adType) {
			case AD_TYPE_START_CARD:
				break;
			case AD_TYPE_TELLALIN:
				AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
				if (CardUtils.hasCard(adCampaign, 2)) {
					showEndCardFragment();
				}
				break;
			case AD_TYPE_END_CARD:
				break;
			default:
			    break;
		}
	}

	public AdNetworkInfo getAdNetworkInfo() {
		return adNetworkInfo;
	}

	/**
	 * A failed main ad is reported with a fixed reason string and the activity finishes; card
	 * failures are ignored.
	 */
	public void onAdFailedToShow(AdPresenter.AdType adType) {
		switch (adType) {
			case AD_TYPE_START_CARD:
				break;
			case AD_TYPE_TELLALIN:
				AdManager.getInstance().adFailedToShow(adConfig, "Failed to Show ad");
				finish();
				break;
			case AD_TYPE_END_CARD:
				break;
            default:
                break;
		}

	}

	/**
	 * The reward value comes from the campaign's getVc() and is passed as the rate argument of
	 * adGratified.
	 */
	public void onAdGratified(AdPresenter.AdType adType) {
		switch (adType) {
			case AD_TYPE_START_CARD:
				break;
			case AD_TYPE_TELLALIN:
				AdManager.getInstance().adGratified(adConfig, adCampaign.getVc(), adNetworkInfo);
				break;
			case AD_TYPE_END_CARD:
				break;
            default:
                break;
		}
	}

	/**
	 * Only RESULT_CANCELED is acted on, whatever the request code, and only when an
	 * InterstitialFragment is currently in the content frame.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			Fragment currentFragment = FragmentHelper.findFragment
					(this, android.R.id.content);
			if (currentFragment instanceof InterstitialFragment) {
				((InterstitialFragment) currentFragment).onReturnedFromAd();
			}
		}
	}

	/**
	 * super.onBackPressed() is never called, so back does not close the activity by itself. Each
	 * known fragment type handles back on its own, and only the interstitial one is gated by
	 * isBackDisabled. With any other fragment, or none, back does nothing.
	 */
	@Override
	public void onBackPressed() {
		Fragment currentFragment = FragmentHelper.findFragment
				(this, android.R.id.content);
		if (currentFragment instanceof InterstitialFragment) {
			if(!isBackDisabled()) {
				((InterstitialFragment) currentFragment).handleBackPress();
			}
		} else if (currentFragment instanceof MraidCardFragment) {
			((MraidCardFragment) currentFragment).handleBackPress();
		} else if (currentFragment instanceof VpaidFragment) {
            ((VpaidFragment) currentFragment).handleBackPress();
        } else if (currentFragment instanceof StartCardFragment) {
			((StartCardFragment) currentFragment).handleBackPress();
		}
	}

	/**
	 * requestWindowFeature has to come before findViewById, because looking up the content view
	 * installs the window decor, and features cannot be requested after that.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);

		layout.setBackgroundColor(getResources().getColor(android.R.color.black));

		// Get serializable objects from the launch intent

		adCampaign = (AdCampaign) getIntent().getSerializableExtra("AD_CAMPAIGN");
		adConfig = ((AdConfig) getIntent().getSerializableExtra("AD_CONFIG"));
		adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra("AD_NETWORK_INFO");
		showcaseApp = getIntent().getBooleanExtra("IS_SHOWCASE_APP", false);
		// startCampaign runs only after every extra has been read, because the fragment it picks
		// depends on adCampaign and the fragments use the config and network info.
		startCampaign();
        Logger.d("########## CAMPAIGN LIFE CYCLE STARTED ##########");
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		Fragment currentFragment = FragmentHelper.findFragment
				(this, android.R.id.content);
		boolean isInterstitial = false;
		if (currentFragment instanceof InterstitialFragment) {
			isInterstitial = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
