/*
 * An EditText whose typeface comes from a font file in assets. The file is named by index 2 of the
 * CustomText styleable or passed later to setTypeFace. TypefaceCache is checked first, so a font
 * file is read from assets only when the cache has nothing for that name.
 */
package com.jaldarix.ludo.customView;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.TypefaceCache;

public class CustomFontEditText extends AppCompatEditText
{
    /**
     * Instances created in code skip attribute reading and keep the default typeface.
     */
    public CustomFontEditText(Context context) {
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomText);

        setTypeFace(attributeArray.getString(2));

        // The TypedArray is recycled only after its value has been read, since it must not be used
        // afterwards.
        attributeArray.recycle();
    }

    public void setTypeFace(String fontFamily)
    {
        // Null or empty names leave the current typeface unchanged.
        if (!TextUtils.isEmpty(fontFamily))
        {
            Typeface typeface = TypefaceCache.getInstance().getCachedTypeface(fontFamily);
            if(typeface == null && getResources() != null)
            {
                AssetManager assets = getResources().getAssets();
                if (assets != null)
                {
                    typeface = Typeface.createFromAsset(assets, fontFamily);
                    TypefaceCache.getInstance().cacheTypeface(fontFamily, typeface);
                }
            }

            // If the resources or assets are null, the cache miss stays null and null is passed
            // here.
            setTypeface(typeface);
        }
    }
}
