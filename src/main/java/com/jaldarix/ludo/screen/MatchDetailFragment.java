/*
 * Shows a match board that grows in as a square after the view is created. onViewCreated finds the
 * board, starts an empty map of FrameLayout cells, and posts a runnable. The runnable measures the
 * display, sizes each cell in the map to one fifteenth of the usable shorter side, and animates
 * the board from 0 to that shorter side. The map is public and emptied in initLayouts, so only
 * cells put into it before the posted runnable runs are resized.
 */
package com.jaldarix.ludo.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.GameImageUtils;

import java.util.HashMap;

public class MatchDetailFragment extends Fragment {

    private RelativeLayout boardLayout;
    /**
     * Cells keyed by integer; each value must carry RelativeLayout.LayoutParams, since
     * resizeLayouts casts to that type.
     */
    public HashMap<Integer, FrameLayout> frameLayouts;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_match_detail,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initLayouts(view);
        positionLayouts();
    }

    private void positionLayouts(){
        // Posting defers the work to a later message on the board's queue, after onViewCreated has
        // returned; the context check drops it if the fragment was detached in the meantime.
        boardLayout.post(new Runnable() {
            @Override
            public void run() {
                if(getContext()==null)
                    return;

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                // The shorter side of the display in pixels, so the board fits in either
                // orientation.
                int minDimension = width<height?width:height;

                // Subtracts a 10 dp margin and splits the rest into 15 equal cells: on a 1080 by
                // 1920 display where dpToPx gives 30, this yields (1080 - 30) / 15 = 70 pixels per
                // cell. The board itself is animated to the full shorter side, without the margin.
                int weight = (int)(minDimension-GameImageUtils.dpToPx(getContext(), 10.0F))/15;
                resizeLayouts(weight);
                animateBoardSize(minDimension);
            }
        });
    }

    /**
     * Makes each cell a square of the given size; an empty map changes nothing.
     */
    private void resizeLayouts(int dimension){
        for(int key: frameLayouts.keySet()){
            FrameLayout layout = frameLayouts.get(key);
            RelativeLayout.LayoutParams parent = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            parent.width = dimension;
            parent.height = dimension;
            layout.setLayoutParams(parent);
        }
    }

    private void animateBoardSize(int maxSize){
        // Animates one int from 0 up to maxSize over 300 ms, applied to both width and height on
        // each frame so the board stays square while it grows.
        final ValueAnimator animator = ValueAnimator.ofInt(0, maxSize);
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(getContext()==null)
                    return;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                // The cast requires the board's parent to be a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boardLayout.getLayoutParams();
                layoutParams.height = value;
                layoutParams.width = value;
                boardLayout.setLayoutParams(layoutParams);
            }
        });
        animator.start();
    }

    private void initLayouts(View view){
        boardLayout = (RelativeLayout) view.findViewById(R.id.board_matchDetail);
        // Drops any map left from an earlier view, so a recreated view starts with no cells.
        if(frameLayouts!=null){
            if(!frameLayouts.isEmpty())
                frameLayouts.clear();

            frameLayouts = null;
        }

        frameLayouts = new HashMap<>();

    }
}
