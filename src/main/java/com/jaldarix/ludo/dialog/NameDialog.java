/*
 * Lets the player edit a display name of up to 25 characters and choose a country, writing both
 * into a shared PlayerProfile. onCreate builds the country spinner from AssetDataLoader's
 * code-to-name map, with a prompt at index 0, then bindProfile fills the name, country, flag and
 * avatar from the profile. showProfile can rebind a new profile later. A spinner selection writes
 * its country code into the profile at once, while the name is written only when Continue passes
 * isNameValid. The listener hears confirm, skip or cancel, and taps on the avatar or country; the
 * dialog never dismisses itself.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TypefaceCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NameDialog extends Dialog implements View.OnClickListener {
    /**
     * Held weakly and cleared on dismiss; most methods below return early when it yields null.
     */
    private final WeakReference<Context> contextRef;
    private PlayerProfile profile;
    private InviteDialogListener listener;

    private EditText nameField;
    private TextView limitLabel;
    private ImageView profileView, flagView, editView;
    private Spinner countrySpinner;
    /**
     * Maps country code to display name; the key order of this map sets spinner positions 1 to n,
     * with the prompt at 0.
     */
    private LinkedHashMap<String, String> countries;

    public interface InviteDialogListener {
        void onConfirmed(PlayerProfile profile);
        void onCancelled();
        void onAvatarTapped(PlayerProfile profile);
        void onCountryTapped(PlayerProfile profile);
    }

    public NameDialog(Context context, int theme) {
        super(context, R.style.SlidingDialog);
        contextRef = new WeakReference<>(context);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A cancel, such as a back press, reports onCancelled; a plain dismiss() does not reach
        // this listener.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    public void setProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    /**
     * Call only after the dialog has been created, because bindProfile writes to views that
     * onCreate looks up.
     */
    public void showProfile(PlayerProfile profile) {
        this.profile = profile;
        bindProfile(this.profile);
    }

    public void setListener(InviteDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.dialog_name_selector);
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if(lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context context = contextRef.get();
        if (context != null) {
            profileView = (ImageView) findViewById(R.id.profileImage);
            editView = (ImageView) findViewById(R.id.editProfileImg);

            nameField = (EditText) findViewById(R.id.nameEditText);

            countrySpinner = (Spinner) findViewById(R.id.countrySelector_nameSelector);
            // Tints the spinner's background drawable white.
            countrySpinner.getBackground().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            //Add all the Countries to the drop down
            List<String> countryList = new ArrayList<>();
            // The prompt fills index 0, so the country at key index k sits at spinner position k +
            // 1; selectCountry and onCountryPicked both depend on this offset.
            countryList.add(context.getResources().getString(R.string.selectCountry));
            countries = AssetDataLoader.getInstance().getData();
            for (String key : countries.keySet()) {
                countryList.add(countries.get(key));
            }


            ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_country, countryList);
            countrySpinner.setAdapter(countryAdapter);
            // This also fires for selections set in code, so setSelection calls in bindProfile and
            // selectCountry feed back into onCountryPicked; position 0 writes an empty country
            // code.
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    onCountryPicked(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            flagView = (ImageView) findViewById(R.id.flag_nameSelector);

            TypefaceCache.getInstance().applyTypeface(nameField, context.getString(R.string.boldFont));
            limitLabel = (TextView) findViewById(R.id.limitOfCharacter);

            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Counts the raw length, spaces included: "Ann " shows "4/25".
                    int size = charSequence.length();
                    limitLabel.setText("" + size + "/25");
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            Button callContinue = (Button) findViewById(R.id.call_continue);
            Animation pop = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
            callContinue.startAnimation(pop);
            callContinue.setOnClickListener(this);
            findViewById(R.id.call_skip).setOnClickListener(this);
            findViewById(R.id.countryParent).setOnClickListener(this);
            profileView.setOnClickListener(this);
            editView.setOnClickListener(this);

            bindProfile(profile);
        }
    }

    @Override
    public void onClick(View view) {
        // Views that are not visible are ignored even if a click reaches them.
        if(view.getVisibility() == View.VISIBLE) {
            switch (view.getId()) {
                case R.id.call_continue:
                    // onConfirmed is only sent after isNameValid has stored the trimmed name;
                    // otherwise a toast explains why and the dialog stays open.
                    if(isNameValid()) {
                        if(listener != null) {
                            listener.onConfirmed(profile);
                        }
                    }
                    break;

                case R.id.call_skip:
                    if(listener != null)
                        listener.onCancelled();
                    break;

                case R.id.countryParent:
                    if(listener != null) {
                        listener.onCountryTapped(profile);
                    }
                    break;

                case R.id.profileImage:
                case R.id.editProfileImg:
                    if(listener != null) {
                        listener.onAvatarTapped(profile);
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing without a profile or a live context; otherwise getN() must be non-null. The
     * LengthFilter caps the field at 25 characters, text set below included, and setText fires the
     * watcher, which rewrites the counter from the text actually shown.
     */
    private void bindProfile(PlayerProfile profile) {
        Context context = contextRef.get();
        if(profile == null || context == null) return;

        InputFilter[] filterArray = new InputFilter[1];
        int limit = 25;
        filterArray[0] = new InputFilter.LengthFilter(limit);
        nameField.setFilters(filterArray);
        limitLabel.setText(profile.getN().length() + "/25");
        nameField.setText(profile.getN());
        // Puts the cursor at the end of the loaded name.
        nameField.setSelection(nameField.getText().length());

        // A null or empty code hides the flag and shows the prompt entry.
        if (profile.getC() != null && !profile.getC().isEmpty()) {
            selectCountry(profile.getC());
        } else {
            flagView.setVisibility(View.GONE);
            countrySpinner.setSelection(0);
        }
        GameImageUtils.loadAvatar(context, profileView, profile.getA());
    }

    /**
     * Finds the code's index in the map's key order and shifts it past the prompt: with keys [a,
     * b, c], code "b" has index 1 and selects position 2. An unknown code gives indexOf -1 and
     * falls back to position 0. The flag is resolved from profile.getC(), which is the argument
     * for the one caller, bindProfile.
     */
    private void selectCountry(String countryCode) {
        Context context = contextRef.get();
        if (countrySpinner != null && countries != null && context != null) {
            List<String> countryList = new ArrayList<>(countries.keySet());
            int pos = countryList.indexOf(countryCode);
            if(pos > -1)pos++;		//Adding 1 as the first spinner entry is the "select country" prompt
            int list = countrySpinner.getAdapter().getCount();
            // The bounds check also sends any position past the adapter's count back to the
            // prompt.
            if (pos <= -1 || pos >= list) { pos = 0; }
            countrySpinner.setSelection(pos);
            int flagId = GameImageUtils.getDrawableIdByName(context, profile.getC());
            // A positive drawable id shows the flag; any other value hides it.
            if (flagId > 0) {
                flagView.setVisibility(View.VISIBLE);
                flagView.setImageResource(flagId);
            }else flagView.setVisibility(View.GONE);
        }
    }

    public void release() {
        contextRef.clear();
    }

    /**
     * Converts a spinner position back to a code: position 0 (the prompt) stores "", and position
     * p stores key p - 1, so position 2 stores key index 1. The code is written into the profile
     * right away, before any Continue.
     */
    private void onCountryPicked(int pos) {
        Context context = contextRef.get();
        if (countrySpinner != null && countries != null && context != null) {
            List<String> countryList = new ArrayList<>(countries.keySet());
            String countryCode = "";
            if (pos > 0) {
                countryCode = countryList.get(pos - 1);
            }
            profile.setC(countryCode);
            int flagId = GameImageUtils.getDrawableIdByName(context, profile.getC());
            if (flagId > 0) {
                flagView.setVisibility(View.VISIBLE);
                flagView.setImageResource(flagId);
            }else flagView.setVisibility(View.GONE);
        }
    }

    /**
     * A name that is empty after trimming gets the nameFieldWarning toast. A raw length over 25
     * shows the size toast and clears the field. Otherwise the trimmed name is stored and true is
     * returned: "  Bob  " becomes "Bob". With a null profile the result stays false and no toast
     * appears.
     */
    private boolean isNameValid() {
        boolean valid = false;
        if (nameField.getText().toString().trim().length() > 0) {
            if (nameField.getText().toString().length() > 25) {
                ToastManager.getInstance().showMessage(contextRef.get().getString(R.string.nameSizePlaceHolder, String.valueOf(25)), false);
                nameField.setText("");
            } else {
                if (profile != null) {
                    profile.setN(nameField.getText().toString().trim());
                    valid = true;
                }
            }
        } else {
            Context context = contextRef.get();
            if (context != null) {
                ToastManager.getInstance().showMessage(context.getString(R.string.nameFieldWarning), false);
            }
        }

        return valid;
    }
}
