/*
 * Draws nothing of its own. Each draw pass, touch-down and size change is forwarded to one
 * listener, which does all the drawing with the view's shared anti-aliased Paint.
 */
package com.jaldarix.ludo.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The board's drawing and touch surface: drawing, touches and size changes go to the listener.
 */
public class BoardView extends View {

    public interface BoardViewListener {
        void onDrawBoard(Canvas canvas, Paint paint);

        void onBoardTouched(float x, float y);

        void onBoardSizeChanged();
    }

    /**
     * One Paint is reused for every frame, so any colour or style the listener sets on it carries
     * over to the next draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until setCallBacks runs; events that arrive before then are ignored.
     */
    private BoardViewListener callBacks;

    public BoardView(Context context) {
        super(context);
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallBacks(BoardViewListener callBacks) {
        this.callBacks = callBacks;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (callBacks != null) {
            callBacks.onDrawBoard(canvas, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is consumed. Returning true keeps the view receiving the gesture, and
        // other actions go to View's default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (callBacks != null) {
                callBacks.onBoardTouched(event.getX(), event.getY());
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (callBacks != null) {
            // No sizes are passed, so the listener reads the new dimensions from the view itself.
            callBacks.onBoardSizeChanged();
        }
    }
}
