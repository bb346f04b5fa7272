/*
 * Base screen that shows an engagement inside a full-screen overlay with a close button. onCreate
 * inflates the layout and reads a serialized Frame from the intent extra "frames". It tints the
 * overlay from that frame's style opacity and wires the close button, and overlay taps when the
 * style allows, to closeActivity. onResume puts the window back into immersive mode each time the
 * screen returns.
 */
package com.greedygame.android.core.campaign.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.greedygame.android.R;
import com.greedygame.android.commons.DisplayHelper;
import com.greedygame.android.commons.utilities.Logger;
import com.greedygame.android.core.campaign.unit.Frame;
import com.greedygame.android.core.campaign.unit.Style;

public abstract class EngagementActivity extends BaseActivity {


    public Frame frame;
    public FrameLayout container;
    public RelativeLayout engagementFrame;
    public ImageView closeButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after closeActivity skips inflation, so none of the view fields are set
        // on this path.
        if (shouldFinish(savedInstanceState)) {
            closeActivity();
            return;
        }

        setContentView(R.layout.gg_uii_layout);
        // Sets the window to full width and height so the overlay covers the whole screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        engagementFrame = findViewById(R.id.gg_engagement_frame);
        container = findViewById(R.id.gg_container);
        closeButton = findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EngagementActivity.this.closeActivity();
            }
        });

        // The background is applied only when the frame extra exists; otherwise frame stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            frame = (Frame) extras.getSerializable("frames");
            if (frame != null) {
                applyBackground();
            }
        }

        engagementFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overlay taps close the screen only when a frame was read and its style has
                // outside_close set. With no frame, taps on the overlay are ignored.
                if (frame != null && frame.getStyle().isOutsideClose()) {
                    Logger.d("GGBseAc","Finishing activity by close button");
                    EngagementActivity.this.closeActivity();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the system bars are hidden again whenever the screen comes
        // back. The sticky flag lets a swipe show the bars only for a moment.
        engagementFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Needs frame to be non-null. The opacity defaults to 0.51 in Style when the JSON leaves it
     * out, and DisplayHelper turns it into the background colour.
     */
    public void applyBackground() {
        Style style = frame.getStyle();
        float opacity = style.getOpacity();
        engagementFrame.setBackgroundColor(DisplayHelper.getOpacityHexColor(opacity));
    }
}
