/*
 * Shows a list of CostItem gifts in a RecyclerView, one inflated item_gift row per entry, each
 * with the gift's image and its cost in compact number form. RecyclerView's onCreateViewHolder and
 * onBindViewHolder forward to newViewHolder and bindItem. Each holder sets its own click handler,
 * which reads the tapped entry from the shared gifts list and passes that entry's id and cost to
 * the listener registered through setOnGiftSelectedListener.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.CostItem;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Gift adapter for rendering gifts
 */
public class GiftAdapter extends RecyclerView.Adapter {

    public interface OnGiftSelectedListener {
        void onGiftSelected(String id, long cost);
    }

    /**
     * Held weakly so the adapter does not keep the context alive; bindItem checks it for null
     * before filling a row.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Created once in the constructor, so inflating rows still works after the weak context
     * reference is cleared.
     */
    private final LayoutInflater inflater;

    private final List<CostItem> gifts;
    /**
     * May be null, in which case clicks are ignored.
     */
    private OnGiftSelectedListener listener;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        // The cast holds because onCreateViewHolder only creates GiftViewHolder instances.
        bindItem((GiftViewHolder) v, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return newViewHolder(viewGroup, i);
    }


    public GiftAdapter(Context context, List<CostItem> gifts) {
        contextRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        this.gifts = gifts;
    }


    public void setOnGiftSelectedListener(OnGiftSelectedListener listener) {
        this.listener = listener;
    }


    public GiftViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_gift, parent, false);
        return new GiftViewHolder(view);
    }


    public void bindItem(GiftViewHolder holder, int position) {
        Context context = getContext();

        // A negative position returns early and leaves the recycled row showing its previous
        // content.
        if (position <= -1) {
            return;
        }

        CostItem item = gifts.get(position);

        // A null item or a cleared context also leaves the row unchanged.
        if (context != null && item != null) {
            holder.giftImage.setBackgroundResource(GameImageUtils.getGiftResource(item.getId()));
            holder.costText.setText(LudoUtils.formatCompactNumber(item.getCost(), 10000L));
        }
    }


    @Override
    public int getItemCount() {
        return gifts.size();
    }


    private Context getContext() {
        return contextRef.get();
    }


    class GiftViewHolder extends RecyclerView.ViewHolder {
        private ImageView giftImage;
        private TextView costText;

        GiftViewHolder(View view) {
            super(view);

            giftImage = (ImageView) view.findViewById(R.id.gift_img);
            costText = (TextView) view.findViewById(R.id.gift_cost);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not bind time, so the item follows any
                    // moves made since the row was bound.
                    CostItem item = gifts.get(getAdapterPosition());

                    if (listener != null && item != null) {
                        listener.onGiftSelected(item.getId(), item.getCost());
                    }
                }
            });
        }
    }


}
