/*
 * Binds a HomeFragment to its layout: it fills the fragment's view fields and sends clicks on the
 * clickable views to handleClick. Touches on floatingButton go to onTouch, and unbind later clears
 * every field and listener. A missing required view throws during binding with a message naming
 * the field. local_rule and htp_row are looked up without that check, so a layout may omit them.
 * Each listened view is held both by the target and by this object's view fields, and unbind may
 * run only once.
 */
package com.jaldarix.ludo.screen;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.jaldarix.ludo.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  /**
   * Each view field keeps a view that received a listener, so unbind can still detach it after the
   * target's fields are cleared. viewLocalRule and viewHtpRow have no matching target field.
   */
  private View viewUserDp;

  private View viewCoinAdd;

  private View viewDiamondAdd;

  private View viewOuterRewardedAdsParent;

  private View viewFriendListToggle;

  private View viewDailyBonus;

  private View viewFloatingButton;

  private View viewSaleBanner;

  private View viewCoinsParent;

  private View viewHtpRow;

  private View viewDiamondParent;

  private View viewRemoveAdsButton;

  private View viewLocalRule;

  /**
   * The suppression covers floatingButton's touch listener, which passes events on without calling
   * performClick. Bindings run in the order written, and a failed required lookup stops the
   * constructor, leaving the earlier fields already assigned.
   */
  @SuppressLint("ClickableViewAccessibility")
  public HomeFragment_ViewBinding(final HomeFragment target, View source) {
    this.target = target;

    View view;
    // Views without listeners are only assigned to the target; totalGameBalloonsParent is kept as
    // a plain View with no cast.
    target.totalGameBalloonsParent = Utils.findRequiredView(source, R.id.totalGameBalloonsParent, "field 'totalGameBalloonsParent'");
    target.totalGameBalloons = Utils.findRequiredViewAsType(source, R.id.totalGameBalloons, "field 'totalGameBalloons'", TextView.class);
    // A view that gets a listener is fetched once as a View and cast to ImageView for the target,
    // and the uncast reference is kept for unbind. The description string appears in the error
    // only when the id is missing or the type does not match.
    view = Utils.findRequiredView(source, R.id.userDp_home, "field 'fbProfileImageView'");
    target.fbProfileImageView = Utils.castView(view, R.id.userDp_home, "field 'fbProfileImageView'", ImageView.class);
    viewUserDp = view;
    // DebouncingOnClickListener ignores a click that lands before the previous click's re-enable
    // has run on the main thread, so fast repeated taps reach handleClick once. All these
    // listeners share that gate, so near-simultaneous clicks on different views are also dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    target.userProfileName = Utils.findRequiredViewAsType(source, R.id.userName_home, "field 'userProfileName'", TextView.class);
    target.userLevel = Utils.findRequiredViewAsType(source, R.id.userLevel_home, "field 'userLevel'", TextView.class);
    target.coins = Utils.findRequiredViewAsType(source, R.id.coinsHome, "field 'coins'", TextView.class);
    target.coinImage = Utils.findRequiredViewAsType(source, R.id.coin_home, "field 'coinImage'", ImageView.class);
    target.userCountryFlag = Utils.findRequiredViewAsType(source, R.id.flag_home, "field 'userCountryFlag'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.coinAdd_home, "field 'coinAdd'");
    target.coinAdd = Utils.castView(view, R.id.coinAdd_home, "field 'coinAdd'", ImageView.class);
    viewCoinAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.diamondAdd_home, "field 'diamondAdd'");
    target.diamondAdd = Utils.castView(view, R.id.diamondAdd_home, "field 'diamondAdd'", ImageView.class);
    viewDiamondAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    target.gemsText = Utils.findRequiredViewAsType(source, R.id.diamondHome, "field 'gemsText'", TextView.class);
    target.gemsImage = Utils.findRequiredViewAsType(source, R.id.diamond_home, "field 'gemsImage'", ImageView.class);
    // outerRewardedAdsParent is bound as an ImageView; if the layout defines it as another type,
    // the cast fails at bind time.
    view = Utils.findRequiredView(source, R.id.outerRewardedAdsParent, "field 'outerAdsParent'");
    target.outerAdsParent = Utils.castView(view, R.id.outerRewardedAdsParent, "field 'outerAdsParent'", ImageView.class);
    viewOuterRewardedAdsParent = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    target.rewardedAdsAnimationView = Utils.findRequiredViewAsType(source, R.id.animation_view, "field 'rewardedAdsAnimationView'", LottieAnimationView.class);
    target.activeAdsAnimView = Utils.findRequiredView(source, R.id.activeAdsAnimView, "field 'activeAdsAnimView'");
    target.outerAdCount = Utils.findRequiredViewAsType(source, R.id.outerAdCount_home, "field 'outerAdCount'", TextView.class);
    target.rewardedAdGlow = Utils.findRequiredView(source, R.id.rewardedAdGlow_home, "field 'rewardedAdGlow'");
    // friendListToggle, dailyBonusView, coinsParent_home and diamondParent_home stay plain Views,
    // so any view type in the layout is accepted.
    view = Utils.findRequiredView(source, R.id.friendListToggle_home, "field 'friendListToggle'");
    target.friendListToggle = view;
    viewFriendListToggle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dailyBonusView, "field 'dailyBonusView'");
    target.dailyBonusView = view;
    viewDailyBonus = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    target.dailyBonusAnimationView = Utils.findRequiredViewAsType(source, R.id.homeDailyBonusAnimation, "field 'dailyBonusAnimationView'", LottieAnimationView.class);
    target.levelProgress = Utils.findRequiredViewAsType(source, R.id.levelProgress_home, "field 'levelProgress'", ProgressBar.class);
    target.xpView = Utils.findRequiredViewAsType(source, R.id.userExp_home, "field 'xpView'", TextView.class);
    // The ViewStub is bound before it is inflated. Inflation replaces the stub in the hierarchy,
    // so this field still refers to the stub object.
    target.stub = Utils.findRequiredViewAsType(source, R.id.home_bottom_stub, "field 'stub'", ViewStub.class);
    view = Utils.findRequiredView(source, R.id.floatingButton, "field 'floatingButton'");
    target.floatingButton = Utils.castView(view, R.id.floatingButton, "field 'floatingButton'", ImageView.class);
    viewFloatingButton = view;
    // This is the only touch listener in this binding. onTouch's return value is passed back, so
    // true consumes the event and false lets the view handle it as well.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouch(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.saleBanner, "field 'saleBanner'");
    target.saleBanner = Utils.castView(view, R.id.saleBanner, "field 'saleBanner'", ImageView.class);
    viewSaleBanner = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    target.saleTimer = Utils.findRequiredViewAsType(source, R.id.saleTimer, "field 'saleTimer'", TextView.class);
    target.notificationBubble = Utils.findRequiredView(source, R.id.notifCount_home, "field 'notificationBubble'");
    target.onLineCountView = Utils.findRequiredViewAsType(source, R.id.onlineCount_home, "field 'onLineCountView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.coinsParent_home, "field 'coinsParent_home'");
    target.coinsParent_home = view;
    viewCoinsParent = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.diamondParent_home, "field 'diamondParent_home'");
    target.diamondParent_home = view;
    viewDiamondParent = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.removeAdsButton, "field 'removeAdsButton'");
    target.removeAdsButton = Utils.castView(view, R.id.removeAdsButton, "field 'removeAdsButton'", ImageView.class);
    viewRemoveAdsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    // Optional views: when absent, no listener is attached and the view field stays null, which
    // unbind checks.
    view = source.findViewById(R.id.local_rule);
    if (view != null) {
      viewLocalRule = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.handleClick(v);
        }
      });
    }
    view = source.findViewById(R.id.htp_row);
    if (view != null) {
      viewHtpRow = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.handleClick(v);
        }
      });
    }
  }

  @Override
  public void unbind() {
    // Taking a local copy and nulling the field before any other step makes a second unbind throw
    // at once instead of repeating the teardown.
    HomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every target field is cleared, including those that never had a listener, so the fragment
    // keeps no references to the old layout.
    target.totalGameBalloonsParent = null;
    target.totalGameBalloons = null;
    target.fbProfileImageView = null;
    target.userProfileName = null;
    target.userLevel = null;
    target.coins = null;
    target.coinImage = null;
    target.userCountryFlag = null;
    target.coinAdd = null;
    target.diamondAdd = null;
    target.gemsText = null;
    target.gemsImage = null;
    target.outerAdsParent = null;
    target.rewardedAdsAnimationView = null;
    target.activeAdsAnimView = null;
    target.outerAdCount = null;
    target.rewardedAdGlow = null;
    target.friendListToggle = null;
    target.dailyBonusView = null;
    target.dailyBonusAnimationView = null;
    target.levelProgress = null;
    target.xpView = null;
    target.stub = null;
    target.floatingButton = null;
    target.saleBanner = null;
    target.saleTimer = null;
    target.notificationBubble = null;
    target.onLineCountView = null;
    target.coinsParent_home = null;
    target.diamondParent_home = null;
    target.removeAdsButton = null;

    // The constructor assigned all the required views, so these are dereferenced without null
    // checks.
    viewUserDp.setOnClickListener(null);
    viewUserDp = null;
    viewCoinAdd.setOnClickListener(null);
    viewCoinAdd = null;
    viewDiamondAdd.setOnClickListener(null);
    viewDiamondAdd = null;
    viewOuterRewardedAdsParent.setOnClickListener(null);
    viewOuterRewardedAdsParent = null;
    viewFriendListToggle.setOnClickListener(null);
    viewFriendListToggle = null;
    viewDailyBonus.setOnClickListener(null);
    viewDailyBonus = null;
    // floatingButton had a touch listener, not a click listener, so the matching setter clears it.
    viewFloatingButton.setOnTouchListener(null);
    viewFloatingButton = null;
    viewSaleBanner.setOnClickListener(null);
    viewSaleBanner = null;
    viewCoinsParent.setOnClickListener(null);
    viewCoinsParent = null;
    viewDiamondParent.setOnClickListener(null);
    viewDiamondParent = null;
    viewRemoveAdsButton.setOnClickListener(null);
    viewRemoveAdsButton = null;
    // Only the two optional views may be null here.
    if (viewLocalRule != null) {
      viewLocalRule.setOnClickListener(null);
      viewLocalRule = null;
    }
    if (viewHtpRow != null) {
      viewHtpRow.setOnClickListener(null);
      viewHtpRow = null;
    }
  }
}
