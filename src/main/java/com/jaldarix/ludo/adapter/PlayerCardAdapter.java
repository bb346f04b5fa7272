/*
 * Provides fixed-size ImageViews for a list of drawable resource ids as a list adapter built on
 * BaseListAdapter. The constructor loads every drawable up front and holds each one through a
 * SoftReference, so the system may reclaim it under memory pressure. getView reloads any drawable
 * that was cleared and stores the new reference in the same slot. Card size comes from dimension
 * resources, and every view shares one LayoutParams object.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.base.BaseListAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PlayerCardAdapter extends BaseListAdapter {
    private Context context;
    /**
     * Drawable resource ids, index-aligned with drawableCache.
     */
    private List<Integer> playerIds;
    private final int cardHeight;
    private final int cardWidth;
    private final ViewGroup.LayoutParams layoutParams;
    private List<SoftReference<Drawable>> drawableCache;

    public PlayerCardAdapter(Context context, List<Integer> playerIds) {
        this.context = context;
        this.cardWidth = context.getResources().getDimensionPixelOffset(R.dimen.playerCardWidth_quickMatch);
        this.cardHeight = context.getResources().getDimensionPixelOffset(R.dimen.playerCardHeight_quickMatch);
        this.layoutParams = new ViewGroup.LayoutParams(cardWidth, cardHeight);
        this.playerIds = playerIds;
        this.drawableCache = new ArrayList<>(playerIds.size());
        // One entry per id in the same order, so a position indexes both lists.
        for (int res : playerIds) drawableCache.add(new SoftReference<>(loadDrawable(res)));
    }

    private Drawable loadDrawable(int source) {
        return ContextCompat.getDrawable(context, source);
    }

    @Override
    public int getCount() {
        return this.playerIds.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled convertView is reused and cast to ImageView, which matches what this method
        // creates.
        if (convertView != null) imageView = (ImageView) convertView;
        else imageView = new ImageView(this.context);
        imageView.setLayoutParams(layoutParams);

        // reload the drawable if it has been collected
        Drawable drawable = this.drawableCache.get(position).get();
        if (drawable == null) {
            drawable = loadDrawable(this.playerIds.get(position));
            drawableCache.set(position, new SoftReference<>(drawable));
        }

        // FIT_XY stretches the drawable to the card size whatever its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(drawable);
        return imageView;
    }
}
