/*
 * Shows a borderless, dimmed dialog that hosts a ShopFragment listing the items in its friends
 * field. onCreateView styles the window and inflates the frame, onViewCreated builds the child
 * fragment with banner ads turned off and places it in the layout, and onStart stretches the
 * window to full width. The resumed flag, set in onResume and cleared in onSaveInstanceState,
 * gates the close button so dismiss is only called while the fragment's state has not been saved.
 */
package com.jaldarix.ludo.shop;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jaldarix.ludo.R;
import com.telsalix.model.ShopItem;

import java.util.ArrayList;

public class FriendListDialog extends DialogFragment {

    private ArrayList<ShopItem> friends;
    private boolean resumed=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getDialog().getWindow()!=null) {
            // requestFeature has to be called before the dialog's content is added, which is why
            // the window is styled here rather than after inflation.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setWindowAnimations(R.style.SlidingDialogAnimation);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().setDimAmount(0.8f);
        }
        return  inflater.inflate(R.layout.dialog_ingame_friendlist,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ShopFragment frag =new ShopFragment();
        Bundle args = new Bundle();
        // False makes ShopFragment skip showing the smart banner in its onStart.
        args.putBoolean("changeBannerAds",false);
        frag.setArguments(args);
        // Set before the commit so the child's onCreateView uses this list; if it is null the
        // child loads the shop's own items instead.
        frag.setProducts(friends);
        view.findViewById(R.id.close_friendListDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss commits a fragment transaction, and the support library throws
                // IllegalStateException for a commit after onSaveInstanceState, so taps are
                // ignored until onResume runs again.
                if(getContext()!=null && resumed) {

                    dismiss();

                }
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.placeHolder,frag).commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // below line resizes dialog
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // The window attributes are WindowManager.LayoutParams, so the cast holds; any
                // exception here, such as from a missing dialog window, is only printed.
                getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
    }
}
