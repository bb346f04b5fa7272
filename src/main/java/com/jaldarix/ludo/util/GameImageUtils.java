/*
 * Maps game identifiers (avatar, emoji, gift, dialogue, message and rank codes) to bundled
 * drawables or strings, and loads avatar images into ImageViews through Glide. The avatar entry
 * points first sort an id into one of three kinds: a bundled avatar key, an id marked with "fb_"
 * that is turned into a profile-picture URL, or any other string used as a URL. They then pass the
 * result to private loaders that differ only in source type and in whether the bitmap is clipped
 * to a circle. Every method is static and no state is kept between calls.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

public class GameImageUtils {

    /**
     * Scales by densityDpi / 160 with float division, so a 480 dpi screen gives a factor of 3.0
     * and 10 dp becomes 30 px.
     */
    public static float dpToPx(Context ctx, float dp) {
        return (dp * (ctx.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Only ranks 1 and 2 have their own trophies; any other value, including 0, negatives and
     * ranks above 3, gets the third-place trophy.
     */
    public static Drawable getTrophyDrawable(Context context, int rank) {
        Drawable drawable;

        switch (rank) {
            case 1: {
                drawable = ContextCompat.getDrawable(context, R.drawable.winning_trophy);
                break;
            }
            case 2: {
                drawable = ContextCompat.getDrawable(context, R.drawable.second_trophy);
                break;
            }
            default: {
                drawable = ContextCompat.getDrawable(context, R.drawable.third_trophy);
                break;
            }
        }
        return drawable;
    }

    /**
     * Both pivots are RELATIVE_TO_SELF, so px and py are fractions of the view's own size: 0.5f
     * and 0.5f spin it about its centre. The repeat count is the number of extra runs after the
     * first, so 0 plays once and RotateAnimation.INFINITE loops forever.
     */
    public static void rotateView(final View view, float from, float to, float px, float py, final int time, final int repeat) {
        RotateAnimation rotate = new RotateAnimation(from, to, RotateAnimation.RELATIVE_TO_SELF, px,
                RotateAnimation.RELATIVE_TO_SELF, py);
        rotate.setDuration(time);
        rotate.setRepeatCount(repeat);
        // The linear interpolator keeps the angular speed constant, so repeated turns join without
        // easing at each boundary.
        rotate.setInterpolator(new LinearInterpolator());
        // Fill-after keeps the view at the end angle once the animation stops, instead of snapping
        // back to the start angle.
        rotate.setFillAfter(true);
        view.setAnimation(rotate);
        rotate.start();

    }

    /**
     * Shows the avatar as a circle, using user_profile as the placeholder, fallback and error
     * image.
     */
    public static void loadAvatar(final Context context, final ImageView view,
                                  String avatarId) {
        // This null check must run first, because isAvatarId switches on the string and would
        // throw on null. An empty or null id ends up as blingsingh, since "" falls to the default
        // case of getAvatarResource.
        if (avatarId == null || avatarId.isEmpty()) {
            loadRoundedResource(context, getAvatarResource("") ,view , R.drawable.user_profile);
            return;
        }

        // Bundled keys are checked before the "fb_" test. "9" and "default_avatar" pass isAvatarId
        // but have no case in getAvatarResource, so they also show blingsingh.
        if (isAvatarId(avatarId)) {
            loadRoundedResource(context, getAvatarResource(avatarId) ,view , R.drawable.user_profile);
            return;
        }

        // replace strips every "fb_" in the id, not just a prefix, so "fb_12345" yields the
        // picture URL for 12345 at 150x150 pixels.
        if (isFacebookAvatar(avatarId)) {
            loadRoundedUrl(context, "https://graph.facebook.com/" + avatarId.replace("fb_", "") + "/picture?width=150&height=150" ,view ,R.drawable.user_profile);
        } else {
            loadRoundedUrl(context, avatarId ,view ,R.drawable.user_profile);
        }
    }

    /**
     * Matches "fb_" anywhere in the string, so a plain URL that happens to contain that text is
     * also treated as a graph id. A null argument throws.
     */
    public static boolean isFacebookAvatar(String avatarId){
        return avatarId.contains("fb_");
    }

    // Loads the image as a bitmap and shows it as a circular drawable.
    private static void loadRoundedUrl(final Context context, String url , final ImageView view, int placeholderId){
        Glide.with(context).load(url).asBitmap().placeholder(placeholderId).fallback(placeholderId)
                .error(placeholderId).centerCrop().into(new BitmapImageViewTarget(view) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                view.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * Same circular pipeline as loadRoundedUrl, but the source is a drawable resource id.
     */
    private static void loadRoundedResource(final Context context, int id , final ImageView view, int placeholderId){
        Glide.with(context).load(id).asBitmap().placeholder(placeholderId).fallback(placeholderId)
                .error(placeholderId).centerCrop().into(new BitmapImageViewTarget(view) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                view.setImageDrawable(circularBitmapDrawable);
            }
        });
    }


    /**
     * The only public circular loader, for a content or file Uri. The fallback image is shown when
     * the Uri is null.
     */
    public static void loadRoundedUri(final Context context,  Uri id , final ImageView view, int placeholderId){
        Glide.with(context).load(id).asBitmap().placeholder(placeholderId).fallback(placeholderId)
                .error(placeholderId).centerCrop().into(new BitmapImageViewTarget(view) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                view.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * Keys "1"–"8", "10"–"12" and the three robo keys each have their own drawable. Everything
     * else, including "9", "default_avatar" and "", returns blingsingh. A null id throws because a
     * string switch calls hashCode.
     */
    public static int getAvatarResource(String id) {
        switch (id) {
            case "1":
                return R.drawable.princess;

            case "2":
                return R.drawable.sakura;

            case "3":
                return R.drawable.gajrani;

            case "4":
                return R.drawable.hula;

            case "5":
                return R.drawable.scientist;

            case "6":
                return R.drawable.chilleshwar;

            case "7":
                return R.drawable.shaolin;

            case "8":
                return R.drawable.mogambo;

            case "10":
                return R.drawable.rajni;

            case "11":
                return R.drawable.chopstix;

            case "12":
                return R.drawable.assassin;

            case "robo_avtar1" :
                return R.drawable.robot_1;

            case "robo_avtar2" :
                return R.drawable.robot_2;

            case "robo_avtar3" :
                return R.drawable.robot_3;

            default: {
                return R.drawable.blingsingh;
            }
        }
    }

    /**
     * Accepts exactly "21" to "28", the same keys that getEmojiDrawable maps. Call it first to
     * avoid the null that getEmojiDrawable returns for other ids.
     */
    public static boolean isEmojiId(String id) {
        switch (id) {
            case "21":
            case "22":
            case "23":
            case "24":
            case "25":
            case "26":
            case "27":
            case "28": {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * This set is wider than getAvatarResource's cases. It decides whether an id counts as bundled
     * rather than a URL, not which image is drawn.
     */
    public static boolean isAvatarId(String id) {
        switch (id) {
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
            case "10":
            case "11":
            case "12":
            case "default_avatar":
            case "robo_avtar1":
            case "robo_avtar2":
            case "robo_avtar3": {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Uses the same three-way sort as loadAvatar, but loads into the view with a plain center
     * crop, without the circle, and uses the caller's placeholder for the loading, null and error
     * states.
     */
    public static void loadAvatarWithPlaceholder(Context context, ImageView view, String avatarId, int placeholderId) {

        if (avatarId == null || avatarId.isEmpty()) {
            loadImageResource(context, getAvatarResource("") ,view,  placeholderId);
            return;
        }

        if (isAvatarId(avatarId)) {
            loadImageResource(context, getAvatarResource(avatarId) ,view , placeholderId);
        } else {
            if (isFacebookAvatar(avatarId)) {
                loadImageUrl(context, "https://graph.facebook.com/" + avatarId.replace("fb_", "") + "/picture?width=150&height=150" ,view, placeholderId);
            } else {
                loadImageUrl(context, avatarId ,view, placeholderId);
            }
        }
    }

    /**
     * Convenience form that uses default_rolling_avatar_2 as the placeholder.
     */
    public static void loadAvatarWithDefault(Context context, ImageView view, String avatarId) {
        loadAvatarWithPlaceholder(context, view, avatarId, R.drawable.default_rolling_avatar_2);
    }

    private static void loadImageUrl(Context context, String url,  ImageView view, int id) {
        Glide.with(context).load(url).placeholder(id).fallback(id)
                .error(id).centerCrop().into(view);
    }

    private static void loadImageResource(Context context, int id,  ImageView view, int defId) {
        Glide.with(context).load(id).placeholder(defId).fallback(defId)
                .error(defId).centerCrop().into(view);
    }

    /**
     * Loads with no placeholder, error image or crop, so the view's own scaleType applies and a
     * failed load leaves the view as Glide leaves it.
     */
    public static void loadResourceInto(Context context, int id, ImageView view) {
        Glide.with(context).load(id).into(view);
    }

    public static void loadUrlInto(Context context, String url, ImageView view) {
        Glide.with(context).load(url).into(view);
    }

    /**
     * Ids "1" to "18" select entry id−1 of R.array.messages, so "5" returns index 4. The array
     * therefore needs at least 18 entries. Any other id, including free text typed by a player, is
     * returned unchanged as the message itself.
     */
    public static String getMessage(Context context, String id) {
        switch (id) {
            case "1": {
                return context.getResources().getStringArray(R.array.messages)[0];
            }
            case "2": {
                return context.getResources().getStringArray(R.array.messages)[1];
            }
            case "3": {
                return context.getResources().getStringArray(R.array.messages)[2];
            }
            case "4": {
                return context.getResources().getStringArray(R.array.messages)[3];
            }
            case "5": {
                return context.getResources().getStringArray(R.array.messages)[4];
            }
            case "6": {
                return context.getResources().getStringArray(R.array.messages)[5];
            }
            case "7": {
                return context.getResources().getStringArray(R.array.messages)[6];
            }
            case "8": {
                return context.getResources().getStringArray(R.array.messages)[7];
            }
            case "9": {
                return context.getResources().getStringArray(R.array.messages)[8];
            }
            case "10": {
                return context.getResources().getStringArray(R.array.messages)[9];
            }
            case "11": {
                return context.getResources().getStringArray(R.array.messages)[10];
            }
            case "12": {
                return context.getResources().getStringArray(R.array.messages)[11];
            }
            case "13": {
                return context.getResources().getStringArray(R.array.messages)[12];
            }
            case "14": {
                return context.getResources().getStringArray(R.array.messages)[13];
            }
            case "15": {
                return context.getResources().getStringArray(R.array.messages)[14];
            }
            case "16": {
                return context.getResources().getStringArray(R.array.messages)[15];
            }
            case "17": {
                return context.getResources().getStringArray(R.array.messages)[16];
            }
            case "18": {
                return context.getResources().getStringArray(R.array.messages)[17];
            }
            default:
                return id;
        }

    }

    /**
     * Returns null for any id outside "21"–"28", so callers must check for null or test isEmojiId
     * first.
     */
    public static Drawable getEmojiDrawable(Context context, String emoji) {
        switch (emoji) {
            case "21":
                return ContextCompat.getDrawable(context, R.drawable.emoji1);
            case "22":
                return ContextCompat.getDrawable(context, R.drawable.emoji_2);
            case "23":
                return ContextCompat.getDrawable(context, R.drawable.emoji_3);
            case "24":
                return ContextCompat.getDrawable(context, R.drawable.emoji_4);
            case "25":
                return ContextCompat.getDrawable(context, R.drawable.emoji_5);
            case "26":
                return ContextCompat.getDrawable(context, R.drawable.emoji_6);
            case "27":
                return ContextCompat.getDrawable(context, R.drawable.emoji_7);
            case "28":
                return ContextCompat.getDrawable(context, R.drawable.emoji_8);

        }
        return null;
    }

    /**
     * Returns 0 when no drawable has that name, and also when an exception is caught, for example
     * a null name. Callers should treat 0 as "not found".
     */
    public static int getDrawableIdByName(Context context, String name) {
        int id = 0;
        try {
            // "do" is a reserved word and cannot be a resource name
            if (name.equalsIgnoreCase("DO")) {
                name = "ddo";
            }
            // Resource names are lower case, so "Red" looks up the drawable named red.
            String mDrawableName = name.toLowerCase();
            id = context.getResources().getIdentifier(mDrawableName
                    , "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Sets saturation to 0 so the drawable renders in greyscale. The filter is applied to the
     * instance passed in, which is also returned, and null passes straight through.
     */
    public static Drawable desaturate(Drawable drawable) {
        if (drawable != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            drawable.setColorFilter(filter);
        }
        return drawable;
    }

    /**
     * Uses keys "1" to "4", which differ from the "21"–"28" keys of getEmojiDrawable. Returns 0
     * for anything else, which is not a valid resource.
     */
    public static int getEmojiResource(Context context, String id) {
        switch (id) {
            case "1":
                return R.drawable.emoji_laugh;
            case "2":
                return R.drawable.emoji_cry;
            case "3":
                return R.drawable.emoji_angry;
            case "4":
                return R.drawable.emoji_crazy;
            default:
                return 0;
        }
    }

    /**
     * Maps "c1" to "c12" to gift images and returns 0 otherwise, so check for 0 before loading the
     * result.
     */
    public static int getGiftResource(String id) {
        switch (id) {
            case "c1":
                return R.drawable.tomato;
            case "c2":
                return R.drawable.wine_gift;
            case "c3":
                return R.drawable.thumbsup_gift;
            case "c4":
                return R.drawable.timer;
            case "c5":
                return R.drawable.heart;
            case "c6":
                return R.drawable.rose_gift;
            case "c7":
                return R.drawable.skull_gift;
            case "c8":
                return R.drawable.thumbsdown_gift;
            case "c9":
                return R.drawable.crown_gift;
            case "c10":
                return R.drawable.donkey_gift;
            case "c11":
                return R.drawable.dynamite_gift;
            case "c12":
                return R.drawable.beer_gift;
            default:
                return 0;
        }
    }

    /**
     * The key set here matches isBollywoodDialogueId exactly, so that method returns true only
     * when this one returns a non-zero id.
     */
    public static int getBollywoodDialogueResource(String id) {
        switch (id) {
            case "bd1":
                return R.drawable.bollywood_dialogue_1;
            case "bd2":
                return R.drawable.bollywood_dialogue_2;
            case "bd3":
                return R.drawable.bollywood_dialogue_3;
            case "bd4":
                return R.drawable.bollywood_dialogue_4;
            case "bd5":
                return R.drawable.bollywood_dialogue_5;
            case "bd6":
                return R.drawable.bollywood_dialogue_6;
            case "bd7":
                return R.drawable.bollywood_dialogue_7;
            case "bd8":
                return R.drawable.bollywood_dialogue_8;
            case "bd9":
                return R.drawable.bollywood_dialogue_9;
            case "bd10":
                return R.drawable.bollywood_dialogue_10;
            case "bd11":
                return R.drawable.bollywood_dialogue_11;
            case "bd12":
                return R.drawable.bollywood_dialogue_12;
            default:
                return 0;
        }
    }

    public static boolean isBollywoodDialogueId(String id) {
        switch (id) {
            case "bd1":
                return true;
            case "bd2":
                return true;
            case "bd3":
                return true;
            case "bd4":
                return true;
            case "bd5":
                return true;
            case "bd6":
                return true;
            case "bd7":
                return true;
            case "bd8":
                return true;
            case "bd9":
                return true;
            case "bd10":
                return true;
            case "bd11":
                return true;
            case "bd12":
                return true;
            default:
                return false;
        }
    }

    /**
     * Only levels 2 to 6 have their own badges. Level 1, 0, negatives and anything above 6 all
     * show bronze.
     */
    public static int getRankBadgeResource(int level) {
        switch (level) {
            case 2:
                return R.drawable.silver;
            case 3:
                return R.drawable.gold;
            case 4:
                return R.drawable.emerald;
            case 5:
                return R.drawable.diamond;
            case 6:
                return R.drawable.crystal;
            default:
                return R.drawable.bronze;
        }
    }
}
