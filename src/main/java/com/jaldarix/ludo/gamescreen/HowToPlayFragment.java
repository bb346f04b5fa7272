/*
 * Shows the static how-to-play layout and asks the shared AdManager to show a smart banner each
 * time the fragment starts.
 */
package com.jaldarix.ludo.gamescreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager;

public class HowToPlayFragment extends Fragment {

    public HowToPlayFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how_to_play, container, false);
    }

    @Override
    public void onStart() {
        // Runs on every start, including returns to this screen, so the banner request repeats
        // each time the fragment becomes visible.
        super.onStart();
        AdManager adManager = AdManager.getInstance(getActivity());
        adManager.showSmartBanner();
    }
}
