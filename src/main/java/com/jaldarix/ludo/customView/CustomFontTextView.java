package com.jaldarix.ludo.customView;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.TypefaceCache;

/**
 * Text view whose font is an asset path from the CustomText attributes, with an optional outline.
 */
public class CustomFontTextView extends AppCompatTextView
{
    private int strokeWidth, strokeColor;
    private boolean drawingStroke;

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomText);

        // Index 2 is the font asset path, 1 the stroke width and 0 the stroke colour, matching the
        // attribute order in CustomText.
        setTypeFace(attributeArray.getString(2));

        strokeWidth = attributeArray.getDimensionPixelSize(1, 0);
        // A width of 0 (the default) disables the outline. The colour defaults to 0, which is
        // transparent.
        strokeColor = attributeArray.getColor(0, 0);

        attributeArray.recycle();
    }

    /**
     * Public so the font can be changed after inflation. A null or empty path leaves the current
     * typeface.
     */
    public void setTypeFace(String fontFamily)
    {
        if (!TextUtils.isEmpty(fontFamily))
        {
            Typeface typeface = TypefaceCache.getInstance().getCachedTypeface(fontFamily);
            if(typeface == null && getResources() != null)
            {
                AssetManager assets = getResources().getAssets();
                if (assets != null)
                {
                    // Throws if the asset path does not exist. The result is cached by path so
                    // other views skip reloading.
                    typeface = Typeface.createFromAsset(assets, fontFamily);
                    TypefaceCache.getInstance().cacheTypeface(fontFamily, typeface);
                }
            }

            setTypeface(typeface);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // setTextColor calls invalidate(). Without the drawingStroke flag each onDraw would
        // request another draw forever.
        if (strokeWidth > 0) {
            //The text is drawn twice for strokes.
            //First draws the larger outline (stroke).
            //Second draws the fill.
            //The drawingStroke flag suppresses invalidate() while the colours are swapped.
            drawingStroke = true;

            Paint paint = getPaint();
            //Store the current text color.
            ColorStateList storedColor = getTextColors();
            //Get the join setting from the paint
            Paint.Join storedJoin = paint.getStrokeJoin();
            //Set Paint to stroke mode
            paint.setStyle(Paint.Style.STROKE);
            //Set the stroke width for the outline.
            paint.setStrokeWidth(strokeWidth);
            //Set stroke join to be rounded
            paint.setStrokeJoin(Paint.Join.ROUND);
            //Set the text colour for the outline.
            setTextColor(strokeColor);

            //Draw the outline (stroke) text.
            super.onDraw(canvas);

            //Revert style to fill.
            paint.setStrokeJoin(storedJoin);
            setTextColor(storedColor);
            // Style is set back to FILL rather than to its earlier value. The stroke width stays
            // set but is ignored in FILL.
            paint.setStyle(Paint.Style.FILL);

            //Draw the fill text.
            super.onDraw(canvas);

            drawingStroke = false;
        } else {
            //Draw the fill text (default behaviour).
            super.onDraw(canvas);
        }
    }

    @Override
    public void invalidate() {
        // Invalidations are dropped only while onDraw is swapping colours.
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
