/*
 * Draws a round close button over the view's image: a filled disc, a white outline and a white
 * diagonal cross. Each constructor builds the three paints through initPaints, and onDraw reuses
 * them on every draw.
 */
package com.greedygame.android.core.campaign.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.greedygame.android.R;
import com.greedygame.android.commons.DisplayHelper;
import com.greedygame.android.commons.utilities.ResourceUtils;

public class CloseImageView extends ImageView {


  private Paint strokePaint, fillPaint, crossPaint;

  public CloseImageView(Context context) {
    super(context);
    initPaints();
  }

  public CloseImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public CloseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  public void initPaints() {
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStrokeWidth(DisplayHelper.dpToPx(getContext(), 2));
    strokePaint.setColor(Color.WHITE);
    strokePaint.setStyle(Paint.Style.STROKE);
    int fillColor = ResourceUtils.getColor(getContext(),R.color.gg_inner_circle);
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(fillColor);
    fillPaint.setStyle(Paint.Style.FILL);

    crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    crossPaint.setStrokeWidth(DisplayHelper.dpToPx(getContext(), 4));
    crossPaint.setColor(Color.WHITE);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The oval is inset by 6 raw pixels, not dp, from each canvas edge. The 2dp stroke straddles
    // the oval's edge, so the inset keeps the outline off the view border.
    RectF bounds = new RectF(6, 6, canvas.getWidth() - 6, canvas.getHeight() - 6);
    canvas.drawOval(bounds, fillPaint);
    canvas.drawOval(bounds, strokePaint);

    // The cross uses fixed dp coordinates from 12dp to 22dp and does not scale with the view. It
    // is centred only when the view is about 34dp square, with its centre at 17dp.
    canvas.drawLine(DisplayHelper.dpToPx(getContext(), 12), DisplayHelper
        .dpToPx(getContext(), 22), DisplayHelper.dpToPx(getContext(), 22), DisplayHelper
        .dpToPx(getContext(), 12), crossPaint);
    // This stroke mirrors the first one across the same 12 to 22dp box, completing the X.
    canvas.drawLine(DisplayHelper.dpToPx(getContext(), 22), DisplayHelper
        .dpToPx(getContext(), 22), DisplayHelper.dpToPx(getContext(), 12), DisplayHelper
        .dpToPx(getContext(), 12), crossPaint);
  }
}
