/*
 * Shows a sliding dialog with a four-column grid of avatar ids so the player can pick a new
 * picture. Callers set the profile, an optional name and the listener before the dialog is shown,
 * because onCreate reads the profile's current avatar and buildAvatarList reads name. A tap in the
 * grid only records selectedAvatar through the adapter callback. Continue writes that id into the
 * profile and calls onConfirmed, and close calls onCancelled. The dialog never dismisses itself,
 * so the listener decides when it closes.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.AvatarAdapter;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.util.GridSpacingDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvatarDialog extends Dialog implements View.OnClickListener {
    /**
     * Held weakly and cleared by release on dismiss; once it is cleared, onCreate skips all setup
     * that needs a context.
     */
    private final WeakReference<Context> contextRef;
    private PlayerProfile profile;
    /**
     * selectedAvatar stays null until the adapter reports a pick; name, when set and non-empty,
     * becomes the first grid entry.
     */
    private String selectedAvatar, name;
    private AvatarDialogListener listener;

    public interface AvatarDialogListener {
        void onConfirmed(PlayerProfile profile);
        void onCancelled();
    }

    /**
     * Drops the context reference so later contextRef.get() calls return null; the dismiss
     * listener calls it.
     */
    public void release() {
        try { contextRef.clear(); } catch (Exception e) { e.printStackTrace(); }
    }

    public AvatarDialog(Context context, int theme) {
        super(context, R.style.SlidingDialog);
        contextRef = new WeakReference<>(context);
        // Releasing on dismiss covers both cancel and an explicit dismiss(), since a cancel also
        // ends in a dismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                release();
            }
        });
    }

    public void setProfile(PlayerProfile profile){
        this.profile = profile;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setListener(AvatarDialogListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.dialog_avatar_selector);

        try {
            // Stretches the window to the full screen width and wraps its height; any failure is
            // only logged, so the dialog still opens with default sizing.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if(lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Button callContinue = (Button) findViewById(R.id.call_continue_changeAvtar);
        callContinue.setOnClickListener(this);
        findViewById(R.id.close_avatarDialog).setOnClickListener(this);

        RecyclerView imageGridView = (RecyclerView) findViewById(R.id.imageGridView);

        // The two click listeners above are attached even with no context; without one, the grid
        // stays empty and the button is not animated.
        Context context = contextRef.get();
        if (context != null) {
            Animation pop = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
            callContinue.startAnimation(pop);

            // profile must be set before the dialog is first shown, since its current avatar id is
            // read here and passed to the adapter.
            AvatarAdapter imageAdapter = new AvatarAdapter(context, buildAvatarList(), profile.getA());
            imageAdapter.setListener(new AvatarAdapter.AvatarSelectListener() {
                @Override
                public void onAvatarSelected(String avatarId) {
                    selectedAvatar = avatarId;
                }
            });

            // With four columns, the 13 entries (name plus 12 fixed ids) fill four rows, the last
            // holding one item; without name, the 12 ids fill exactly three rows.
            int numCol = 4;

            RecyclerView.ItemDecoration itemDecoration =
                    new GridSpacingDecoration(numCol,
                            context.getResources().getDimensionPixelSize(R.dimen.homeTileTextLeftPadding), false);
            imageGridView.addItemDecoration(itemDecoration);

            GridLayoutManager manager = new GridLayoutManager(context, numCol);
            imageGridView.setLayoutManager(manager);

            imageGridView.setAdapter(imageAdapter);
        }
    }

    private List<String> buildAvatarList() {
        List<String> resourceList = new ArrayList<>();
        if(name != null && !name.isEmpty()) {
            resourceList.add(name);
        }

        // The fixed ids start with "11" and "12" and then run from "1" to "10", so those two
        // appear first in the grid.
        Collections.addAll(resourceList, "11", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        return resourceList;
    }

    @Override
    public void onClick(View view) {
            switch (view.getId()) {
                case R.id.call_continue_changeAvtar:
                    // With no listener, Continue does nothing, and the pick is not written into
                    // the profile either.
                    if(listener != null) {
                        // Set the picture
                        if(selectedAvatar != null && !selectedAvatar.isEmpty()) {
                            profile.setA(selectedAvatar);
                        }
                        listener.onConfirmed(profile);
                    }
                    break;

                case R.id.close_avatarDialog:
                    if(listener != null) {
                        listener.onCancelled();
                    }
                    break;
            }

    }
}
