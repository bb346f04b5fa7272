/*
 * Connects RewardedVideoTimeLine's annotated fields to views in its inflated layout and routes
 * clicks on the back and watch buttons to handleClick. The constructor looks up each view by id
 * and stores it in the target's fields. It also keeps the two clickable views so unbind can later
 * remove their listeners and null every field.
 */
package com.jaldarix.ludo.screen;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaldarix.ludo.R;

public class RewardedVideoTimeLine_ViewBinding implements Unbinder {
  private RewardedVideoTimeLine target;

  private View actionButtonBackView;

  private View actionWatchVideoView;

  /**
   * Each required lookup throws an IllegalStateException naming the field if the layout lacks the
   * id or has the wrong view type. A missing view therefore fails when the fragment binds, not on
   * first use.
   */
  public RewardedVideoTimeLine_ViewBinding(final RewardedVideoTimeLine target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.actionButtonBack, "field 'actionButtonBack' and method 'handleClick'");
    target.actionButtonBack = Utils.castView(view, R.id.actionButtonBack, "field 'actionButtonBack'", ImageView.class);
    actionButtonBackView = view;
    // DebouncingOnClickListener ignores a click that follows right after another, so a fast double
    // tap calls handleClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.handleClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.actionWatchVideo, "field 'actionWatchVideo' and method 'handleClick'");
    target.actionWatchVideo = Utils.castView(view, R.id.actionWatchVideo, "field 'actionWatchVideo'", Button.class);
    actionWatchVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.handleClick(clicked);
      }
    });
    target.actionClaim = Utils.findRequiredViewAsType(source, R.id.actionClaim, "field 'actionClaim'", Button.class);
    target.rewardProgressParrent = Utils.findRequiredViewAsType(source, R.id.rewardProgressParrent, "field 'rewardProgressParrent'", RelativeLayout.class);
    target.progressCount = Utils.findRequiredView(source, R.id.progressCount, "field 'progressCount'");
    target.progressIndex = Utils.findRequiredViewAsType(source, R.id.progressIndex, "field 'progressIndex'", LinearLayout.class);
    target.rewardMileStones = Utils.findRequiredViewAsType(source, R.id.rewardMileStones, "field 'rewardMileStones'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    RewardedVideoTimeLine target = this.target;
    // A second unbind throws. RewardedVideoTimeLine catches this in onDestroyView.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment's null checks skip work after its view is destroyed.
    target.actionButtonBack = null;
    target.actionWatchVideo = null;
    target.actionClaim = null;
    target.rewardProgressParrent = null;
    target.progressCount = null;
    target.progressIndex = null;
    target.rewardMileStones = null;

    // The listeners hold the target, so they are cleared to release it.
    actionButtonBackView.setOnClickListener(null);
    actionButtonBackView = null;
    actionWatchVideoView.setOnClickListener(null);
    actionWatchVideoView = null;
  }
}
