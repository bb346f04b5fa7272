/*
 * Fragment that only inflates the friends layout, without attaching it to the container, and adds
 * no behaviour of its own.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ludo.R;

public class FriendsFragment extends Fragment{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_friends, container, false);
    }
}
