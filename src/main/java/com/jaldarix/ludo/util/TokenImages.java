/*
 * Hands out one cached, scaled, mutable bitmap per player colour, plus the matching drawable
 * resource id. The mode field picks the artwork: 1 uses the "_1" drawables, any other value uses
 * the plain ones. Each colour's bitmap is built once, at the token size current at that moment,
 * and then reused. So setTokenWidth and setTokenHeight must be called before the first request,
 * and later size or mode changes have no effect until clearCache. Both loaders fill the same four
 * fields, so bitmaps decoded under an old mode keep being returned after a mode change.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.model.Player;

/**
 * Singleton for pre-creating bitmaps for the tokens rather than decoding
 * them every time the tokens are required.
 */
public class TokenImages
{
    /**
     * Created on the first getInstance call and set back to null by clearCache.
     */
    private static TokenImages instance;
    private Bitmap redBitmap;
    private Bitmap greenBitmap;
    private Bitmap yellowBitmap;
    private Bitmap blueBitmap;
    /**
     * These start at 1 so createScaledBitmap never receives a zero size, which it rejects; the
     * setters ignore values of 0 or below.
     */
    private int tokenHeight =1;
    private int tokenWidth =1;
    /**
     * 1 selects the "_1" drawables; 0, the default, and any other value select the plain ones.
     */
    private int mode;

    private TokenImages() { }

    public static TokenImages getInstance()
    {
        if (instance == null)
            instance = new TokenImages();

        return instance;
    }

    public void setTokenHeight(int tokenHeight)
    {
        if (tokenHeight > 0)
            this.tokenHeight = tokenHeight;
    }

    public void setTokenWidth(int tokenWidth)
    {
        if (tokenWidth > 0)
            this.tokenWidth = tokenWidth;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Returns null if decoding or scaling throws. A null colour makes the switch throw, which is
     * caught here, so that result is null too.
     */
    public Bitmap getTokenBitmap(Context context, Player.Color color)
    {
        Bitmap tokenBitmap = null;

        try
        {
            if (mode == 1)
                tokenBitmap = loadScaledBitmap(context, color);
            else
                tokenBitmap = loadBitmap(context, color);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return tokenBitmap;
    }

    private Bitmap loadScaledBitmap(Context context, Player.Color color)
    {
        Bitmap tokenBitmap;
        switch (color)
        {
            case RED:
                // Decoded at full resource size, scaled with filtering to the current token size,
                // then copied to a mutable ARGB_8888 bitmap; the copy is what gets cached.
                if (redBitmap == null)
                    redBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.red_token_1), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = redBitmap;
                break;
            case GREEN:
                if (greenBitmap == null)
                    greenBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.green_token_1), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = greenBitmap;
                break;
            case YELLOW:
                if (yellowBitmap == null)
                    yellowBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.yellow_token_1), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = yellowBitmap;
                break;
            case BLUE:
                if (blueBitmap == null)
                    blueBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_token_1), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = blueBitmap;
                break;
            // Any colour beyond the four falls back to the red artwork and shares the red cache
            // field.
            default:
                if (redBitmap == null)
                    redBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.red_token_1), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = redBitmap;
        }

        return tokenBitmap;
    }

    /**
     * Works like loadScaledBitmap but with the plain drawables, and fills the same cache fields.
     */
    private Bitmap loadBitmap(Context context, Player.Color color)
    {
        Bitmap tokenBitmap;
        switch (color)
        {
            case RED:
                if (redBitmap == null)
                    redBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.red_token), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = redBitmap;
                break;
            case GREEN:
                if (greenBitmap == null)
                    greenBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.green_token), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = greenBitmap;
                break;
            case YELLOW:
                if (yellowBitmap == null)
                    yellowBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.yellow_token), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = yellowBitmap;
                break;
            case BLUE:
                if (blueBitmap == null)
                    blueBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_token), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = blueBitmap;
                break;
            default:
                if (redBitmap == null)
                    redBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.red_token), this.tokenWidth, this.tokenHeight, true).copy(Bitmap.Config.ARGB_8888, true);

                tokenBitmap = redBitmap;
        }

        return tokenBitmap;
    }

    public int getTokenHeight()
    {
        return tokenHeight;
    }

    public int getTokenWidth()
    {
        return tokenWidth;
    }

    /**
     * recycle frees pixel memory, so no bitmap returned earlier may be drawn after this call.
     */
    public void clearCache()
    {
        if (redBitmap != null)
            redBitmap.recycle();

        if (greenBitmap != null)
            greenBitmap.recycle();

        if (yellowBitmap != null)
            yellowBitmap.recycle();

        if (blueBitmap != null)
            blueBitmap.recycle();

        redBitmap = null;
        greenBitmap = null;
        yellowBitmap = null;
        blueBitmap = null;

        // With the singleton dropped, the next getInstance starts over at size 1x1 and mode 0, so
        // size and mode must be set again.
        instance = null;
    }

    /**
     * Unlike getTokenBitmap, this only picks the id, with no decoding or caching; the context is
     * not used.
     */
    public int getTokenResId(Context context, Player.Color color)
    {
        if (mode == 1)
            return getScaledResId(context, color);
        else
            return getResId(context, color);
    }

    private int getScaledResId(Context context, Player.Color color)
    {
        int id;
        switch (color)
        {
            case RED:
                id = R.drawable.red_token_1;
                break;
            case GREEN:
                id = R.drawable.green_token_1;
                break;
            case YELLOW:
                id = R.drawable.yellow_token_1;
                break;
            case BLUE:
                id = R.drawable.blue_token_1;
                break;
            default:
                id = R.drawable.red_token_1;
        }

        return id;
    }

    private int getResId(Context context, Player.Color color)
    {
        int id;
        switch (color)
        {
            case RED:
                id = R.drawable.red_token;
                break;
            case GREEN:
                id = R.drawable.green_token;
                break;
            case YELLOW:
                id = R.drawable.yellow_token;
                break;
            case BLUE:
                id = R.drawable.blue_token;
                break;
            default:
                id = R.drawable.red_token;
        }

        return id;
    }
}
