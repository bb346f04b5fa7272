/*
 * Supplies square ImageViews, one per drawable resource id, through the getCount and getView pair
 * of AbstractDataAdapter. Every drawable is loaded in the constructor into a list of soft
 * references, at the same index as its id. getView reloads and re-caches any entry the garbage
 * collector has cleared, so memory pressure costs a reload rather than a blank image.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.dataadapter.AbstractDataAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PlayerDpAdapter extends AbstractDataAdapter {
    private List<Integer> drawableIds;
    private List<SoftReference<Drawable>> drawableCache;
    private Context context;
    private final int width, height;
    private final ViewGroup.LayoutParams layoutParams;

    public PlayerDpAdapter(Context context, List<Integer> drawableIds) {
        super();
        this.context = context;
        // Width and height come from the same dimension, so each image is a square of that size;
        // one LayoutParams instance is shared by every view.
        width = context.getResources().getDimensionPixelOffset(R.dimen.playerDpScrollerSize_gameScreen);
        height = context.getResources().getDimensionPixelOffset(R.dimen.playerDpScrollerSize_gameScreen);
        layoutParams = new ViewGroup.LayoutParams(width, height);
        this.drawableIds = drawableIds;
        this.drawableCache = new ArrayList<>(drawableIds.size());
        for (int id : drawableIds) {
            drawableCache.add(new SoftReference<>(loadDrawable(id)));
        }
    }

    private Drawable loadDrawable(int id) {
        return ContextCompat.getDrawable(context, id);
    }

    @Override
    public int getCount() {
        return drawableIds.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Drawable drawable = null;
        ImageView imageView;
        // A recycled view is cast to ImageView without a check, so it must be one returned by an
        // earlier call.
        if (convertView != null) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
        }
        imageView.setLayoutParams(layoutParams);
        drawable = drawableCache.get(position).get();
        // Reload drawables that were garbage collected from the soft cache
        if (drawable == null) {
            drawable = loadDrawable(drawableIds.get(position));
            drawableCache.set(position, new SoftReference<>(drawable));
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(drawable);
        return imageView;
    }

}
