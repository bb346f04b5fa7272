/*
 * Shows a full-width dialog listing the keys of AssetDataLoader's data in one column, loading that
 * data first when the cache is empty or still loading. populateCountries swaps the spinner for the
 * list, moves the profile's current country to the top, and stores each tapped key in countryCode
 * through the adapter's callback. The save button writes that key into the profile before handing
 * the profile to the listener. The close button only dismisses the dialog.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.CountryAdapter;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.GridSpacingDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the player pick a country from AssetDataLoader. The save button passes the profile to the
 * listener, with the tapped country applied.
 */
public class CountrySelectorDialog extends Dialog {
    /**
     * Filled in onCreate from getContext(). Every later use goes through get() and stops when it
     * returns null.
     */
    private WeakReference<Context> contextRef;
    private OnCountrySelectedListener listener;
    private PlayerProfile selectedCountry;
    private RecyclerView countryList;
    /**
     * Stays null until a row is tapped. While it is null or empty, saving leaves the profile's
     * country as it was.
     */
    private String countryCode;
    private ProgressBar loadingBar;

    protected CountrySelectorDialog() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_country_list);

        try {
            // The attributes are cast to WindowManager.LayoutParams for setAttributes. Any
            // exception is printed, and the dialog keeps its default size.
            ViewGroup.LayoutParams params = getWindow().getAttributes();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes((WindowManager.LayoutParams) params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        contextRef = new WeakReference<Context>(getContext());
        final Context context = contextRef.get();
        if (context != null) {
            this.countryList = findViewById(R.id.countryList_countrySelectorDialog);
            // A span count of 1 gives a single column, matching the span of 1 given to
            // GridSpacingDecoration.
            this.countryList.setLayoutManager(new GridLayoutManager(context, 1));
            int largerMargin = context.getResources().getDimensionPixelSize(R.dimen.layer_list_btm_margin);
            GridSpacingDecoration itemDecoration = new GridSpacingDecoration(1, largerMargin, false);
            this.countryList.addItemDecoration(itemDecoration);

            loadingBar = findViewById(R.id.loadingCountry_countryDialog);
            // SRC_IN tints only the spinner's own pixels with the colour.
            loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.newYellowBlock), PorterDuff.Mode.SRC_IN);

            // Loads when the cache is empty or still loading. Until onDataLoaded calls
            // populateCountries, the spinner shows and the list stays hidden.
            if (AssetDataLoader.getInstance().getData().isEmpty() || AssetDataLoader.getInstance().isLoading()) {
                loadingBar.setVisibility(View.VISIBLE);
                countryList.setVisibility(View.GONE);
                // The listener is set before loadData so that a load which finishes at once
                // still reaches it.
                AssetDataLoader.getInstance().setListener(new AssetDataLoader.OnDataLoadedListener() {
                    @Override
                    public void onDataLoaded() {
                        populateCountries();
                    }
                });

                AssetDataLoader.getInstance().loadData(context);
            } else {
                populateCountries();
            }

            Button button = findViewById(R.id.save_countryList);
            Animation buttonAnimation = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
            button.startAnimation(buttonAnimation);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        if (countryCode != null && !countryCode.isEmpty()) {
                            selectedCountry.setC(countryCode);
                        }
                        // The listener is called even if nothing was tapped, so it can receive the
                        // profile unchanged.
                        listener.onCountrySelected(selectedCountry);
                    }
                }
            });

            findViewById(R.id.close_countryDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    private void populateCountries() {
        Context context = contextRef.get();
        // Runs either directly or later from the loader callback. The checks skip the work if the
        // list view is absent or the context is gone.
        if (this.countryList != null && context != null) {
            loadingBar.setVisibility(View.GONE);
            countryList.setVisibility(View.VISIBLE);
            // The keys are copied into a new list so that reordering never touches the
            // AssetDataLoader map.
            List<String> countries = new ArrayList<String>(AssetDataLoader.getInstance().getData().keySet());
            boolean preferredFound = false;
            // The current country is moved to the top of the list
            if (selectedCountry != null && selectedCountry.getC() != null) {
                // For keys [A, B, C] with current country C, the index is 2: C is removed and
                // reinserted at 0, giving [C, A, B].
                int index = countries.indexOf(selectedCountry.getC());
                if (index > -1) {
                    preferredFound = true;
                    countries.remove(index);
                    countries.add(0, selectedCountry.getC());
                }
            }
            // CountryAdapter receives 0 when the current country was moved to the top, and -1 when
            // it is absent or unset.
            CountryAdapter adapter = new CountryAdapter(context, preferredFound ? 0 : -1);
            adapter.setListener(new CountryAdapter.CountrySelectListener() {
                @Override
                public void onCountrySelected(String country) {
                    // Only records the choice. The profile is not touched until save is pressed.
                    countryCode = country;
                }
            });
            adapter.setCountries(countries);
            countryList.setAdapter(adapter);
        }
    }

    /**
     * Receives the profile passed by the save button.
     */
    public interface OnCountrySelectedListener {
        void onCountrySelected(PlayerProfile country);
    }
}
