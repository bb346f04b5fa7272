/*
 * Lists locale tags as language names in a RecyclerView and tracks one selected row, shown with an
 * indicator, a title color and full opacity, while the other rows are white at 75% opacity. A tap
 * on a row travels from the holder's click listener, through a weak reference, to onLocaleClicked.
 * That method moves the selection with selectPosition and then reports the tag to the
 * LocaleListener. selectedPosition starts at 0, so the first row shows as selected until another
 * is chosen.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;

public class LocaleAdapter extends RecyclerView.Adapter<LocaleAdapter.LocaleHolder> {
    private final String[] locales;
    /**
     * Held weakly; once the context is collected, getContext returns null and binding skips rows
     * entirely.
     */
    private final WeakReference<Context> contextRef;
    private final LayoutInflater inflater;
    private LocaleListener listener;
    private int pendingPosition;
    private int selectedPosition;

    public LocaleAdapter(Context context, String[] locales) {
        this.contextRef = new WeakReference<>(context);
        this.inflater = LayoutInflater.from(context);
        this.locales = locales;
    }

    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Returns false when the position is already selected. Otherwise both the old and the new row
     * are rebound so the indicator moves; for example, moving from 0 to 3 refreshes rows 0 and 3.
     */
    public boolean selectPosition(int position) {
        if (selectedPosition != position) {
            int previousPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(previousPosition);
            notifyItemChanged(position);

            return true;
        }

        return false;
    }

    @Override
    public LocaleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LocaleHolder(inflater.inflate(R.layout.item_locale, parent, false), this);
    }

    @Override
    public void onBindViewHolder(LocaleHolder viewHolder, int position) {
        Context context = getContext();
        if (context != null)
            viewHolder.bind(context,
                    LudoUtils.getLanguageDisplayName(context, locales[position]),
                    position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return locales.length;
    }

    private void onLocaleClicked(int position) {
        // getAdapterPosition yields -1 for a row no longer in the adapter, which the first check
        // rejects. Because the listener check comes before selectPosition, taps change nothing
        // until setListener has been called.
        if (position > -1 && locales.length > position &&
                listener != null && selectPosition(position)) {
            listener.onLocaleSelected(locales[position]);
        }
    }

    public void setPendingPosition(int position) {
        this.pendingPosition = position;
    }

    public void setListener(LocaleListener listener) {
        this.listener = listener;
    }

    public interface LocaleListener {
        void onLocaleSelected(String localeTag);
    }

    static class LocaleHolder extends RecyclerView.ViewHolder {
        private final View selectedIndicator;
        private final TextView nameView;
        /**
         * The holder's click listener reaches the adapter only through this weak link, so a tap
         * after the adapter is collected does nothing.
         */
        private final WeakReference<LocaleAdapter> adapterRef;

        LocaleHolder(View view, LocaleAdapter adapter) {
            super(view);
            this.adapterRef = new WeakReference<>(adapter);
            this.selectedIndicator = view.findViewById(R.id.selectedLocale);
            this.nameView = (TextView) view.findViewById(R.id.localeName);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    LocaleAdapter adapter = adapterRef.get();
                    if (adapter != null)
                        adapter.onLocaleClicked(position);
                }
            });
        }

        private void bind(Context context, String name, boolean selected) {
            nameView.setText(name);
            if (selected) {
                selectedIndicator.setVisibility(View.VISIBLE);
                if (context != null) {
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.dialogTitleColor));
                    nameView.setAlpha(1.0f);
                }
            } else {
                selectedIndicator.setVisibility(View.GONE);
                nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
                nameView.setAlpha(0.75f);
            }
        }
    }
}
