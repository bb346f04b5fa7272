/*
 * Shows a sliding, full-width grid of avatar ids for the player to pick from. The caller sets the
 * profile, an optional extra avatar and a Callback before the dialog is shown, because onCreate
 * reads all of them. Tapping a tile only records the id in selectedAvatar. The save button copies
 * that id into the profile and hands the profile to onSelect. The close button reports onCancel,
 * and the dialog does not dismiss itself, so the caller decides when it closes.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.AvatarAdapter;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.util.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvatarSelectorDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    /**
     * Id from the most recent tile tap; stays null until the player taps a tile, in which case
     * save leaves the profile's avatar unchanged.
     */
    private String selectedAvatar;
    /**
     * Optional avatar id placed ahead of the ten built-in ids; it must be set before onCreate, or
     * buildAvatarList will not include it.
     */
    private String extraAvatar;
    public AvatarSelectorDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
        this.context = context;
    }

    /**
     * Must be non-null before the dialog is shown, because onCreate reads its current avatar to
     * preselect a tile.
     */
    private UserProfile profile;

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void setExtraAvatar(String extraAvatar) {
        this.extraAvatar = extraAvatar;
    }

    private Callback listener;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_avatar_selector);
        // getWindow() may be null before attachment, so any failure is only logged and the window
        // keeps its default size.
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
        Button saveBtn = findViewById(R.id.call_continue_changeAvtar);
        saveBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_emphasis));
        saveBtn.setOnClickListener(this);
        findViewById(R.id.close_avatarDialog).setOnClickListener(this);

        final RecyclerView gridView = findViewById(R.id.imageGridView);
        // Four columns, matching the GridLayoutManager span set below, so the spacing lines up
        // with the columns.
        final GridSpacingDecoration decoration = new GridSpacingDecoration(4, context.getResources().getDimensionPixelSize(R.dimen.homeTileTextLeftPadding), false);
        gridView.addItemDecoration(decoration);
        // Passing the profile's current avatar lets the adapter mark the existing choice.
        final AvatarAdapter adaptor = new AvatarAdapter(context, buildAvatarList(), profile.getAvatar());
        adaptor.setListener(new AvatarAdapter.OnAvatarClickListener() {
            @Override
            public void onAvatarClick(String avatarId) {
                selectedAvatar = avatarId;
            }
        });
        gridView.setLayoutManager(new GridLayoutManager(context, 4));
        gridView.setAdapter(adaptor);
    }

    private List<String> buildAvatarList() {
        List<String> avatars = new ArrayList<>();
        // Null or empty ids are skipped. For example, an extraAvatar of "x" gives 11 entries, x
        // then "1" to "10"; with none set there are 10.
        if (extraAvatar != null && !extraAvatar.isEmpty()) {
            avatars.add(extraAvatar);
        }
        Collections.addAll(avatars, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
        return avatars;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_continue_changeAvtar:
                // With no Callback set, both buttons do nothing.
                if (listener != null) {
                    if (selectedAvatar != null && !selectedAvatar.isEmpty()) {
                        profile.setAvatar(selectedAvatar);
                    }
                    // onSelect is called even when no tile was tapped, in which case it receives
                    // the profile unchanged.
                    listener.onSelect(profile);
                }
                break;
            case R.id.close_avatarDialog:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
    }

    /**
     * Receiver for the two buttons' outcomes; onSelect gets the same profile object that was set,
     * possibly with its avatar changed.
     */
    public interface Callback {
        void onCancel();
        void onSelect(UserProfile profile);
    }
}
