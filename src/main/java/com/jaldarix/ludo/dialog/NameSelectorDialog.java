/*
 * Lets the user edit a UserProfile's name, pick a country from a spinner and tap the avatar, then
 * hands the profile back through a NameSelectorListener. onCreate fills the spinner from
 * AssetDataLoader's map: a hint at position 0, then the map's values in key order. fillFields then
 * copies the profile into the views, and showPlayer does the same for a new profile after
 * creation. Spinner position p greater than 0 maps to map key p - 1; selectCountryByName and
 * onCountrySelected both rely on this and rebuild the key list from the same LinkedHashMap. The
 * name is written into the profile only when continue passes validateName, while a spinner
 * selection is written through setC as soon as it fires.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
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
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TypefaceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NameSelectorDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private NameSelectorListener listener;
    /**
     * Its insertion order fixes the spinner order: the key at list index i sits at spinner
     * position i + 1.
     */
    private LinkedHashMap<String, String> countryMap;
    private Spinner countrySpinner;
    private ImageView flagView;
    /**
     * onCountrySelected writes to this without a null check, so a profile must be set before the
     * spinner reports a selection.
     */
    private UserProfile player;
    private ImageView avatarView;
    private EditText nameField;
    private TextView limitText;

    public NameSelectorDialog(Context context, int mode){
        super(context, R.style.SlidingDialog);
        this.context = context;
    }

    public void setPlayer(UserProfile player){
        this.player = player;
    }

    /**
     * Unlike setPlayer, this also refreshes the views, which exist only after onCreate has run.
     */
    public void showPlayer(UserProfile profile){
        player = profile;
        fillFields(player);
    }

    public void setListener(NameSelectorListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_name_selector);
        try{
            WindowManager.LayoutParams params = getWindow().getAttributes();

            if(params != null){
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                getWindow().setAttributes(params);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        avatarView = (ImageView) findViewById(R.id.profileImage);
        nameField = (EditText) findViewById(R.id.nameEditText);
        countrySpinner = (Spinner) findViewById(R.id.countrySelector_nameSelector);
        // Tints the spinner's background drawable white with SRC_ATOP.
        countrySpinner.getBackground().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        List<String> nationList = new ArrayList<>();
        // Position 0 is the "select country" hint and has no map entry.
        nationList.add(context.getResources().getString(R.string.selectCountry));
        countryMap = AssetDataLoader.getInstance().getData();
        for (String key : countryMap.keySet()) {
            nationList.add(countryMap.get(key));
        }
        ArrayAdapter<String> adp1 = new ArrayAdapter<String>(context, R.layout.item_spinner_country, nationList);

        countrySpinner.setAdapter(adp1);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCountrySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        flagView = (ImageView) findViewById(R.id.flag_nameSelector);
        TypefaceManager.getInstance().applyFont(nameField, context.getString(R.string.boldFont));
        limitText = (TextView) findViewById(R.id.limitOfCharacter);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter follows the live length against the 25-character cap that fillFields
                // installs.
                limitText.setText(s.length() + "/25");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button continueButton = (Button) findViewById(R.id.call_continue);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
        continueButton.startAnimation(anim);
        continueButton.setOnClickListener(this);
        findViewById(R.id.call_skip).setOnClickListener(this);
        findViewById(R.id.countryParent).setOnClickListener(this);
        avatarView.setOnClickListener(this);
        // With a null profile, fillFields does nothing, so the fields keep their layout defaults
        // and no length filter is installed.
        fillFields(player);
    }

    @Override
    public void onClick(View v) {
        if(v.getVisibility() != View.VISIBLE) return;

        switch (v.getId()) {
            case R.id.call_continue:
                // validateName also stores the trimmed name in player, so the listener receives
                // the updated profile.
                if(validateName()) {
                    if (listener != null)
                        listener.onContinue(player);
                }
                break;
            case R.id.call_skip:
                if(listener != null)
                    listener.onSkip();
                break;
            case R.id.countryParent:
                if(listener != null)
                    listener.onCountryClick(player);
                break;
            case R.id.profileImage:
                if(listener != null)
                    listener.onProfileClick(player);
                break;
        }
    }

    private void fillFields(UserProfile user){
        if(user != null) {
            // The LengthFilter caps typed and set text at 25 characters; the setText below fires
            // the watcher, which rewrites the counter with the filtered length.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(25);
            nameField.setFilters(FilterArray);
            limitText.setText(user.getN().length() + "/25");
            nameField.setText(user.getN());
            // Puts the cursor after the last character.
            nameField.setSelection(nameField.getText().length());
            // A null or empty value shows the hint at position 0 and hides the flag.
            if (user.getC() != null && !user.getC().isEmpty()) {
                selectCountryByName(user.getC());
            } else {
                flagView.setVisibility(View.GONE);
                countrySpinner.setSelection(0);
            }

            MediaUtils.loadProfileImage(context, avatarView, user.getA());
        }
    }

    private void selectCountryByName(String name){
        if(countrySpinner == null || countryMap == null) return;


        List<String> countryList = new ArrayList<>(countryMap.keySet());
        // Example: keys [A, B, C] and name B give index 1 and position 2; a name not in the keys
        // gives -1, which stays -1 and selects position 0.
        int index = countryList.indexOf(name);
        // Spinner position 0 is the "select country" hint
        index = index > -1 ? index+1 : index;
        countrySpinner.setSelection(index > -1 && index < countrySpinner.getAdapter().getCount() ? index : 0);

        // The flag is looked up from player rather than from the name argument; fillFields is
        // always called with player itself, so the two are the same.
        int resId = MediaUtils.getDrawableIdByName(context, player.getC());
        // A positive resource id shows that flag; anything else hides the flag view.
        if(resId > 0) {
            flagView.setVisibility(View.VISIBLE);
            flagView.setImageResource(resId);
        } else {
            flagView.setVisibility(View.GONE);
        }
    }

    private void onCountrySelected(int index){
        if(countrySpinner == null || countryMap == null) return;

        List<String> countryList = new ArrayList<>(countryMap.keySet());
        // Example: position 0 stores an empty string, and position 3 stores the key at list index
        // 2.
        String code = index > 0 ? countryList.get(index - 1) : "";
        player.setC(code);

        int resId = MediaUtils.getDrawableIdByName(context, player.getC());
        if(resId > 0) {
            flagView.setVisibility(View.VISIBLE);
            flagView.setImageResource(resId);
        } else {
            flagView.setVisibility(View.GONE);
        }
    }

    private boolean validateName() {
        boolean valid = false;

        // Blank or whitespace-only input is rejected with the warning toast, and the profile is
        // left unchanged.
        if (nameField.getText().toString().trim().length() > 0) {
            // Text longer than 25 characters is cleared from the field and validation fails.
            if (nameField.getText().toString().length() > 25) {
                ToastManager.getInstance().showMessage("Name can not be longer then 25 characters.", false);
                nameField.setText("");
            } else if(player != null) {
                player.setN(nameField.getText().toString().trim());
                valid = true;
            }
        } else {
            ToastManager.getInstance().showMessage(context.getString(R.string.nameFieldWarning), false);
        }
        return valid;
    }

    public interface NameSelectorListener{
        void onContinue(UserProfile player);
        void onSkip();
        void onProfileClick(UserProfile player);
        void onCountryClick(UserProfile player);
    }
}
