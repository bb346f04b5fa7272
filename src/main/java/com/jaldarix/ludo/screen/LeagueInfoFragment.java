/*
 * Shows one of several league information panels, chosen by an integer passed through newInstance,
 * and lets the host close it through a CloseListener. onCreateView maps the integer to a layout.
 * onViewCreated wires the optional close button and, for the level-info panel, loads six tier
 * images. The host must call setCloseListener to be told when the close button is tapped; without
 * a listener the tap does nothing.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.GameImageUtils;

public class LeagueInfoFragment extends Fragment {

    private CloseListener closeListener;

    /**
     * Stores the panel number in the arguments Bundle under "id", so it survives when the
     * framework recreates the fragment.
     */
    public static LeagueInfoFragment newInstance(int contentId){
        Bundle b = new Bundle();
        b.putInt("id",contentId);
        LeagueInfoFragment fragment = new LeagueInfoFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle b = getArguments();
        if(b==null){
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // getInt returns 0 when the key is absent, which selects the level-info panel.
        int id = b.getInt("id");
        // Only 0, 1 and 3 have layouts. Any other value, such as 2, falls back to the base
        // Fragment, which returns no view, so onViewCreated is not called for it.
        switch (id){
            case 0:
                return inflater.inflate(R.layout.dialog_league_level_info,container,false);
            case 1:
                return inflater.inflate(R.layout.dialog_league_compare,container,false);
            case 3:
                return inflater.inflate(R.layout.dialog_league_rules,container,false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Not every panel layout is required to contain a close_Dialog view, hence the null check.
        View close = view.findViewById(R.id.close_Dialog);
        if(close !=null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(closeListener !=null)
                        closeListener.onClose();
                }
            });
        }

        Bundle b = getArguments();
        if(b==null){
            return;
        }

        int id = b.getInt("id");
        if(id==0){
            ImageView bronze = view.findViewById(R.id.bronze);
            ImageView silver = view.findViewById(R.id.silver);
            ImageView gold = view.findViewById(R.id.gold);
            ImageView emerald = view.findViewById(R.id.emerald);
            ImageView diamond = view.findViewById(R.id.diamond);
            ImageView crystal = view.findViewById(R.id.crystal);

            // GameImageUtils needs a context; without one the images stay as inflated.
            if(getContext()==null)
                return;

            GameImageUtils.loadResourceInto(getContext(),R.drawable.bronze,bronze);
            GameImageUtils.loadResourceInto(getContext(),R.drawable.silver,silver);
            GameImageUtils.loadResourceInto(getContext(),R.drawable.gold,gold);
            GameImageUtils.loadResourceInto(getContext(),R.drawable.emerald,emerald);
            GameImageUtils.loadResourceInto(getContext(),R.drawable.diamond,diamond);
            GameImageUtils.loadResourceInto(getContext(),R.drawable.crystal,crystal);
        }
    }

    public void setCloseListener(CloseListener listener){
        closeListener = listener;
    }

    /**
     * Also used by LeagueRewardFragment for its own close button.
     */
    public interface CloseListener{
        void onClose();
    }
}
