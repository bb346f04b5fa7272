/*
 * Shows a square board panel that is sized from the screen's shorter side once the view is laid
 * out. onViewCreated looks up the board container and starts a fresh, empty cell map, then posts a
 * task to run after layout. That task works out a cell size for a 15-cell grid, applies it to
 * every FrameLayout registered in the map, and grows the container from 0 to the full shorter side
 * over 300 ms.
 */
package com.jaldarix.ludo.gamescreen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.MediaUtils;

import java.util.HashMap;
import java.util.Set;

public class MatchDetailFragment extends Fragment {
    /**
     * Cells registered in this public map are resized by setCellSize; resetFrameLayouts replaces
     * it with an empty map each time the view is created.
     */
    public HashMap<Integer, FrameLayout> frameLayouts;
    private RelativeLayout container;

    public MatchDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_match_detail, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetFrameLayouts(view);

        applySizeWhenLaidOut();
    }

    private void applySizeWhenLaidOut() {
        // Posting to the container runs the sizing after the view is attached, and the context
        // check skips it if the fragment has been detached in the meantime.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    DisplayMetrics screenSize = new DisplayMetrics();

                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(screenSize);
                    int screenHeight = screenSize.heightPixels;
                    int screenWidth = screenSize.widthPixels;
                    // For example, a 1080x1920 screen gives minPx 1080; if dpToPx returns 30 for
                    // 10dp, borderedPx is 1050 and each cell is 70px.
                    int minPx = screenWidth < screenHeight ? screenWidth : screenHeight;

                    // Leave 10dp of border space in total along each axis
                    int borderedPx = (int) (minPx - MediaUtils.dpToPx(getContext(), 10.0F));

                    // The board is 15 cells wide and high
                    int cellPx = borderedPx / 15;

                    setCellSize(cellPx);
                    // The container grows to the unbordered minPx, so the 15 cells cover it less
                    // the border space.
                    animateContainerSize(minPx);
                }
            }
        });
    }

    /**
     * Each cell's layout params are cast to the RelativeLayout kind before resizing, and both
     * sides get the same value, so cells stay square.
     */
    private void setCellSize(int cellPx) {
        Set<Integer> keySet = frameLayouts.keySet();
        for(int i : keySet){
            FrameLayout cell = frameLayouts.get(i);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cell.getLayoutParams();
            layoutParams.width = cellPx;
            layoutParams.height = cellPx;

            cell.setLayoutParams(layoutParams);
        }
    }

    private void animateContainerSize(int desiredSizePx) {
        // Each frame writes the animated value into both width and height, so the container grows
        // as a square; its params are cast to the FrameLayout kind, so it must sit inside a
        // FrameLayout.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, desiredSizePx);
        valueAnimator.setDuration(300);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getContext() == null) {
                    return;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int updatedSize = (int) animator.getAnimatedValue();

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                layoutParams.height = updatedSize;
                layoutParams.width = updatedSize;

                container.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.start();
    }

    /**
     * Drops any earlier map and starts an empty one, so cells from an earlier view are never
     * resized after the view is recreated.
     */
    private void resetFrameLayouts(View root) {
        container = (RelativeLayout) root.findViewById(R.id.board_matchDetail);
        if (frameLayouts != null) {
            if (!frameLayouts.isEmpty()) {
                frameLayouts.clear();
            }

            frameLayouts = null;
        }

        frameLayouts = new HashMap<>();
    }
}
