/*
 * Lazily creates and caches one scaled, mutable token bitmap per player colour, shared through a
 * singleton. Callers set width, height and style first, then call getTokenBitmap. That method
 * picks the "_1" drawable set when style is 1 and the plain set for any other value. The four
 * cached fields are shared by both sets and are filled on the first request for each colour, so a
 * bitmap keeps the size and style it was made with until recycleBitmaps clears everything.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.game.Player;

public class TokenBitmapCache {
    /**
     * Cleared by recycleBitmaps, so the next getInstance returns a fresh cache with width, height
     * and style back at 0.
     */
    private static TokenBitmapCache instance;

    private Bitmap redToken;
    private Bitmap greenToken;
    private Bitmap yellowToken;
    private Bitmap blueToken;

    /**
     * Read only when a bitmap is first created. Both must be above 0 by then, since the fields
     * start at 0 and createScaledBitmap rejects a zero size.
     */
    private int width;
    private int height;
    /**
     * Read on every getTokenBitmap call but cannot replace a colour already cached: once red is
     * cached under style 0, setting style 1 still returns that same red bitmap.
     */
    private int style;

    private TokenBitmapCache(){}

    public static TokenBitmapCache getInstance(){
        if (instance == null) {
            instance = new TokenBitmapCache();
        }
        return instance;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public Bitmap getTokenBitmap(Context context, Player.PlayerColor color){
        // Only exactly 1 selects the first set; 0, 2 or a negative style all use the second.
        if (style == 1) {
            return loadTokenBitmapVariant1(context, color);
        } else {
            return loadTokenBitmapVariant2(context,color);
        }
    }

    private Bitmap loadTokenBitmapVariant1(Context context, Player.PlayerColor color) {
        Bitmap bitmap;
        switch (color) {
            case RED:
                if (redToken == null) {
                    // Decodes the full resource, scales it to width by height with filtering, then
                    // copies it to a mutable ARGB_8888 bitmap. Only the copy is kept, and later
                    // red requests return it without decoding again.
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.red_token_1), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    redToken = bitmap;
                } else {
                    bitmap = redToken;
                }
                break;
            case GREEN:
                if (greenToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.green_token_1), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    greenToken = bitmap;
                } else {
                    bitmap = greenToken;
                }
                break;
            case YELLOW:
                if (yellowToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.yellow_token_1), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    yellowToken = bitmap;
                } else {
                    bitmap = yellowToken;
                }
                break;
            case BLUE:
                if (blueToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.blue_token_1), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    blueToken = bitmap;
                } else {
                    bitmap = blueToken;
                }
                break;
            // Any colour constant other than the four named ones reuses the red slot and red
            // drawable; a null colour throws NullPointerException at the switch.
            default:
                if (redToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.red_token_1), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    redToken = bitmap;
                } else {
                    bitmap = redToken;
                }
                break;
        }
        return bitmap;
    }

    private Bitmap loadTokenBitmapVariant2(Context context, Player.PlayerColor color) {
        Bitmap bitmap;
        switch (color) {
            case RED:
                if (redToken == null) {
                    // Same steps as the first set but from the plain drawables, writing into the
                    // same four fields.
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.red_token), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    redToken = bitmap;
                } else {
                    bitmap = redToken;
                }
                break;
            case GREEN:
                if (greenToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.green_token), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    greenToken = bitmap;
                } else {
                    bitmap = greenToken;
                }
                break;
            case YELLOW:
                if (yellowToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.yellow_token), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    yellowToken = bitmap;
                } else {
                    bitmap = yellowToken;
                }
                break;
            case BLUE:
                if (blueToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.blue_token), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    blueToken = bitmap;
                } else {
                    bitmap = blueToken;
                }
                break;
            default:
                if (redToken == null) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.red_token), width, height, true)
                            .copy(Bitmap.Config.ARGB_8888, true);
                    redToken = bitmap;
                } else {
                    bitmap = redToken;
                }
                break;
        }
        return bitmap;
    }

    public void recycleBitmaps() {
        // Recycled bitmaps can no longer be drawn, so bitmaps handed out earlier stop being usable
        // once this runs.
        if (redToken != null) {
            redToken.recycle();
        }
        if (greenToken != null) {
            greenToken.recycle();
        }
        if (yellowToken != null) {
            yellowToken.recycle();
        }
        if (blueToken != null) {
            blueToken.recycle();
        }
        redToken = null;
        greenToken = null;
        yellowToken = null;
        blueToken = null;
        // Also clears the singleton, so getInstance afterwards builds a new object. Code still
        // holding this one sees empty bitmap fields but keeps its own width, height and style.
        instance = null;
    }
}
