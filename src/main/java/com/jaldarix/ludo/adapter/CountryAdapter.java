/*
 * Lists country codes, each with a name, a flag and a highlight on one selected position. Names
 * come from AssetDataLoader's data map keyed by code, and flags come from a drawable whose name is
 * the code. The selection is tracked by index, so a change redraws only the old and new rows. The
 * list starts empty until setCountries supplies codes and refreshes every row. A click moves the
 * selection and reports the clicked code, but only when a listener is set.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.GameImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

    private final LayoutInflater inflater;
    private final WeakReference<Context> contextRef;
    private List<String> countryCodes;
    private CountrySelectListener listener;
    /**
     * The constructor overwrites this initial value; -1 means no row is highlighted.
     */
    private int selectedPosition = -1;

    public CountryAdapter(Context context, int selected) {
        inflater = LayoutInflater.from(context);
        countryCodes = new ArrayList<>();
        contextRef = new WeakReference<>(context);
        selectedPosition = selected;
    }

    public void setListener(CountrySelectListener listener) {
        this.listener = listener;
    }

    public void setCountries(List<String> countryCodes) {
        // The given list is kept by reference and every row is redrawn; selectedPosition is left
        // as it was, so it now points into the new list.
        this.countryCodes = countryCodes;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        // Reselecting the current position does nothing. Moving from 2 to 5 redraws rows 2 and 5,
        // and moving from -1 redraws only the new row.
        if (selectedPosition != this.selectedPosition) {
            int previousSelected = this.selectedPosition;
            this.selectedPosition = selectedPosition;
            if (previousSelected > -1) {
                notifyItemChanged(previousSelected);
            }
            notifyItemChanged(this.selectedPosition);
        }
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CountryViewHolder(inflater.inflate(R.layout.item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        if (countryCodes.size() > 0) {
            String code = countryCodes.get(position);
            // The name is looked up by code in the loaded asset map and cast to CharSequence for
            // the TextView.
            holder.name.setText((CharSequence) AssetDataLoader.getInstance().getData().get(code));
            int flagId = 0;
            if (getContext() != null) {
                flagId = GameImageUtils.getDrawableIdByName(getContext(), code);
            }

            // An id of 0 or less, including the 0 kept when the context is gone, clears the flag
            // so a recycled row does not show another country's flag.
            if (flagId > 0) {
                holder.flag.setImageResource(flagId);
            } else {
                holder.flag.setImageDrawable(null);
            }
            if (position == selectedPosition) {
                holder.selectedMark.setVisibility(View.VISIBLE);
                if (getContext() != null) {
                    holder.parentView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selected_countery_bg));
                }
            } else {
                holder.selectedMark.setVisibility(View.INVISIBLE);
                if (getContext() != null) {
                    holder.parentView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.normal_countery_bg));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return countryCodes.size();
    }

    protected Context getContext() {
        return contextRef.get();
    }

    class CountryViewHolder extends RecyclerView.ViewHolder {

        private View parentView;
        private ImageView flag;
        private TextView name;
        private View selectedMark;

        CountryViewHolder(View itemView) {
            super(itemView);
            parentView = itemView.findViewById(R.id.parent_countryItem);
            flag = itemView.findViewById(R.id.flag_countryItem);
            name = itemView.findViewById(R.id.country_countryItem);
            selectedMark = itemView.findViewById(R.id.selected_countryItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The highlight moves before the code is reported, and neither happens
                        // without a listener.
                        setSelectedPosition(getAdapterPosition());
                        listener.onCountrySelected(countryCodes.get(getAdapterPosition()));
                    }

                }
            });
        }
    }

    public interface CountrySelectListener {
        void onCountrySelected(String code);
    }
}
