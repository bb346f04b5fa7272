/*
 * Marks one of four color selector views as the chosen player color. onCreate inflates the layout
 * and attaches the same click listener to the red, green, yellow and blue views. It then calls
 * highlightSelected, which clears every background and draws the selected_token background on the
 * view matching selectedColor.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.game.Player;

public class ColorSelectorDialog extends Dialog {
    /**
     * Null until a color is set; highlightSelected treats null as red.
     */
    private Player.PlayerColor selectedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_selector);

        final View redSelector = findViewById(R.id.redSelectorView);
        final View greenSelector = findViewById(R.id.greenSelectorView);
        final View yellowSelector = findViewById(R.id.yellowSelectorView);
        final View blueSelector = findViewById(R.id.blueSelectorView);

        redSelector.setOnClickListener(clickListener);
        greenSelector.setOnClickListener(clickListener);
        yellowSelector.setOnClickListener(clickListener);
        blueSelector.setOnClickListener(clickListener);

        highlightSelected(redSelector, greenSelector, yellowSelector, blueSelector);
    }

    private View.OnClickListener clickListener;

    /**
     * All four backgrounds are cleared first, so that exactly one view ends up highlighted even if
     * this runs again after a change.
     */
    private void highlightSelected(View red, View green, View yellow, View blue) {
        //clear highlighted
        red.setBackground(null);
        green.setBackground(null);
        yellow.setBackground(null);
        blue.setBackground(null);
        //highlight selected player
        if (selectedColor == null) {
            red.setBackgroundResource(R.drawable.selected_token);
            return;
        }
        switch (selectedColor) {
            case GREEN:
                green.setBackgroundResource(R.drawable.selected_token);
                break;
            case YELLOW:
                yellow.setBackgroundResource(R.drawable.selected_token);
                break;
            case BLUE:
                blue.setBackgroundResource(R.drawable.selected_token);
                break;
            // RED and any other value fall through to the red view.
            default:
                red.setBackgroundResource(R.drawable.selected_token);
                break;
        }
    }

    protected ColorSelectorDialog() {
        super(null);
    }
}
