/*
 * Binds the home screen's stub view: it fills the MyStubView fields from the inflated layout and
 * routes clicks on five views to handleClick, and unbind undoes this. Views fetched with
 * Utils.findRequired methods must exist, or binding throws an exception naming the field.
 * share_game_row and settings_home are optional and may be absent.
 */
package com.jaldarix.ludo.screen;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaldarix.ludo.R;

public class HomeFragment$MyStubView_ViewBinding implements Unbinder {
  private HomeFragment.MyStubView target;

  /**
   * These fields keep the views that received click listeners so unbind can detach them. Some of
   * those views, such as share_game_row and settings_home, have no field on the target.
   */
  private View viewRateUsParent;

  private View viewHomeAds;

  private View viewHomeAdsRight;

  private View viewShareGameRow;

  private View viewSettings;

  public HomeFragment$MyStubView_ViewBinding(final HomeFragment.MyStubView target, View source) {
    this.target = target;

    View view;
    target.emphasisButton = Utils.findRequiredViewAsType(source, R.id.rateUsButtonHome, "field 'emphasisButton'", Button.class);
    view = Utils.findRequiredView(source, R.id.rateUsParent, "field 'rateUsParent'");
    target.rateUsParent = view;
    viewRateUsParent = view;
    // DebouncingOnClickListener drops a click that arrives before the previous click's re-enable
    // has run on the main thread, so a quick double tap reaches handleClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_ads, "field 'home_ads'");
    target.home_ads = Utils.castView(view, R.id.home_ads, "field 'home_ads'", ImageView.class);
    viewHomeAds = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_ads_right, "field 'home_ads_right'");
    target.home_ads_right = Utils.castView(view, R.id.home_ads_right, "field 'home_ads_right'", ImageView.class);
    viewHomeAdsRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.handleClick(v);
      }
    });
    target.leagueBadge = Utils.findRequiredViewAsType(source, R.id.currentLeagueBadge_home, "field 'leagueBadge'", ImageView.class);
    target.leagueTimeLeft = Utils.findRequiredViewAsType(source, R.id.currentLeagueTime_home, "field 'leagueTimeLeft'", TextView.class);
    target.currentLeagueName = Utils.findRequiredViewAsType(source, R.id.currentLeagueName_home, "field 'currentLeagueName'", TextView.class);
    target.currentLeague = Utils.findRequiredViewAsType(source, R.id.currentLeague_home, "field 'currentLeague'", TextView.class);
    // findViewById returns null when the layout lacks this view; then no listener is set and the
    // field stays null.
    view = source.findViewById(R.id.share_game_row);
    if (view != null) {
      viewShareGameRow = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.handleClick(v);
        }
      });
    }
    view = source.findViewById(R.id.settings_home);
    if (view != null) {
      viewSettings = view;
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
    // Copying to a local and nulling the field first makes a second unbind throw instead of
    // repeating the teardown.
    HomeFragment.MyStubView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emphasisButton = null;
    target.rateUsParent = null;
    target.home_ads = null;
    target.home_ads_right = null;
    target.leagueBadge = null;
    target.leagueTimeLeft = null;
    target.currentLeagueName = null;
    target.currentLeague = null;

    // The constructor guaranteed that the three required views are non-null, so only the two
    // optional ones are null-checked below.
    viewRateUsParent.setOnClickListener(null);
    viewRateUsParent = null;
    viewHomeAds.setOnClickListener(null);
    viewHomeAds = null;
    viewHomeAdsRight.setOnClickListener(null);
    viewHomeAdsRight = null;
    if (viewShareGameRow != null) {
      viewShareGameRow.setOnClickListener(null);
      viewShareGameRow = null;
    }
    if (viewSettings != null) {
      viewSettings.setOnClickListener(null);
      viewSettings = null;
    }
  }
}
