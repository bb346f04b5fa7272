/*
 * Lists locale tags as language names for the welcome screen and keeps one row selected. The
 * selected row's name is white and disabled, while the rest are enabled in a stroke color. A tap
 * goes from the holder's click listener, through a weak reference, to onLocaleClicked, which moves
 * the selection and then passes the chosen tag to the WelcomeLocaleListener. selectedPosition
 * starts at 0, so the first row is selected before any tap.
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

public class WelcomeLocaleAdapter extends RecyclerView.Adapter<WelcomeLocaleAdapter.WelcomeLocaleHolder> {
    private final String[] locales;
    /**
     * Held weakly; after the context is collected, onBindViewHolder leaves rows unbound.
     */
    private final WeakReference<Context> contextRef;
    private final LayoutInflater inflater;
    private WelcomeLocaleListener listener;
    private int selectedPosition;

    public WelcomeLocaleAdapter(Context context, String[] locales) {
        this.contextRef = new WeakReference<>(context);
        this.inflater = LayoutInflater.from(context);
        this.locales = locales;
    }

    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Returns false for the already selected position. Otherwise it rebinds the old and the new
     * row; for example, moving from 2 to 5 refreshes rows 2 and 5.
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
    public WelcomeLocaleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WelcomeLocaleHolder(inflater.inflate(R.layout.item_locale_welcome, parent, false), this);
    }

    @Override
    public void onBindViewHolder(WelcomeLocaleHolder viewHolder, int position) {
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
        // A position of -1 from getAdapterPosition, for a row that has left the adapter, is
        // rejected. With no listener set, the short-circuit stops selectPosition from running, so
        // taps neither select nor report.
        if (position > -1 && locales.length > position &&
                listener != null && selectPosition(position)) {
            listener.onLocaleSelected(locales[position]);
        }
    }

    public void setListener(WelcomeLocaleListener listener) {
        this.listener = listener;
    }

    public interface WelcomeLocaleListener {
        void onLocaleSelected(String localeTag);
    }

    static class WelcomeLocaleHolder extends RecyclerView.ViewHolder {
        private final View selectedIndicator;
        private final TextView nameView;
        /**
         * Weak link back to the adapter; a tap after the adapter is collected does nothing.
         */
        private final WeakReference<WelcomeLocaleAdapter> adapterRef;

        WelcomeLocaleHolder(View view, WelcomeLocaleAdapter adapter) {
            super(view);
            this.adapterRef = new WeakReference<>(adapter);
            this.selectedIndicator = view.findViewById(R.id.selectedLocale);
            this.nameView = (TextView) view.findViewById(R.id.localeName);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    WelcomeLocaleAdapter adapter = adapterRef.get();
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
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    // Only the selected name is disabled. The unselected branch re-enables the
                    // view because holders are recycled between rows.
                    nameView.setEnabled(false);
                }
            } else {
                selectedIndicator.setVisibility(View.GONE);
                nameView.setTextColor(ContextCompat.getColor(context, R.color.buttonTextStrokeColor1));
                nameView.setEnabled(true);
            }
        }
    }
}
