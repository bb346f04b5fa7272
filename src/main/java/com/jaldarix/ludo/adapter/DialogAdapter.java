/*
 * Shows BollyDialog items as image tiles with a compact cost label, and reports clicks as the
 * item's id and cost. Images are looked up by item id through GameImageUtils, and the cost text is
 * formatted by LudoUtils. Null entries may appear in the list: they bind nothing and ignore
 * clicks.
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
import com.jaldarix.ludo.util.BollyDialog;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class DialogAdapter extends RecyclerView.Adapter<DialogAdapter.DialogViewHolder> {

    private final WeakReference<Context> contextRef;
    private DialogClickListener listener;
    private List<BollyDialog> items;
    private LayoutInflater inflater;

    public DialogAdapter(Context context, List<BollyDialog> items) {
        contextRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        // The list is kept by reference rather than copied, so the caller's changes show up once
        // the adapter is notified.
        this.items = items;
    }

    public void setListener(DialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DialogViewHolder(inflater.inflate(R.layout.item_bollywood_dialogs, parent, false));
    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        if (position > -1) {
            BollyDialog item = items.get(position);
            Context context = contextRef.get();
            // A null item or a cleared context skips the bind, so a recycled row keeps its
            // previous image and cost.
            if (context != null && item != null) {
                holder.image.setImageResource(GameImageUtils.getBollywoodDialogueResource(item.getId()));
                holder.cost.setText(LudoUtils.formatCompactNumber(item.getCost(), 10000L));
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class DialogViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView cost;

        DialogViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.bollyDialog_img);
            cost = itemView.findViewById(R.id.bollyDialog_cost);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BollyDialog dialog = items.get(getAdapterPosition());
                    if (listener != null && dialog != null) {
                        // The listener receives the raw cost as a long, not the formatted text
                        // shown on the tile.
                        listener.onDialogClicked(dialog.getId(), dialog.getCost());
                    }
                }
            });
        }
    }

    public interface DialogClickListener {
        void onDialogClicked(String dialogId, long coin);
    }
}
