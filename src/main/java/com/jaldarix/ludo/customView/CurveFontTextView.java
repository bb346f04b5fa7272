package com.jaldarix.ludo.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CurveFontTextView extends AppCompatTextView {

    private Path path;

    public CurveFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        // Arc inside the square 50..200 by 100..250 (150 px wide). It starts at -180° (the left
        // edge) and sweeps 200° clockwise, ending 20° past the right edge.
        path.addArc(new RectF(50,100,200,250), -180, 200);
    }

    public CurveFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        path = new Path();
        path.addArc(new RectF(50,100,200,250), -180, 200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the view's own text is not drawn in a straight line. It is
        // drawn along the arc instead, offset 20 px.
        canvas.drawTextOnPath(getText().toString(), path, 0, 20, this.getPaint());
    }
}
