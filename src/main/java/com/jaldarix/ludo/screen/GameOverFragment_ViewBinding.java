/*
 * Binds a GameOverFragment to its layout: if the layout has floatingButton, its touches go to the
 * fragment's onTouch, whose return value decides whether the event is consumed.
 */
package com.jaldarix.ludo.screen;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import butterknife.Unbinder;

import com.jaldarix.ludo.R;

public class GameOverFragment_ViewBinding implements Unbinder {
  private GameOverFragment target;

  private View viewFloatingButton;

  @SuppressLint("ClickableViewAccessibility")
  public GameOverFragment_ViewBinding(final GameOverFragment target, View source) {
    this.target = target;

    View view;
    view = source.findViewById(R.id.floatingButton);
    if (view != null) {
      viewFloatingButton = view;
      view.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return target.onTouch(v, event);
        }
      });
    }
  }

  @Override
  public void unbind() {
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // The button is optional, so it is null-checked before its listener is removed.
    if (viewFloatingButton != null) {
      viewFloatingButton.setOnTouchListener(null);
      viewFloatingButton = null;
    }
  }
}
