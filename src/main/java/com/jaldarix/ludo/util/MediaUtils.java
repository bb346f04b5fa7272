/*
 * Static helpers for images and small UI effects: converting dp to pixels, choosing trophy,
 * avatar, emoji and board drawables, mapping message ids to strings, rotating views and loading
 * profile pictures through Glide. Image ids are dispatched in a fixed order: known avatar ids load
 * a bundled drawable, ids containing "fb_" become a profile-picture URL, and anything else is
 * loaded as a URL itself. The circular loaders request a Bitmap and wrap it in a
 * RoundedBitmapDrawable, while the plain loaders let Glide set the image directly.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class MediaUtils {
    public static float dpToPx(Context context, float dp){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 10 dp gives (480 / 160) * 10
        // = 30 px.
        return (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dp;
    }

    public static Drawable getTrophyDrawable(Context context, int place){
        Drawable drawable;
        // Places 1 and 2 get their own trophies; every other value, including 0 or a negative
        // place, falls to the third-place trophy.
        switch (place){
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.winning_trophy);
                break;

            case 2:
                drawable = ContextCompat.getDrawable(context, R.drawable.second_trophy);
                break;

            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.third_trophy);
                break;

        }
        return drawable;
    }

    public static void startRotateAnimation(View view, float fromDegrees, float toDegrees,
                                            float pivotX, float pivotY,
                                            int duration, int repeatCount){
        // Pivots are fractions of the view's own size, so 0.5f, 0.5f turns it around its centre.
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);

        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(repeatCount);

        // constant angular velocity
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Keeps the view at the final angle after the last repeat instead of snapping back to the
        // start.
        rotateAnimation.setFillAfter(true);

        view.setAnimation(rotateAnimation);

        rotateAnimation.start();
    }

    public static void loadProfileImage(final Context context, final ImageView view, String imageId) {
        // Null and empty ids both take the else branch, which resolves through getAvatarResource's
        // default drawable. Otherwise isAvatarId is tested before the "fb_" check, and an id that
        // is neither is handed to Glide unchanged as a URL.
        if (imageId!= null && !imageId.isEmpty()) {
            if (isAvatarId(imageId)) {
                loadCircularImageByResource(context, getAvatarResource(imageId), view,
                        R.drawable.user_profile);
            } else if (isFacebookId(imageId)) {
                // replace strips every "fb_" occurrence, so "fb_12345" becomes "12345" in a
                // picture request sized 150 by 150.
                String url = "https://graph.facebook.com/"+imageId.replace("fb_","")
                        +"/picture?width=150&height=150";

                loadCircularImageByUrl(context,url,view, R.drawable.user_profile);
            } else {
                loadCircularImageByUrl(context,imageId,view, R.drawable.user_profile);
            }
        } else {
            loadCircularImageByResource(context, getAvatarResource(""), view, R.drawable.user_profile);
        }
    }

    public static boolean isFacebookId(String id){
        // Matches "fb_" anywhere in the id, not only as a prefix; a null id throws
        // NullPointerException.
        return id.contains("fb_");
    }

    private static void loadCircularImageByUrl(final Context context, String url, final ImageView view, int placeholder) {
        // asBitmap makes Glide hand setResource a Bitmap, so it can be wrapped as a circular
        // drawable. The same placeholder covers loading, a null model (fallback) and a failed load
        // (error), and centerCrop fills the view before the circle is cut.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(placeholder)
                .fallback(placeholder)
                .error(placeholder)
                .centerCrop()
                .into(new BitmapImageViewTarget(view) {
                    // Replaces the target's default of setting the raw bitmap, so only the
                    // circular version reaches the view.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        drawable.setCircular(true);
                        view.setImageDrawable(drawable);
                    }
                });

    }

    private static void loadCircularImageByResource(final Context context, int avatarId, final ImageView view, int placeHolder) {
        // Same steps as the URL variant but loads a drawable resource id, so bundled avatars get
        // the same circular crop.
        Glide.with(context).load(avatarId).asBitmap()
                .placeholder(placeHolder)
                .fallback(placeHolder)
                .error(placeHolder)
                .centerCrop()
                .into(new BitmapImageViewTarget(view) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        view.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    public static int getAvatarResource(String avatarId){
        int drawableId;
        // "9", "default_avatar", "" and any unknown id all reach the default drawable. Every id
        // listed here is also accepted by isAvatarId, which keeps the loaders' avatar branch
        // consistent.
        switch (avatarId){
            case "1":
                drawableId = R.drawable.avatar_1;
                break;
            case "2":
                drawableId = R.drawable.avatar_2;
                break;
            case "3":
                drawableId = R.drawable.avatar_3;
                break;
            case "4":
                drawableId = R.drawable.avatar_4;
                break;
            case "5":
                drawableId = R.drawable.avatar_5;
                break;
            case "6":
                drawableId = R.drawable.avatar_6;
                break;
            case "7":
                drawableId = R.drawable.avatar_7;
                break;
            case "8":
                drawableId = R.drawable.avatar_8;
                break;
            case "10":
                drawableId = R.drawable.avatar_10;
                break;
            case "robo_avtar1":
                drawableId = R.drawable.robot_1;
                break;

            case "robo_avtar2":
                drawableId = R.drawable.robot_2;
                break;

            case "robo_avtar3":
                drawableId = R.drawable.robot_3;
                break;

            default:
                drawableId = R.drawable.avatar_9;
        }

        return drawableId;
    }

    public static boolean isAvatarId(String imageId){
        boolean result;
        // Fourteen ids count as avatars: "1" to "10", the three robot ids and "default_avatar".
        // "9" and "default_avatar" have no case of their own in getAvatarResource and resolve
        // through its default. A null id throws NullPointerException at the switch, which is why
        // the loaders check for null first.
        switch (imageId){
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
            case "robo_avtar1":
            case "robo_avtar2":
            case "robo_avtar3":
            case "default_avatar":
                    result = true;
                    break;

            default:
                result = false;
        }
        return result;
    }

    public static boolean isEmojiId(String id) {
        boolean result;
        // True for "21" to "28", the same ids getEmojiDrawable maps to a drawable; a null id
        // throws NullPointerException at the switch.
        switch (id) {
            case "21":
            case "22":
            case "23":
            case "24":
            case "25":
            case "26":
            case "27":
            case "28":
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    public static String getMessage(Context context, String messageId){
        String data = messageId;
        // Ids "1" to "18" pick element id - 1 of the messages string array, so "5" gives index 4;
        // any other id, such as free text, is returned unchanged. The array is fetched only inside
        // the matching case and needs at least 18 entries for "18" to resolve.
        switch (messageId) {
            case "1":
                data = context.getResources().getStringArray(R.array.messages)[0];
                break;
            case "2":
                data = context.getResources().getStringArray(R.array.messages)[1];
                break;
            case "3":
                data = context.getResources().getStringArray(R.array.messages)[2];
                break;
            case "4":
                data = context.getResources().getStringArray(R.array.messages)[3];
                break;
            case "5":
                data = context.getResources().getStringArray(R.array.messages)[4];
                break;
            case "6":
                data = context.getResources().getStringArray(R.array.messages)[5];
                break;
            case "7":
                data = context.getResources().getStringArray(R.array.messages)[6];
                break;
            case "8":
                data = context.getResources().getStringArray(R.array.messages)[7];
                break;
            case "9":
                data = context.getResources().getStringArray(R.array.messages)[8];
                break;
            case "10":
                data = context.getResources().getStringArray(R.array.messages)[9];
                break;
            case "11":
                data = context.getResources().getStringArray(R.array.messages)[10];
                break;
            case "12":
                data = context.getResources().getStringArray(R.array.messages)[11];
                break;
            case "13":
                data = context.getResources().getStringArray(R.array.messages)[12];
                break;
            case "14":
                data = context.getResources().getStringArray(R.array.messages)[13];
                break;
            case "15":
                data = context.getResources().getStringArray(R.array.messages)[14];
                break;
            case "16":
                data = context.getResources().getStringArray(R.array.messages)[15];
                break;
            case "17":
                data = context.getResources().getStringArray(R.array.messages)[16];
                break;
            case "18":
                data = context.getResources().getStringArray(R.array.messages)[17];
                break;
        }
        return data;
    }

    public static Drawable getEmojiDrawable(Context context, String emojiId){
        Drawable drawable;

        // Any id outside "21" to "28" returns null rather than throwing, so callers must handle a
        // null drawable.
        switch (emojiId) {
            case "21":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji1);
                break;
            case "22":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji_2);
                break;
            case "23":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji_3);
                break;
            case "24":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji_4);
                break;
            case "25":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji_5);
                break;
            case "26":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji_6);
                break;
            case "27":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji_7);
                break;
            case "28":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji_8);
                break;
            default:
                drawable = null;
        }

        return drawable;
    }

    public static void loadAvatar(final Context context, final ImageView view, String imageId, int placeholder) {
        // Same id dispatch as loadProfileImage, but images are set without the circular crop and
        // use the caller's placeholder.
        if (imageId != null && !imageId.isEmpty()) {
            if (isAvatarId(imageId)) {
                loadImageByResource(context, getAvatarResource(imageId), view, placeholder);
            } else if (isFacebookId(imageId)) {
                String url = "https://graph.facebook.com/"+imageId.replace("fb_","")
                        +"/picture?width=150&height=150";

                loadImageByUrl(context,url,view, placeholder);
            } else {
                loadImageByUrl(context,imageId,view, placeholder);
            }
        } else {
            loadImageByResource(context, getAvatarResource(""), view, placeholder);
        }
    }

    private static void loadImageByUrl(final Context context, String url, final ImageView view, int placeholder) {
        // Glide sets the image directly; the placeholder shows while loading, for a null URL and
        // on failure.
        Glide.with(context)
                .load(url)
                .placeholder(placeholder)
                .fallback(placeholder)
                .error(placeholder)
                .centerCrop()
                .into(view);
    }

    private static void loadImageByResource(final Context context, int avatarId, final ImageView view, int placeHolder) {
        Glide.with(context).load(avatarId)
                .placeholder(placeHolder)
                .fallback(placeHolder)
                .error(placeHolder)
                .centerCrop()
                .into(view);
    }

    public static void loadResourceImage(Context context, int resourceId, ImageView view){
        // No placeholder or crop; Glide loads the resource with its defaults.
        Glide.with(context).load(resourceId).into(view);
    }

    public static int getDrawableIdByName(Context context, String boardType) {
        int size = 0;
        try {
            // A drawable cannot be named "do", a Java keyword, so that type maps to "ddo"; the
            // match ignores case.
            if (boardType.equalsIgnoreCase("DO")) boardType = "ddo";

            // getIdentifier returns 0 when no drawable has the lowercased name; a null boardType
            // throws inside the try and also yields 0.
            size = context.getResources().getIdentifier(boardType.toLowerCase(), "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static Drawable toGrayscale(Drawable drawable) {
        if (drawable != null) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns every colour into its grey level. The filter is set on the
            // drawable passed in, which is changed in place and returned; null passes through.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            drawable.setColorFilter(filter);
        }
        return drawable;
    }
}
