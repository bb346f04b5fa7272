package com.jaldarix.ludo.customView;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.TypefaceCache;

/**
 * Button whose font is an asset path from the CustomText attributes, with optional outlined text.
 */
public class CustomFontButton extends AppCompatButton
{
    private int strokeWidth, strokeColor;
    private boolean drawingStroke;
    public CustomFontButton(Context context) {
        super(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomText);

        // Index 2 is the font asset path, 1 the stroke width and 0 the stroke colour. These must
        // match the attribute order in CustomText.
        String fontFamily = attributeArray.getString(2);
        if (!TextUtils.isEmpty(fontFamily))
        {
            // The cache is keyed by asset path, so other views reuse an already loaded font
            // instead of reading the asset again.
            Typeface typeface = TypefaceCache.getInstance().getCachedTypeface(fontFamily);
            if(typeface == null && getResources() != null)
            {
                AssetManager assets = getResources().getAssets();
                if (assets != null)
                {
                    // Throws if the asset path does not exist, which fails inflation of the view.
                    typeface = Typeface.createFromAsset(assets, fontFamily);
                    TypefaceCache.getInstance().cacheTypeface(fontFamily, typeface);
                }
            }

            // The typeface stays null when resources or assets are unavailable.
            setTypeface(typeface);
        }

        // A width of 0 (the default) disables the outline. The colour defaults to 0, which is
        // transparent.
        strokeWidth = attributeArray.getDimensionPixelSize(1, 0);
        strokeColor = attributeArray.getColor(0, 0);

        if (strokeWidth > 0 && Build.VERSION.SDK_INT >= 21)
        {
            //setLetterSpacing needs API 21; slightly widens the spacing of stroked text.
            setLetterSpacing(0.08f);
        }

        // Must come after the last read; reading a recycled TypedArray is invalid.
        attributeArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // setTextColor calls invalidate(). Without the flag, every onDraw would schedule another
        // draw indefinitely.
        if (strokeWidth > 0) {
            //The text is drawn twice for strokes.
            //First draws the larger outline (stroke).
            //Second draws the fill.
            //The drawingStroke flag suppresses invalidate() while the colours are swapped.
            drawingStroke = true;

            Paint paint = getPaint();
            //Store the current text color.
            ColorStateList storedColors = getTextColors();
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
            setTextColor(storedColors);
            // Style is set back to FILL, not to its earlier value. The stroke width stays set but
            // has no effect in FILL.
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
        // Dropped invalidations only happen inside onDraw, while the colours are swapped.
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
