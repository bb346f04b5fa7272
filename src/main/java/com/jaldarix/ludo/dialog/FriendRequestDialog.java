/*
 * Shows an incoming friend request as a full-width panel that slides in at the top of the screen,
 * with the sender's avatar, name, and accept and reject buttons. Callers pass the name, avatar
 * URL, online flag and listener through the setters before the view is created, because
 * onViewCreated reads them only once. onCreateView strips the title and makes the window
 * transparent, onViewCreated fills the views and wires the buttons, and onStart widens the window
 * to the parent's width. Taps go to the FriendRequestListener, and do nothing while no listener is
 * set.
 */
package com.jaldarix.ludo.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.GameImageUtils;

public class FriendRequestDialog extends DialogFragment {

    private String playerName;
    private String avatarUrl;
    private boolean friendOnline;

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFriendOnline(boolean friendOnline) {
        this.friendOnline = friendOnline;
    }

    public void setListener(FriendRequestListener listener) {
        this.listener = listener;
    }

    FriendRequestListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Window window = getDialog().getWindow();

        if (window != null) {
            // requestFeature must run before any content is added to the window, so it happens
            // here before the layout is inflated and returned.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setWindowAnimations(R.style.SlidingDialogAnimation);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }

        return inflater.inflate(R.layout.dialog_friend_request, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView avatar = view.findViewById(R.id.avatar_friendItem);
        Button accept = view.findViewById(R.id.accept_friendsItem);
        Button reject = view.findViewById(R.id.reject_friendsItem);
        TextView name = view.findViewById(R.id.name_friendItem);
        TextView coinCount = view.findViewById(R.id.coinCount_friendItem);

        // Without a URL the "default_avatar" key is passed instead, so the avatar slot is always
        // loaded.
        if (avatarUrl != null) {
            GameImageUtils.loadAvatarWithDefault(getContext(), avatar, avatarUrl);
        } else
            GameImageUtils.loadAvatarWithDefault(getContext(), avatar, "default_avatar");

        // A null name falls back to the aLudoPlayer string resource.
        if (playerName != null)
            name.setText(playerName);
        else name.setText(R.string.aLudoPlayer);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accept.getVisibility() == View.VISIBLE) {
                    if (listener != null) listener.onAccept();
                }
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are forwarded only while the button is visible, so a hidden button cannot
                // trigger onAccept.
                if (v.getVisibility() == View.VISIBLE) {
                    if (listener != null) listener.onAccept();
                }
            }
        });

        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() == View.VISIBLE) {
                    if (listener != null) listener.onReject();
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // Gravity and width are applied again once the dialog exists; MATCH_PARENT here makes the
        // panel span the full screen width.
        if (getDialog() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            if (lp != null) {
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                getDialog().getWindow().setAttributes(lp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Neither callback is followed by a dismiss in this class, so closing the dialog after a
     * choice is left to the listener.
     */
    public interface FriendRequestListener {
        void onAccept();

        void onReject();
    }
}
