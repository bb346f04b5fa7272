/*
 * Lets the user choose the number of players, a play mode and each player's token color for a
 * local game, then packs the players into JSON and asks FragmentNavigator to open the game screen.
 * onViewCreated reads the opponent type from the "data" argument, wires every button and swatch to
 * one shared click listener, and starts in mode 0 with two players. handleClick routes each tap to
 * selectPlayerCount, selectMode, the color panels or startGame. playerCount and the four
 * playerColor fields are the shared state: choosing a count or a color reruns rotateColors so the
 * other seats take the following colors in turn, and updateSelectedColorViews then redraws the
 * swatches. startGame and the tooltip only proceed between onResume and onSaveInstanceState.
 */
package com.jaldarix.ludo.gamescreen;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.dialog.VariationDescDialog;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.TypefaceManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorSelectorFragment extends Fragment {

    private TextView player1NameView, player2NameView, player3NameView, player4NameView;
    /**
     * Parsed from the "opponentType" code in the arguments. It decides the title text, the robot
     * names and avatars, the type given to players 2–4, and whether their names are saved. It
     * stays null if the JSON cannot be parsed.
     */
    private Player.PlayerType opponentType;

    /**
     * Current color of each seat. After startColorAssignment, seats beyond playerCount hold null,
     * so showColorPanel ignores taps on them and colorToDrawable falls back to the blue drawable
     * for them.
     */
    private Player.PlayerColor playerColor1, playerColor2, playerColor3, playerColor4;
    private boolean player1ColorChosen, player2ColorChosen, player3ColorChosen, player4ColorChosen;

    /**
     * Number of seats in play. It starts at 0, which sends the first selectPlayerCount call into
     * its two-player branch, and from then on it stays between 2 and 4.
     */
    private int playerCount;

    /**
     * One listener is shared by every button and swatch. Clicks that arrive while the fragment has
     * no context are dropped, so handleClick never touches views or resources after the fragment
     * is detached.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getContext() != null) {
                handleClick(view);
            }
        }
    };

    /**
     * The fields are named after player counts, while the ids are count1–count3: count1 selects 2
     * players, count2 selects 3 and count3 selects 4.
     */
    private Button count2Button, count3Button, count4Button;
    private Button modeButton1, modeButton2, modeButton3;

    /**
     * Index 0–2 of the chosen mode, sent unchanged as "localGameMode" when the game starts.
     */
    private int selectedMode;

    /**
     * Four swatches for each seat, and the trailing digit is the seat. Each swatch calls
     * assignColor for its seat through handleClick.
     */
    private View redSelector1, greenSelector1, yellowSelector1, blueSelector1;
    private View redSelector2, greenSelector2, yellowSelector2, blueSelector2;
    private View redSelector3, greenSelector3, yellowSelector3, blueSelector3;
    private View redSelector4, greenSelector4, yellowSelector4, blueSelector4;

    /**
     * Shows each seat's current color. Tapping one opens or closes that seat's panel.
     */
    private View selectedColorView1, selectedColorView2, selectedColorView3, selectedColorView4;

    /**
     * Each seat's panel holds its four swatches. showColorPanel hides all panels before opening
     * one, so at most one is open at a time.
     */
    private View colorPanel1, colorPanel2, colorPanel3, colorPanel4;
    /**
     * Names shown in the name views. They are filled on first creation and replaced by the views'
     * non-empty text when the players are built.
     */
    private String player1Name, player2Name, player3Name, player4Name;

    /**
     * Kept so that it can be dismissed before a new tooltip is shown and when the view is
     * destroyed.
     */
    private VariationDescDialog toolTipDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The "data" argument must be JSON with an integer "opponentType". A parse failure is only
        // printed, which leaves opponentType null.
        String cargo = getArguments().getString("data");

        try {
            JSONObject dataJson = new JSONObject(cargo);
            opponentType = Player.typeFromCode(dataJson.getInt("opponentType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        player1NameView = (TextView) view.findViewById(R.id.player1NameView);
        player2NameView = (TextView) view.findViewById(R.id.player2NameView);
        player3NameView = (TextView) view.findViewById(R.id.player3NameView);
        player4NameView = (TextView) view.findViewById(R.id.player4NameView);

        // Count buttons, mode buttons, the play button, the tooltip icon and every swatch below
        // all share clickListener, so every tap ends up in handleClick.
        count2Button = (Button) view.findViewById(R.id.count1);
        count2Button.setOnClickListener(clickListener);
        count3Button = (Button) view.findViewById(R.id.count2);
        count3Button.setOnClickListener(clickListener);
        count4Button = (Button) view.findViewById(R.id.count3);
        count4Button.setOnClickListener(clickListener);

        Button play = (Button) view.findViewById(R.id.play_colorSelector);
        play.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
        play.setOnClickListener(clickListener);

        View toolTipIcon = view.findViewById(R.id.variationToolTipIcon);
        toolTipIcon.setOnClickListener(clickListener);

        modeButton1 = (Button) view.findViewById(R.id.mode1);
        modeButton2 = (Button) view.findViewById(R.id.mode2);
        modeButton3 = (Button) view.findViewById(R.id.mode3);

        modeButton1.setOnClickListener(clickListener);
        modeButton2.setOnClickListener(clickListener);
        modeButton3.setOnClickListener(clickListener);

        selectedColorView1 = view.findViewById(R.id.player1SelectedColorView);
        selectedColorView1.setOnClickListener(clickListener);
        selectedColorView2 = view.findViewById(R.id.player2SelectedColorView);
        selectedColorView2.setOnClickListener(clickListener);
        selectedColorView3 = view.findViewById(R.id.player3SelectedColorView);
        selectedColorView3.setOnClickListener(clickListener);
        selectedColorView4 = view.findViewById(R.id.player4SelectedColorView);
        selectedColorView4.setOnClickListener(clickListener);

        redSelector1 = view.findViewById(R.id.redSelectorView_p1);
        greenSelector1 = view.findViewById(R.id.greenSelectorView_p1);
        yellowSelector1 = view.findViewById(R.id.yellowSelectorView_p1);
        blueSelector1 = view.findViewById(R.id.blueSelectorView_p1);

        redSelector1.setOnClickListener(clickListener);
        greenSelector1.setOnClickListener(clickListener);
        yellowSelector1.setOnClickListener(clickListener);
        blueSelector1.setOnClickListener(clickListener);

        redSelector2 = view.findViewById(R.id.redSelectorView_p2);
        greenSelector2 = view.findViewById(R.id.greenSelectorView_p2);
        yellowSelector2 = view.findViewById(R.id.yellowSelectorView_p2);
        blueSelector2 = view.findViewById(R.id.blueSelectorView_p2);

        redSelector2.setOnClickListener(clickListener);
        greenSelector2.setOnClickListener(clickListener);
        yellowSelector2.setOnClickListener(clickListener);
        blueSelector2.setOnClickListener(clickListener);

        redSelector3 = view.findViewById(R.id.redSelectorView_p3);
        greenSelector3 = view.findViewById(R.id.greenSelectorView_p3);
        yellowSelector3 = view.findViewById(R.id.yellowSelectorView_p3);
        blueSelector3 = view.findViewById(R.id.blueSelectorView_p3);

        redSelector3.setOnClickListener(clickListener);
        greenSelector3.setOnClickListener(clickListener);
        yellowSelector3.setOnClickListener(clickListener);
        blueSelector3.setOnClickListener(clickListener);

        redSelector4 = view.findViewById(R.id.redSelectorView_p4);
        greenSelector4 = view.findViewById(R.id.greenSelectorView_p4);
        yellowSelector4 = view.findViewById(R.id.yellowSelectorView_p4);
        blueSelector4 = view.findViewById(R.id.blueSelectorView_p4);

        redSelector4.setOnClickListener(clickListener);
        greenSelector4.setOnClickListener(clickListener);
        yellowSelector4.setOnClickListener(clickListener);
        blueSelector4.setOnClickListener(clickListener);

        colorPanel1 = view.findViewById(R.id.p1ColorSelector);
        colorPanel2 = view.findViewById(R.id.p2ColorSelector);
        colorPanel3 = view.findViewById(R.id.p3ColorSelector);
        colorPanel4 = view.findViewById(R.id.p4ColorSelector);

        // Panels start hidden, and one only opens when its seat's color view is tapped.
        colorPanel1.setVisibility(View.GONE);
        colorPanel2.setVisibility(View.GONE);
        colorPanel3.setVisibility(View.GONE);
        colorPanel4.setVisibility(View.GONE);

        // Both calls touch the buttons and the swatch views, so they must stay after the
        // findViewById calls. playerCount is still 0 here, so two players are chosen. Seat 1
        // becomes RED and seat 2 gets the color two steps further on (YELLOW when the ordinals
        // follow colorFromIndex). Seats 3 and 4 stay null and are drawn as blue in grayscale.
        selectMode(0);
        selectPlayerCount(playerCount);

        // Reconfigure description
        TextView titleView = (TextView) view.findViewById(R.id.title_ColorSelector);
        // The title depends on the opponent type, so opponentType must be non-null by this point.
        if (opponentType.equals(Player.PlayerType.AI)) {
            titleView.setText(R.string.choseColorTitle_1_new);
        } else {
            titleView.setText(R.string.choseColorTitle_2_new);
        }
        // Reconfigure description ends...

        if (savedInstanceState == null) {
            // Fetch user name
            String userNameFromProfile = null;
            UserProfile up = AppPreferences.getInstance().getUserData();
            if (up != null) {
                userNameFromProfile = up.getN();
            }
            // A missing profile, a missing name and an empty name all end in the default player 1
            // string on the next line.
            if (userNameFromProfile == null || userNameFromProfile.isEmpty()) {
                userNameFromProfile = "";
            }
            player1Name = userNameFromProfile.isEmpty() ? getString(R.string.defaultName_P1) : userNameFromProfile;

            // It is necessary to ensure that whenever we intend to play against the AI, the names
            // are set to 'Robo..', irrespective of what has been previously chosen
            player2Name = opponentType.equals(Player.PlayerType.AI) ? getString(R.string.robo_1) : AppPreferences.getInstance().getP2Name(getContext());
            player3Name = opponentType.equals(Player.PlayerType.AI) ? getString(R.string.robo_2) : AppPreferences.getInstance().getP3Name(getContext());
            player4Name = opponentType.equals(Player.PlayerType.AI) ? getString(R.string.robo_3) : AppPreferences.getInstance().getP4Name(getContext());
        }

        // The regular font is loaded from assets only once and cached in TypefaceManager under its
        // asset name, so later view creations reuse the same Typeface.
        if (TypefaceManager.getInstance().getTypeface(getString(R.string.regularFont)) == null) {
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.regularFont));
            TypefaceManager.getInstance().putTypeface(getString(R.string.regularFont), tf);
        }

        player1NameView.setText(player1Name);
        player2NameView.setText(player2Name);
        player3NameView.setText(player3Name);
        player4NameView.setText(player4Name);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes the banner held by AdManager2 every time the fragment starts.
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
    }

    /**
     * True between onResume and onSaveInstanceState. showToolTip and startGame check it, so no
     * dialog or screen change is started once the state has been saved.
     */
    private boolean resumed;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        // Dismissing the dialog here and clearing the field stops it from staying on screen, or
        // staying referenced, after the fragment's view is gone.
        dismissToolTip();
        toolTipDialog = null;
        super.onDestroyView();
    }

    /**
     * Routes a tap by view id. Count and mode choices first close any open panel, and a seat's
     * color view toggles its own panel. A color swatch stores the color for its seat, which also
     * reassigns the other seats, and then closes that seat's panel.
     */
    private void handleClick(View view) {
        switch (view.getId()) {
            // Choose 2-player/3-player/4-player mode
            case R.id.count1: {
                hideColorPanels();
                selectPlayerCount(2);
            }
            break;
            case R.id.count2: {
                hideColorPanels();
                selectPlayerCount(3);
            }
            break;
            case R.id.count3: {
                hideColorPanels();
                selectPlayerCount(4);
            }
            break;

            // Choose the mode of playing
            case R.id.mode1: {
                hideColorPanels();
                selectMode(0);
            }
            break;
            case R.id.mode2: {
                hideColorPanels();
                selectMode(1);
            }
            break;
            case R.id.mode3: {
                hideColorPanels();
                selectMode(2);
            }
            break;

            // Show the player color panel
            case R.id.player1SelectedColorView: {
                if (colorPanel1 != null && colorPanel1.getVisibility() == View.GONE) {
                    showColorPanel(1, playerColor1);
                } else {
                    if (colorPanel1 != null) {
                        colorPanel1.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case R.id.player2SelectedColorView: {
                if (colorPanel2 != null && colorPanel2.getVisibility() == View.GONE) {
                    showColorPanel(2, playerColor2);
                } else {
                    if (colorPanel2 != null) {
                        colorPanel2.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case R.id.player3SelectedColorView: {
                if (colorPanel3 != null && colorPanel3.getVisibility() == View.GONE) {
                    showColorPanel(3, playerColor3);
                } else {
                    if (colorPanel3 != null) {
                        colorPanel3.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case R.id.player4SelectedColorView: {
                if (colorPanel4 != null && colorPanel4.getVisibility() == View.GONE) {
                    showColorPanel(4, playerColor4);
                } else {
                    if (colorPanel4 != null) {
                        colorPanel4.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Choose token color for Player 1
            case R.id.redSelectorView_p1: {
                assignColor(1, Player.PlayerColor.RED);
                colorPanel1.setVisibility(View.GONE);
            }
            break;
            case R.id.greenSelectorView_p1: {
                assignColor(1, Player.PlayerColor.GREEN);
                colorPanel1.setVisibility(View.GONE);
            }
            break;
            case R.id.yellowSelectorView_p1: {
                assignColor(1, Player.PlayerColor.YELLOW);
                colorPanel1.setVisibility(View.GONE);
            }
            break;
            case R.id.blueSelectorView_p1: {
                assignColor(1, Player.PlayerColor.BLUE);
                colorPanel1.setVisibility(View.GONE);
            }
            break;

            // Choose token color for Player 2
            case R.id.redSelectorView_p2: {
                assignColor(2, Player.PlayerColor.RED);
                colorPanel2.setVisibility(View.GONE);
            }
            break;
            case R.id.greenSelectorView_p2: {
                assignColor(2, Player.PlayerColor.GREEN);
                colorPanel2.setVisibility(View.GONE);
            }
            break;
            case R.id.yellowSelectorView_p2: {
                assignColor(2, Player.PlayerColor.YELLOW);
                colorPanel2.setVisibility(View.GONE);
            }
            break;
            case R.id.blueSelectorView_p2: {
                assignColor(2, Player.PlayerColor.BLUE);
                colorPanel2.setVisibility(View.GONE);
            }
            break;

            // Choose token color for Player 3
            case R.id.redSelectorView_p3: {
                assignColor(3, Player.PlayerColor.RED);
                colorPanel3.setVisibility(View.GONE);
            }
            break;
            case R.id.greenSelectorView_p3: {
                assignColor(3, Player.PlayerColor.GREEN);
                colorPanel3.setVisibility(View.GONE);
            }
            break;
            case R.id.yellowSelectorView_p3: {
                assignColor(3, Player.PlayerColor.YELLOW);
                colorPanel3.setVisibility(View.GONE);
            }
            break;
            case R.id.blueSelectorView_p3: {
                assignColor(3, Player.PlayerColor.BLUE);
                colorPanel3.setVisibility(View.GONE);
            }
            break;

            // Choose token color for Player 4
            case R.id.redSelectorView_p4: {
                assignColor(4, Player.PlayerColor.RED);
                colorPanel4.setVisibility(View.GONE);
            }
            break;
            case R.id.greenSelectorView_p4: {
                assignColor(4, Player.PlayerColor.GREEN);
                colorPanel4.setVisibility(View.GONE);
            }
            break;
            case R.id.yellowSelectorView_p4: {
                assignColor(4, Player.PlayerColor.YELLOW);
                colorPanel4.setVisibility(View.GONE);
            }
            break;
            case R.id.blueSelectorView_p4: {
                assignColor(4, Player.PlayerColor.BLUE);
                colorPanel4.setVisibility(View.GONE);
            }
            break;

            // Play buttons
            case R.id.play_colorSelector: {
                hideColorPanels();
                startGame();
            }
            break;

            case R.id.variationToolTipIcon: {
                hideColorPanels();
                showToolTip();
            }
            break;
        }
    }

    /**
     * Returns without showing anything when the fragment is detached, not added or not resumed.
     * Otherwise it closes any earlier tooltip, so only one is on screen. The close callback
     * dismisses the dialog only while the fragment still has a context.
     */
    private void showToolTip() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        dismissToolTip();
        toolTipDialog = new VariationDescDialog(getContext(), 1);
        toolTipDialog.setListener(new VariationDescDialog.VariationDescListener() {
            @Override
            public void onClose() {
                if (getContext() != null) dismissToolTip();
            }
        });
        toolTipDialog.show();
    }

    private void dismissToolTip() {
        if (toolTipDialog != null && toolTipDialog.isShowing()) {
            toolTipDialog.dismiss();
        }
    }

    /**
     * Opens one seat's panel and rings the seat's current color. It returns early for a seat with
     * no color. It hides all panels first and then picks the panel and swatches for index 1–4; any
     * other index leaves them null and the method returns.
     */
    private void showColorPanel(int playerIndex, Player.PlayerColor selectedColor) {
        if (getContext() == null || selectedColor == null) {
            return;
        }
        hideColorPanels();

        View panel = null, redSelector = null, greenSelector = null, yellowSelector = null, blueSelector = null;
        switch (playerIndex) {
            case 1: {
                panel = colorPanel1;
                redSelector = redSelector1;
                greenSelector = greenSelector1;
                yellowSelector = yellowSelector1;
                blueSelector = blueSelector1;
            }
            break;
            case 2: {
                panel = colorPanel2;
                redSelector = redSelector2;
                greenSelector = greenSelector2;
                yellowSelector = yellowSelector2;
                blueSelector = blueSelector2;
            }
            break;
            case 3: {
                panel = colorPanel3;
                redSelector = redSelector3;
                greenSelector = greenSelector3;
                yellowSelector = yellowSelector3;
                blueSelector = blueSelector3;
            }
            break;
            case 4: {
                panel = colorPanel4;
                redSelector = redSelector4;
                greenSelector = greenSelector4;
                yellowSelector = yellowSelector4;
                blueSelector = blueSelector4;
            }
            break;
        }

        if (panel == null || redSelector == null || greenSelector == null || yellowSelector == null || blueSelector == null) {
            return;
        }

        // The swatches are made visible together with their panel, so all four colors are offered
        // each time the panel opens.
        panel.setVisibility(View.VISIBLE);
        redSelector.setVisibility(View.VISIBLE);
        greenSelector.setVisibility(View.VISIBLE);
        yellowSelector.setVisibility(View.VISIBLE);
        blueSelector.setVisibility(View.VISIBLE);

        // The ring marks the seat's current color, which rotateColors may have changed since the
        // panel was last open.
        highlightColor(selectedColor, redSelector, greenSelector, yellowSelector, blueSelector);
    }

    /**
     * Skipped while the fragment is detached. It expects the panels to have been found in
     * onViewCreated.
     */
    private void hideColorPanels() {
        if (getContext() == null) {
            return;
        }
        colorPanel1.setVisibility(View.GONE);
        colorPanel2.setVisibility(View.GONE);
        colorPanel3.setVisibility(View.GONE);
        colorPanel4.setVisibility(View.GONE);
    }

    /**
     * All four backgrounds are cleared first, so only one swatch ever carries the selected_token
     * ring. RED and any other color without its own case fall to default and ring the red swatch.
     * The color must be non-null because the switch dereferences it; showColorPanel checks this
     * before calling.
     */
    private void highlightColor(Player.PlayerColor color, View redSelector, View greenSelector, View yellowSelector, View blueSelector) {
        redSelector.setBackground(null);
        greenSelector.setBackground(null);
        yellowSelector.setBackground(null);
        blueSelector.setBackground(null);

        switch (color) {
            default: {
                redSelector.setBackgroundResource(R.drawable.selected_token);
            }
            break;
            case GREEN: {
                greenSelector.setBackgroundResource(R.drawable.selected_token);
            }
            break;
            case YELLOW: {
                yellowSelector.setBackgroundResource(R.drawable.selected_token);
            }
            break;
            case BLUE: {
                blueSelector.setBackgroundResource(R.drawable.selected_token);
            }
            break;
        }
    }

    /**
     * Stores the color for the seat, lets rotateColors assign the seats that follow it, and then
     * redraws all swatches. An index outside 1–4 changes no color, but the swatches are still
     * redrawn.
     */
    private void assignColor(int playerIndex, Player.PlayerColor selectedColor) {
        switch (playerIndex) {
            case 1: {
                playerColor1 = selectedColor;
                rotateColors(playerColor1, playerIndex);
            }
            break;
            case 2: {
                playerColor2 = selectedColor;
                rotateColors(playerColor2, playerIndex);
            }
            break;
            case 3: {
                playerColor3 = selectedColor;
                rotateColors(playerColor3, playerIndex);
            }
            break;
            case 4: {
                playerColor4 = selectedColor;
                rotateColors(playerColor4, playerIndex);
            }
            break;
        }
        updateSelectedColorViews();
    }

    /**
     * Seats 1 and 2 always show their color drawable. Seats 3 and 4 get a grayscale copy when they
     * lie outside playerCount, so with 3 players seat 4 is gray and seat 3 is in color. The method
     * is skipped while detached because ContextCompat needs a context.
     */
    private void updateSelectedColorViews() {
        if (getContext() == null) {
            return;
        }

        selectedColorView1.setBackgroundResource(colorToDrawable(playerColor1));
        selectedColorView2.setBackgroundResource(colorToDrawable(playerColor2));

        Drawable drawable3 = ContextCompat.getDrawable(getContext(), colorToDrawable(playerColor3));
        Drawable drawable4 = ContextCompat.getDrawable(getContext(), colorToDrawable(playerColor4));

        // The checks are separate, so with 2 players both seat 3 and seat 4 are grayed.
        if (playerCount < 4) {
            drawable4 = MediaUtils.toGrayscale(drawable4);
        }
        if (playerCount < 3) {
            drawable3 = MediaUtils.toGrayscale(drawable3);
        }
        selectedColorView3.setBackground(drawable3);
        selectedColorView4.setBackground(drawable4);

    }

    /**
     * Starts from the blue drawable, so both null and BLUE return blue, because the BLUE case
     * assigns nothing. GREEN and YELLOW get their own drawables, and every other color falls to
     * default and returns red.
     */
    private int colorToDrawable(Player.PlayerColor color) {
        int drawable = R.drawable.blue_token_selector;

        if (color != null) {
            switch (color) {
                default: {
                    drawable = R.drawable.red_token_selector;
                }
                break;
                case GREEN: {
                    drawable = R.drawable.green_token_selector;
                }
                break;
                case YELLOW: {
                    drawable = R.drawable.yellow_token_selector;
                }
                break;
                case BLUE: {
                }
            }
        }
        return drawable;
    }

    /**
     * Stores the mode and highlights its button: the chosen button is selected at full alpha and
     * the others are unselected at 0.7. An index outside 0–2 is stored but changes no button.
     */
    private void selectMode(int modeIndex) {
        selectedMode = modeIndex;

        switch (modeIndex) {
            case 0: {
                modeButton1.setSelected(true);
                modeButton2.setSelected(false);
                modeButton3.setSelected(false);

                modeButton1.setAlpha(1);
                modeButton2.setAlpha(0.7f);
                modeButton3.setAlpha(0.7f);
            }
            break;

            case 1: {
                modeButton1.setSelected(false);
                modeButton2.setSelected(true);
                modeButton3.setSelected(false);

                modeButton1.setAlpha(0.7f);
                modeButton2.setAlpha(1);
                modeButton3.setAlpha(0.7f);
            }
            break;

            case 2: {
                modeButton1.setSelected(false);
                modeButton2.setSelected(false);
                modeButton3.setSelected(true);

                modeButton1.setAlpha(0.7f);
                modeButton2.setAlpha(0.7f);
                modeButton3.setAlpha(1);
            }
            break;
        }
    }

    /**
     * The parameter shadows the field, hence this.playerCount. The method only acts when the count
     * changes, so tapping the count that is already active keeps the current colors. Any value
     * other than 3 or 4, including the field's initial 0, means two players.
     */
    private void selectPlayerCount(int playerCount) {
        switch (playerCount) {
            // Any count other than 3 or 4 means a two-player game
            default: {
                if (this.playerCount != 2) {
                    selectTwoPlayerButton();
                }
            }
            break;

            case 3: {
                if (this.playerCount != 3) {
                    selectThreePlayerButton();
                }
            }
            break;

            case 4: {
                if (this.playerCount != 4) {
                    selectFourPlayerButton();
                }
            }
            break;
        }
    }

    /**
     * Marks the four-player button and restarts color assignment for four seats, which replaces
     * every seat's color.
     */
    private void selectFourPlayerButton() {
        count2Button.setSelected(false);
        count3Button.setSelected(false);
        count4Button.setSelected(true);

        count2Button.setAlpha(0.7f);
        count3Button.setAlpha(0.7f);
        count4Button.setAlpha(1.0f);

        startColorAssignment(4);
    }

    /**
     * Marks the three-player button and restarts color assignment for three seats, which clears
     * seat 4.
     */
    private void selectThreePlayerButton() {
        count2Button.setSelected(false);
        count3Button.setSelected(true);
        count4Button.setSelected(false);

        count2Button.setAlpha(0.7f);
        count3Button.setAlpha(1.0f);
        count4Button.setAlpha(0.7f);

        startColorAssignment(3);
    }

    /**
     * Marks the two-player button and restarts color assignment for two seats, which clears seats
     * 3 and 4.
     */
    private void selectTwoPlayerButton() {
        count2Button.setSelected(true);
        count3Button.setSelected(false);
        count4Button.setSelected(false);

        count2Button.setAlpha(1.0f);
        count3Button.setAlpha(0.7f);
        count4Button.setAlpha(0.7f);

        startColorAssignment(2);
    }

    /**
     * Resets the colors for a new count. All four are cleared so that seats beyond the new count
     * stay null, then seat 1 gets RED and assignColor fills the rest. With ordinals in
     * colorFromIndex order the results are: 2 players RED/YELLOW; 3 players RED/GREEN/YELLOW; 4
     * players RED/GREEN/YELLOW/BLUE.
     */
    private void startColorAssignment(int playerCount) {
        player1ColorChosen = true;
        player2ColorChosen = true;
        player3ColorChosen = true;
        player4ColorChosen = true;

        playerColor1 = null;
        playerColor2 = null;
        playerColor3 = null;
        playerColor4 = null;

        // Must be set before assignColor, because both rotateColors and updateSelectedColorViews
        // read playerCount.
        this.playerCount = playerCount;

        playerColor1 = Player.PlayerColor.RED;

        assignColor(1, playerColor1);
    }

    /**
     * Gives the other active seats colors from the seed seat's color. It steps through
     * colorFromIndex indexes (0 RED, 1 GREEN, 2 YELLOW, 3 BLUE), starting at
     * startingColor.ordinal(), in seat order after the seed and wrapping from the last active seat
     * back to seat 1. A null color or a count outside 2–4 changes nothing, and with 3 players a
     * seed of 4 matches no branch.
     */
    private void rotateColors(Player.PlayerColor startingColor, int seedPlayerIndex) {
        if (startingColor != null) {
            // With two players the other seat gets the color two steps ahead: RED (0) gives YELLOW
            // (2), and BLUE (3) gives GREEN (1).
            if (playerCount == 2) {
                if (seedPlayerIndex == 1) {
                    playerColor2 = colorFromIndex(nextColorIndex(nextColorIndex(startingColor.ordinal())));
                    player2ColorChosen = true;
                } else {
                    playerColor1 = colorFromIndex(nextColorIndex(nextColorIndex(startingColor.ordinal())));
                    player1ColorChosen = true;
                }
            } else if (playerCount == 3) {
                if (seedPlayerIndex == 1) {
                    playerColor2 = colorFromIndex(nextColorIndex(startingColor.ordinal()));
                    player2ColorChosen = true;
                    playerColor3 = colorFromIndex(nextColorIndex(playerColor2.ordinal()));
                    player3ColorChosen = true;
                } else if (seedPlayerIndex == 2) {
                    playerColor3 = colorFromIndex(nextColorIndex(startingColor.ordinal()));
                    player3ColorChosen = true;
                    playerColor1 = colorFromIndex(nextColorIndex(playerColor3.ordinal()));
                    player1ColorChosen = true;
                } else if (seedPlayerIndex == 3) {
                    playerColor1 = colorFromIndex(nextColorIndex(startingColor.ordinal()));
                    player1ColorChosen = true;
                    playerColor2 = colorFromIndex(nextColorIndex(playerColor1.ordinal()));
                    player2ColorChosen = true;
                }
            } else if (playerCount == 4) {
                if (seedPlayerIndex == 1) {
                    playerColor2 = colorFromIndex(nextColorIndex(startingColor.ordinal()));
                    player2ColorChosen = true;
                    playerColor3 = colorFromIndex(nextColorIndex(playerColor2.ordinal()));
                    player3ColorChosen = true;
                    playerColor4 = colorFromIndex(nextColorIndex(playerColor3.ordinal()));
                    player4ColorChosen = true;
                } else if (seedPlayerIndex == 2) {
                    playerColor3 = colorFromIndex(nextColorIndex(startingColor.ordinal()));
                    player3ColorChosen = true;
                    playerColor4 = colorFromIndex(nextColorIndex(playerColor3.ordinal()));
                    player4ColorChosen = true;
                    playerColor1 = colorFromIndex(nextColorIndex(playerColor4.ordinal()));
                    player1ColorChosen = true;
                } else if (seedPlayerIndex == 3) {
                    playerColor4 = colorFromIndex(nextColorIndex(startingColor.ordinal()));
                    player4ColorChosen = true;
                    playerColor1 = colorFromIndex(nextColorIndex(playerColor4.ordinal()));
                    player1ColorChosen = true;
                    playerColor2 = colorFromIndex(nextColorIndex(playerColor1.ordinal()));
                    player2ColorChosen = true;
                } else {
                    playerColor1 = colorFromIndex(nextColorIndex(startingColor.ordinal()));
                    player1ColorChosen = true;
                    playerColor2 = colorFromIndex(nextColorIndex(playerColor1.ordinal()));
                    player2ColorChosen = true;
                    playerColor3 = colorFromIndex(nextColorIndex(playerColor2.ordinal()));
                    player3ColorChosen = true;
                }
            }
        }
    }

    // We have four colors in the Ludo game
    private int nextColorIndex(int colorIndex) {
        // Only 3 wraps, back to 0. So 1 becomes 2, 3 becomes 0, and values below 0 are simply
        // incremented.
        colorIndex++;
        if (colorIndex > 3) {
            colorIndex = 0;
        }
        return colorIndex;
    }

    /**
     * Turns an index back into a color. Any index outside 0–3 yields RED.
     */
    private Player.PlayerColor colorFromIndex(int colorIndex) {
        Player.PlayerColor colorObj;
        switch (colorIndex) {
            case 0: {
                colorObj = Player.PlayerColor.RED;
            }
            break;
            case 1: {
                colorObj = Player.PlayerColor.GREEN;
            }
            break;
            case 2: {
                colorObj = Player.PlayerColor.YELLOW;
            }
            break;
            case 3: {
                colorObj = Player.PlayerColor.BLUE;
            }
            break;
            default:
                colorObj = Player.PlayerColor.RED;
                break;
        }
        return colorObj;
    }

    /**
     * Builds the player array for playerCount and hands it to the game screen as JSON. Nothing
     * happens when the fragment is not added or not resumed, when the count is not 2–4, or when
     * the builder returns an empty array because a color is missing.
     */
    private void startGame() {

        if (!isAdded() || !resumed) return;

        Player[] players = null;
        switch (playerCount) {
            // Two-player game
            case 2: {
                players = buildTwoPlayers();
            }
            break;

            case 3: {
                players = buildThreePlayers();
            }
            break;

            case 4: {
                players = buildFourPlayers();
            }
            break;
        }

        if (players != null && players.length > 0) {
            JSONObject dataJson = new JSONObject();
            try {
                // The players are stored as a string that holds Gson's JSON for the array, not as
                // a nested JSON object.
                dataJson.put("players", new Gson().toJson(players));
                dataJson.put("isTutorial", false);
                dataJson.put("localGameMode", selectedMode);

                // Logging and navigation share the try block, so a JSONException from any put
                // above skips both.
                logSelectContent(players.length);

                FragmentNavigator.getInstance().showScreen(getActivity(), 3, true, "game", dataJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a "select_content" event with content_type "0" for an AI opponent and "1" otherwise,
     * and item_id set to the player count as a float. The host activity is cast to MainActivity,
     * so the fragment must be hosted by one.
     */
    private void logSelectContent(int playerCount) {
        Bundle params = new Bundle();
        params.putString("content_type", contentType());
        params.putFloat("item_id", (float) playerCount);

        ((MainActivity) getActivity()).logEvent("select_content", params);
    }

    private String contentType() {
        return this.opponentType.equals(Player.PlayerType.AI) ? String.valueOf(0) : String.valueOf(1);
    }

    /**
     * Takes each name from its name view when the text is non-empty, otherwise keeps the field.
     * Player 1 is always NORMAL and player 2 uses opponentType, and both get the token count from
     * preferences. Only a NORMAL opponent's name is saved, so robot names are not stored. The
     * result is empty if a color or opponentType is missing.
     */
    private Player[] buildTwoPlayers() {
        List<Player> playerList = new ArrayList<>();

        final String name1 = player1NameView.getText().toString();
        final String name2 = player2NameView.getText().toString();

        if (isValidName(name1)) {
            player1Name = name1;
        }
        if (isValidName(name2)) {
            player2Name = name2;
        }

        if (playerColor1 != null && playerColor2 != null && opponentType != null) {
            Player p1 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), Player.PlayerType.NORMAL, playerColor1, player1Name, getPlayer1Avatar());
            Player p2 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), opponentType, playerColor2, player2Name, getPlayer2Avatar());
            if (opponentType.equals(Player.PlayerType.NORMAL)) {
                AppPreferences.getInstance().setP2Name(getContext(), player2Name);
            }

            playerList.add(p1);
            playerList.add(p2);
        }
        return playerList.toArray(new Player[playerList.size()]);
    }

    /**
     * Same steps as the two-player builder with a third seat. All three colors must be set, and
     * the names of seats 2 and 3 are saved only for NORMAL opponents.
     */
    private Player[] buildThreePlayers() {
        List<Player> playerList = new ArrayList<>();

        final String name1 = player1NameView.getText().toString();
        final String name2 = player2NameView.getText().toString();
        final String name3 = player3NameView.getText().toString();

        if (isValidName(name1)) {
            player1Name = name1;
        }
        if (isValidName(name2)) {
            player2Name = name2;
        }
        if (isValidName(name3)) {
            player3Name = name3;
        }

        if (playerColor1 != null && playerColor2 != null && playerColor3 != null && opponentType != null) {
            Player p1 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), Player.PlayerType.NORMAL, playerColor1, player1Name, getPlayer1Avatar());
            Player p2 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), opponentType, playerColor2, player2Name, getPlayer2Avatar());
            Player p3 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), opponentType, playerColor3, player3Name, getPlayer3Avatar());
            if (opponentType.equals(Player.PlayerType.NORMAL)) {
                AppPreferences.getInstance().setP2Name(getContext(), player2Name);
                AppPreferences.getInstance().setP3Name(getContext(), player3Name);
            }
            playerList.add(p1);
            playerList.add(p2);
            playerList.add(p3);
        }

        return playerList.toArray(new Player[playerList.size()]);
    }

    /**
     * Same steps with four seats. Every color must be set, and the names of seats 2–4 are saved
     * only for NORMAL opponents.
     */
    private Player[] buildFourPlayers() {
        List<Player> playerList = new ArrayList<>();

        final String name1 = player1NameView.getText().toString();
        final String name2 = player2NameView.getText().toString();
        final String name3 = player3NameView.getText().toString();
        final String name4 = player4NameView.getText().toString();

        if (isValidName(name1)) {
            player1Name = name1;
        }
        if (isValidName(name2)) {
            player2Name = name2;
        }
        if (isValidName(name3)) {
            player3Name = name3;
        }
        if (isValidName(name4)) {
            player4Name = name4;
        }

        if (playerColor1 != null && playerColor2 != null && playerColor3 != null && playerColor4 != null && opponentType != null) {
            Player p1 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), Player.PlayerType.NORMAL, playerColor1, player1Name, getPlayer1Avatar());
            Player p2 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), opponentType, playerColor2, player2Name, getPlayer2Avatar());
            Player p3 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), opponentType, playerColor3, player3Name, getPlayer3Avatar());
            Player p4 = Player.createPlayer(AppPreferences.getInstance().getTokenCount(getContext()), opponentType, playerColor4, player4Name, getPlayer4Avatar());
            if (opponentType.equals(Player.PlayerType.NORMAL)) {
                AppPreferences.getInstance().setP2Name(getContext(), player2Name);
                AppPreferences.getInstance().setP3Name(getContext(), player3Name);
                AppPreferences.getInstance().setP4Name(getContext(), player4Name);
            }
            playerList.add(p1);
            playerList.add(p2);
            playerList.add(p3);
            playerList.add(p4);
        }
        return playerList.toArray(new Player[playerList.size()]);
    }

    /**
     * Uses the profile's avatar when it is present and non-empty. Otherwise, including when there
     * is no profile at all, it returns "1".
     */
    private String getPlayer1Avatar() {
        String avatar = null;
        UserProfile up = AppPreferences.getInstance().getUserData();
        if (up != null) {
            avatar = up.getA();
        }
        if (avatar == null || avatar.isEmpty()) {
            avatar = "";
        }
        avatar = avatar.isEmpty() ? "1" : avatar;
        return avatar;
    }

    /**
     * An AI opponent gets the robot avatar string; otherwise the seat number is used as the
     * avatar. The same rule applies to seats 3 and 4 below.
     */
    private String getPlayer2Avatar() {
        return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar1" : "2";
    }

    private String getPlayer3Avatar() {
        return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar2" : "3";
    }

    private String getPlayer4Avatar() {
        return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar3" : "4";
    }

    /**
     * Only null and empty text are rejected, so whitespace-only text counts as a valid name and
     * replaces the stored one.
     */
    private boolean isValidName(String name) {
        return name != null && !name.isEmpty();
    }
}
