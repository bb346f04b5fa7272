/*
 * Shows an embedded friends list as a full-width, title-less dialog fragment and passes its events
 * on to a FriendListListener. onCreateView styles the window and inflates the layout.
 * onViewCreated puts a FriendsListFragment into the placeholder through the child fragment manager
 * and wires its callbacks. onStart widens the window once it exists. The resumed flag is set in
 * onResume and cleared in onSaveInstanceState, and it decides whether the close button may call
 * dismiss.
 */
package com.jaldarix.ludo.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.gamescreen.FriendsListFragment;
import com.jaldarix.ludo.util.ToastManager;

public class FriendListDialog2 extends DialogFragment{
    /**
     * May be null; every callback checks it, so invite and close events are dropped until
     * setListener is called.
     */
    private FriendListListener listener;
    /**
     * True from onResume until the next onSaveInstanceState; read only by the close button.
     */
    private boolean resumed;

    public void setListener(FriendListListener listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, so the window is styled here
        // rather than in onStart.
        if(getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setWindowAnimations(R.style.SlidingDialogAnimation);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setDimAmount(0.8f);
        }
        return inflater.inflate(R.layout.dialog_ingame_friendlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FriendsListFragment fragment = FriendsListFragment.newInstance(0, true);
        fragment.setListener(new FriendsListFragment.FriendsListCallback() {
            @Override
            public void onFriendsChanged() {

            }

            @Override
            public void onInviteRequested() {
                // An invite request from the list is handed to the listener as a close, and this
                // dialog is not dismissed directly.
                if(listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onFriendChosen(String name) {
                // The "Sent" toast only appears when a listener exists to receive the invite.
                if(listener != null) {
                    ToastManager.getInstance().showMessage("Sent", false);
                    listener.onInvite(name);
                }
            }
        });
        view.findViewById(R.id.close_friendListDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while detached or after state was saved, because dismissing
                // after onSaveInstanceState would throw.
                if(getContext() == null || !resumed) return;

                dismiss();
            }
        });

        FragmentManager fm = getChildFragmentManager();
        // replace rather than add, so whatever already sits in the placeholder is swapped out
        // instead of stacked under the new list.
        fm.beginTransaction().replace(R.id.placeHolder, fragment).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is applied only after the dialog has started; the catch covers a missing dialog
        // or window.
        try{
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

            if(params != null){
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                getDialog().getWindow().setAttributes(params);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stops the close button from dismissing until onResume sets the flag again.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    public interface FriendListListener{
        void onClose();
        void onInvite(String userId);
    }
}
