/*
 * Binds ShopFragment's product list to rows: each row's image is loaded with Glide, and its price
 * text is shown when the item has one. Tapping a row's image passes that item's sku to
 * ShopFragment.purchase. Loading state is shared with the fragment: the constructor turns its
 * loading view on, every bind adds the row's ImageView to pendingImages, and each load that
 * succeeds or fails removes it, turning the loading view off once the set is empty. A price fetch
 * that later calls notifyDataSetChanged rebinds rows and so starts new image loads.
 */
package com.jaldarix.ludo.shop;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.telsalix.billing.utill.MyIllegalStateException;
import com.telsalix.model.ShopItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Binds shop items to rows. A row shows its price only once one has been fetched, and the shop's
 * loading view stays up until every bound row's image load has finished.
 */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ItemHolder> {
    ArrayList<ShopItem> items;
    ShopFragment fragment;
    /**
     * Counts successful image loads from every bind, including rebinds. Nothing here resets it; it
     * is not used to hide the loading view.
     */
    int loadedCount = 0;
    /**
     * Keyed by the ImageView rather than the position, so a recycled view bound again before its
     * load ends is held only once.
     */
    private final HashSet<ImageView> pendingImages = new HashSet<>();

    public ShopAdapter(ShopFragment fragment, ArrayList<ShopItem> items) {
        this.items = items;
        this.fragment = fragment;
        // An empty list binds no rows, so no load would ever hide the loading view; it is not
        // shown in that case.
        if (fragment.getActivity() != null && !items.isEmpty()) {
            fragment.setLoadingVisible(1);
        }
    }




    @Override
    public ShopAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_screeen_adpter_item, parent, false);
            return new ItemHolder(v);


    }

    @Override
    public void onBindViewHolder( final ShopAdapter.ItemHolder viewHolder,final int position) {
        loadImage(fragment.getActivity(),items.get(position).getImageUrl(),viewHolder.image);
        if (items.get(position).getItemPrice() != null) {
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setText("" + items.get(position).getItemPrice());
        } else {
            // INVISIBLE, not GONE, keeps the price's space so the row does not shift when a
            // fetched price arrives.
            viewHolder.price.setVisibility(View.INVISIBLE);
        }


    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView price;


        public ItemHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.singleCard);
            price = (TextView) itemView.findViewById(R.id.price);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives -1 (NO_POSITION) while the holder is not tied to an
                    // item, so taps at that time are ignored.
                    int position = getAdapterPosition();
                    if (fragment != null && position > -1) {
                        try {
                            fragment.purchase(items.get(position).getSkuId());
                        } catch (MyIllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    private void loadImage(Activity activity, String imageUrl,final ImageView viewHolder) {
        pendingImages.add(viewHolder);

        Glide.with(activity)
                .load(imageUrl)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                        // A failed load counts as finished too, so one bad URL cannot keep the
                        // loading view up.
                        onImageDone(viewHolder);
                        // Returning false leaves Glide to handle the result on the target itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if(items!=null) {

                            // hide the loading view once every bound row's image has finished
                            loadedCount++;
                            onImageDone(viewHolder);

                        }
                        return false;
                    }
                }).into(viewHolder);

    }

    private void onImageDone(ImageView view) {
        // Example: three rows bound gives {a, b, c}; after a and b finish only c remains and the
        // view stays; when c finishes the set is empty and setLoadingVisible(0) hides it.
        pendingImages.remove(view);
        if (pendingImages.isEmpty() && fragment != null && fragment.getActivity() != null) {
            fragment.setLoadingVisible(0);
        }
    }

}
