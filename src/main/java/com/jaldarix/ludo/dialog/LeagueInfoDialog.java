/*
 * Shows the league info pages in a full-width, untitled, dimmed dialog, with next and previous
 * buttons that step a four-page pager. The window is set up in onCreateView, and onStart widens it
 * once it exists. The pager, its adapter and the page-change listener are wired in onViewCreated.
 * currentPage is the shared state: updateNavigation writes it on every page selection, and both
 * button handlers read it to stay within 0 to 3. The close action on a page dismisses the dialog,
 * while the OnCloseListener is told only when the dialog is cancelled.
 */
package com.jaldarix.ludo.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.TabsPagerAdapter;
import com.jaldarix.ludo.screen.LeagueInfoFragment;
import com.jaldarix.ludo.util.DepthPageTransformer;

public class LeagueInfoDialog extends DialogFragment {

    private View nextButton;
    private View previousButton;

    private ViewPager infoPager;

    /**
     * Index of the selected page, set only by updateNavigation; the button handlers use it as the
     * base for moving one page either way.
     */
    private int currentPage;

    private OnCloseListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the window's content is added, so the window is
        // configured here, before the layout is inflated and returned.
        if( getDialog().getWindow() != null ) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setWindowAnimations(R.style.SlidingDialogAnimation);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // The zero colour gives a fully transparent background, so only the inflated layout is
            // drawn over the 0.8 dim.
            getDialog().getWindow().setDimAmount(0.8f);
        }
        return inflater.inflate(R.layout.dialog_league_info_holder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButton = view.findViewById(R.id.nextInfo);
        previousButton = view.findViewById(R.id.previousInfo);

        nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler is registered before infoPager is assigned, but a click can only
                // arrive after onViewCreated has returned, when the pager is set. The check stops
                // at index 3: from page 3 nothing happens, and from page 2 it moves to 3.
                if( getContext() != null && currentPage < 3 )
                    infoPager.setCurrentItem(currentPage +1);
            }
        } );

        previousButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound works the same way: on page 0 the click does nothing.
                if( getContext() != null && currentPage > 0 )
                    infoPager.setCurrentItem(currentPage -1);
            }
        } );

        infoPager = (ViewPager) view.findViewById(R.id.leagueInfoPager);

        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        // The close action on the pages dismisses the dialog. If dismiss throws, the exception
        // is printed instead of propagating out of the click.
        adapter.setListener( new LeagueInfoFragment.CloseListener() {
            @Override
            public void onClose() {
                try {
                    LeagueInfoDialog.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        infoPager.setAdapter(adapter);
        infoPager.setPageTransformer( true, new DepthPageTransformer() );
        infoPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // Every page change, whether from a swipe or a button, goes through here, so
                // currentPage and the button visibility follow the pager.
                updateNavigation( position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        infoPager.setCurrentItem(0);
        // Called directly so the buttons start in the first-page state even if selecting the
        // already-current page 0 fires no callback: previous hidden, next shown.
        updateNavigation(0);
    }

    /**
     * Stores the position and hides whichever button has no page to move to, using the same 0 to 3
     * bounds as the click handlers. For example, position 3 shows previous and hides next.
     */
    private void updateNavigation(int position) {
        currentPage = position;
        if( position > 0 )
            previousButton.setVisibility( View.VISIBLE);
        else
            previousButton.setVisibility( View.GONE);

        // the pager holds four info pages
        if( position < 3 )
            nextButton.setVisibility( View.VISIBLE);
        else
            nextButton.setVisibility( View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Width and height are set here because the dialog window exists by onStart. The catch
            // covers a missing dialog or window, in which case the size is left as it was.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            if( params != null ) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(params);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back or outside touch reaches the listener. A dismiss from a page's close
        // action does not pass through onCancel, so it does not notify the listener.
        super.onCancel(dialog);
        if( listener != null )
            listener.onClose();
    }

    public void setListener(OnCloseListener listener) {
        this.listener = listener;
    }

    public interface OnCloseListener {
        void onClose();
    }
}
