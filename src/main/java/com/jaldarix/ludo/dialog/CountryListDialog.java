/*
 * Shows a sliding, full-width, single-column list of country codes taken from the keys of
 * AssetDataLoader's data. If the data is empty or still loading, a spinner is shown first, and a
 * loader listener fills the list once the load finishes. Otherwise the list is filled at once. The
 * profile's current country is moved to the top and preselected. Taps record a code, save writes
 * it into the profile and passes the profile to Listener, and close dismisses the dialog.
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.CountryAdapter;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class CountryListDialog extends Dialog  {
    private final Context context;
    private RecyclerView countryList;
    private ProgressBar loadingIndicator;
    /**
     * Last tapped country code; stays null until a row is tapped, so save then keeps the profile's
     * country.
     */
    private String selectedCountry;
    /**
     * Read when the list is built and changed on save; save needs it to be non-null, so set it
     * before the dialog is shown.
     */
    private UserProfile profile;

    public CountryListDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
        this.context = context;
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setProfile(UserProfile profileCopy) {
        this.profile = profileCopy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_country_list);
        // getWindow() may be null before attachment, so any failure is only logged and the default
        // window size stays.
        try {
            WindowManager.LayoutParams windowManager = getWindow().getAttributes();
            if (windowManager != null) {
                windowManager.width = ViewGroup.LayoutParams.MATCH_PARENT;
                windowManager.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(windowManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        countryList = findViewById(R.id.countryList_countrySelectorDialog);
        countryList.setLayoutManager(new GridLayoutManager(context, 1));
        int spacingInPixels = context.getResources()
                .getDimensionPixelSize(R.dimen.layer_list_btm_margin);
        countryList.addItemDecoration(new GridSpacingDecoration(1, spacingInPixels, false));
        loadingIndicator = findViewById(R.id.loadingCountry_countryDialog);
        // Tints the spinner's indeterminate drawable with the app's yellow by using SRC_IN on its
        // pixels.
        loadingIndicator.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.newYellowBlock), PorterDuff.Mode.SRC_IN);
        // The loader is also started while a load is already running, so that this dialog's
        // listener is registered and is told when the data arrives.
        if (
                AssetDataLoader.getInstance().getData().isEmpty()
                        ||
                        AssetDataLoader.getInstance().isLoading()
                ) {
            loadingIndicator.setVisibility(View.VISIBLE);
            countryList.setVisibility(View.GONE);
            AssetDataLoader
                    .getInstance()
                    .setListener(new AssetDataLoader.OnDataLoadedListener() {
                        @Override
                        public void onDataLoaded() {
                            loadCountries();
                        }
                    });
            AssetDataLoader
                    .getInstance()
                    .load(context);
        } else {
            loadCountries();
        }

        Button saveBtn = findViewById(R.id.save_countryList);
        saveBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_emphasis));
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no Listener set, save does nothing; save never dismisses the dialog, so the
                // Listener decides when it closes.
                if (listener != null) {
                    if (selectedCountry != null && !selectedCountry.isEmpty()) {
                        profile.setCountry(selectedCountry);
                    }
                    listener.onCountrySelected(profile);
                }
            }
        });

        // Close dismisses directly and does not notify the Listener.
        findViewById(R.id.close_countryDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Builds the adapter from the loader's current keys. It can be reached either directly from
     * onCreate or from the loader's callback once data arrives.
     */
    private void loadCountries() {
        // Guards against the loader calling back before onCreate has found the list view.
        if (countryList != null) {
            loadingIndicator.setVisibility(View.GONE);
            countryList.setVisibility(View.VISIBLE);
            List<String> countries = new ArrayList<>(AssetDataLoader.getInstance().getData().keySet());
            boolean shiftedCountry = false;
            if (
                    profile != null && profile.getCountry() != null
            ) {
                // Moves the profile's country to the front. For example, keys [A, B, C] with
                // profile country C become [C, A, B]. A country not among the keys leaves the
                // order as it is.
                int selectedCountryIndex = countries.indexOf(profile.getCountry());
                if (selectedCountryIndex > -1) {
                    countries.remove(selectedCountryIndex);
                    countries.add(0, profile.getCountry());
                    shiftedCountry = true;
                }
            }
            // The highlighted position is 0 when the country was moved to the front, and -1,
            // meaning no row, otherwise.
            final CountryAdapter countryAdapter = new CountryAdapter(context, !shiftedCountry ? -1 : 0);
            countryAdapter.setListener(new CountryAdapter.OnCountryClickListener() {
                @Override
                public void onCountryClick(String countryCode) {
                    selectedCountry = countryCode;
                }
            });
            countryAdapter.setCountries(countries);
            countryList.setAdapter(countryAdapter);
        }
    }

    /**
     * Receives the profile object that was set, with its country replaced when a row was tapped
     * before save.
     */
    public interface Listener {
        void onCountrySelected(UserProfile profile);
    }
}
