/*
 * Sets up a local match: the user picks two to four players, one of three game modes, a name for
 * each seat and a color per player, then the game screen opens. Clicks and touches all go through
 * handleClick, which routes to selectPlayerCount, setGameMode, setPlayerColor, startGame or the
 * per-player color panels. Choosing one player's color runs assignPlayerColors, which recomputes
 * the other active players' colors from a fixed four-color cycle; updateColorViews then redraws
 * the tokens and greys out seats not in play. startGame builds Player objects from the held names
 * and colors, serializes them into JSON and hands it to FragmentNavigator. Against AI opponents, a
 * win counter is shown from a cached copy in preferences and refreshed from the Firebase database;
 * the resumed flag gates navigation and the tooltip dialog.
 */
package com.jaldarix.ludo.screen;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.data.PlayerStats;
import com.jaldarix.ludo.dialog.VariationDescDialog;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.TypefaceCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorSelectorFragment extends Fragment
{
    private EditText player1NameInput, player2NameInput, player3NameInput, player4NameInput;
    private Button twoPlayerButton, threePlayerButton, fourPlayerButton, gameModeButton1, gameModeButton2, gameModeButton3;
    private VariationDescDialog toolTipDialog;
    /**
     * Number of seats in play, 2 to 4 once a count is chosen. It is 0 on a fresh instance, so the
     * first selectPlayerCount call always takes the two-player path.
     */
    private int playerCount;
    /**
     * Selected variation, 0 to 2, matching the mode1..mode3 buttons. It is sent to the game screen
     * as localGameMode and logged as the analytics group id.
     */
    private int gameMode;
    /**
     * Type given to every seat except player 1, which is always NORMAL. It is read from the "data"
     * argument and also decides titles, default names, avatars and whether names are saved.
     */
    private Player.PlayerType opponentType;
    
    /**
     * Per-seat colors. A seat that is not in play keeps null, and showPlayerColorOptions relies on
     * that null to refuse to open that seat's panel.
     */
    private Player.Color player1Color; 
    private Player.Color player2Color;
    private Player.Color player3Color;
    private Player.Color player4Color;
    
    private View player1ColorView, player2ColorView, player3ColorView, player4ColorView;
    private View  player3NameDivider, player4NameDivider;

    private View colorPanelP1, colorPanelP2, colorPanelP3, colorPanelP4;
    private View redP1Selector, greenP1Selector, yellowP1Selector, blueP1Selector;
    private View redP2Selector, greenP2Selector, yellowP2Selector, blueP2Selector;
    private View redP3Selector, greenP3Selector, yellowP3Selector, blueP3Selector;
    private View redP4Selector, greenP4Selector, yellowP4Selector, blueP4Selector;

    /**
     * True between onResume and the next onSaveInstanceState. startGame, showToolTip and
     * navigateToHome do nothing while it is false.
     */
    private boolean resumed;
    private boolean player1ColorSet,player2ColorSet, player3ColorSet, player4ColorSet;

    /**
     * Names used when building players. A typed name replaces these only when the field is
     * non-empty, so clearing a field falls back to the last held name.
     */
    private String player1Name, player2Name, player3Name, player4Name;
    private TextView winCountText;

    public ColorSelectorFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_selector,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments bundle must carry a "data" JSON string with an integer "opponentType". If
        // parsing fails, the exception is only printed and opponentType keeps its previous value.
        String data = getArguments().getString("data");
        try
        {
            JSONObject json = new JSONObject(data);
            opponentType = Player.typeOf(json.getInt("opponentType"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        player1NameInput = (EditText) view.findViewById(R.id.player1NameView);
        player2NameInput = (EditText) view.findViewById(R.id.player2NameView);
        player3NameInput = (EditText) view.findViewById(R.id.player3NameView);
        player4NameInput = (EditText) view.findViewById(R.id.player4NameView);
        player3NameDivider = view.findViewById(R.id.p3NameDivider);
        player4NameDivider = view.findViewById(R.id.p4NameDivider);
        winCountText = (TextView) view.findViewById(R.id.winCount_colorSelector);

        // Name fields get a touch listener rather than a click listener. It can consume touches on
        // seats that are not in play and still route ACTION_UP to handleClick.
        player1NameInput.setOnTouchListener(touchListener);
        player2NameInput.setOnTouchListener(touchListener);
        player3NameInput.setOnTouchListener(touchListener);
        player4NameInput.setOnTouchListener(touchListener);

        TypefaceCache.getInstance().applyTypeface(player1NameInput, getString(R.string.mediumFont));
        TypefaceCache.getInstance().applyTypeface(player2NameInput, getString(R.string.mediumFont));
        TypefaceCache.getInstance().applyTypeface(player3NameInput, getString(R.string.mediumFont));
        TypefaceCache.getInstance().applyTypeface(player4NameInput, getString(R.string.mediumFont));

        twoPlayerButton = (Button) view.findViewById(R.id.count1);
        twoPlayerButton.setOnClickListener(clickListener);

        threePlayerButton = (Button) view.findViewById(R.id.count2);
        threePlayerButton.setOnClickListener(clickListener);

        fourPlayerButton = (Button) view.findViewById(R.id.count3);
        fourPlayerButton.setOnClickListener(clickListener);

        Button playButton = (Button) view.findViewById(R.id.play_colorSelector);
        // The play button runs its emphasis animation from the moment the view is created.
        playButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
        playButton.setOnClickListener(clickListener);

        View tooltipButton = view.findViewById(R.id.variationToolTipIcon);
        tooltipButton.setOnClickListener(clickListener);

        gameModeButton1 = (Button) view.findViewById(R.id.mode1);
        gameModeButton2 = (Button) view.findViewById(R.id.mode2);
        gameModeButton3 = (Button) view.findViewById(R.id.mode3);

        gameModeButton1.setOnClickListener(clickListener);
        gameModeButton2.setOnClickListener(clickListener);
        gameModeButton3.setOnClickListener(clickListener);

        player1ColorView = view.findViewById(R.id.player1SelectedColorView);
        View player1InfoParent = view.findViewById(R.id.player1InfoParent);
        player1InfoParent.setOnClickListener(clickListener);

        player2ColorView = view.findViewById(R.id.player2SelectedColorView);
        View player2InfoParent = view.findViewById(R.id.player2InfoParent);
        player2InfoParent.setOnClickListener(clickListener);

        player3ColorView = view.findViewById(R.id.player3SelectedColorView);
        View player3InfoParent = view.findViewById(R.id.player3InfoParent);
        player3InfoParent.setOnClickListener(clickListener);

        player4ColorView = view.findViewById(R.id.player4SelectedColorView);
        View player4InfoParent = view.findViewById(R.id.player4InfoParent);
        player4InfoParent.setOnClickListener(clickListener);

        redP1Selector = view.findViewById(R.id.redSelectorView_p1);
        greenP1Selector = view.findViewById(R.id.greenSelectorView_p1);
        yellowP1Selector = view.findViewById(R.id.yellowSelectorView_p1);
        blueP1Selector = view.findViewById(R.id.blueSelectorView_p1);

        redP1Selector.setOnClickListener(clickListener);
        greenP1Selector.setOnClickListener(clickListener);
        yellowP1Selector.setOnClickListener(clickListener);
        blueP1Selector.setOnClickListener(clickListener);

        redP2Selector = view.findViewById(R.id.redSelectorView_p2);
        greenP2Selector = view.findViewById(R.id.greenSelectorView_p2);
        yellowP2Selector = view.findViewById(R.id.yellowSelectorView_p2);
        blueP2Selector = view.findViewById(R.id.blueSelectorView_p2);

        redP2Selector.setOnClickListener(clickListener);
        greenP2Selector.setOnClickListener(clickListener);
        yellowP2Selector.setOnClickListener(clickListener);
        blueP2Selector.setOnClickListener(clickListener);

        redP3Selector = view.findViewById(R.id.redSelectorView_p3);
        greenP3Selector = view.findViewById(R.id.greenSelectorView_p3);
        yellowP3Selector = view.findViewById(R.id.yellowSelectorView_p3);
        blueP3Selector = view.findViewById(R.id.blueSelectorView_p3);

        redP3Selector.setOnClickListener(clickListener);
        greenP3Selector.setOnClickListener(clickListener);
        yellowP3Selector.setOnClickListener(clickListener);
        blueP3Selector.setOnClickListener(clickListener);

        redP4Selector = view.findViewById(R.id.redSelectorView_p4);
        greenP4Selector = view.findViewById(R.id.greenSelectorView_p4);
        yellowP4Selector = view.findViewById(R.id.yellowSelectorView_p4);
        blueP4Selector = view.findViewById(R.id.blueSelectorView_p4);

        redP4Selector.setOnClickListener(clickListener);
        greenP4Selector.setOnClickListener(clickListener);
        yellowP4Selector.setOnClickListener(clickListener);
        blueP4Selector.setOnClickListener(clickListener);

        colorPanelP1 = view.findViewById(R.id.p1ColorSelector);
        colorPanelP2 = view.findViewById(R.id.p2ColorSelector);
        colorPanelP3 = view.findViewById(R.id.p3ColorSelector);
        colorPanelP4 = view.findViewById(R.id.p4ColorSelector);

        // All four color panels start hidden. A panel opens only through a tap on its player's
        // info row.
        colorPanelP1.setVisibility(View.GONE);
        colorPanelP2.setVisibility(View.GONE);
        colorPanelP3.setVisibility(View.GONE);
        colorPanelP4.setVisibility(View.GONE);

        // The mode resets to the first variation each time the view is created. Unlike the player
        // count, it is not carried over.
        setGameMode(0);
        // On a fresh instance playerCount is 0, so this takes the default branch and calls
        // selectTwoPlayers. That gives player 1 RED and player 2 YELLOW. On a recreated view the
        // count is unchanged, so nothing is reset here.
        selectPlayerCount(playerCount);
        // A view recreated from the back stack keeps the count and colors, so the count buttons and
        // color views are redrawn here for the new views.
        twoPlayerButton.setSelected(playerCount == 2);
        threePlayerButton.setSelected(playerCount == 3);
        fourPlayerButton.setSelected(playerCount == 4);
        twoPlayerButton.setAlpha(playerCount == 2 ? 1.0F : 0.7F);
        threePlayerButton.setAlpha(playerCount == 3 ? 1.0F : 0.7F);
        fourPlayerButton.setAlpha(playerCount == 4 ? 1.0F : 0.7F);
        updateColorViews();

        TextView title = (TextView) view.findViewById(R.id.title_ColorSelector);
        // AI games and games against other humans get different titles. The same opponentType
        // check chooses robot names and avatars further down.
        if(opponentType.equals(Player.PlayerType.AI))
        {
            title.setText(R.string.choseColorTitle_1_new);
        }
        else
        {
            title.setText(R.string.choseColorTitle_2_new);
        }

        // Names are loaded only on first creation. When state is being restored, the names already
        // held in the fields are kept.
        if(savedInstanceState == null)
        {
            // fetch data from preference and refresh views;
            PlayerProfile myData = AppPreferences.getInstance().getUserData();
            String name = myData != null ? myData.getN() : null;
            if (name == null || name.isEmpty()) name = "";
            // Player 1 takes the profile name, or the default string resource when the profile is
            // missing or its name is empty.
            player1Name = name.isEmpty() ? getString(R.string.defaultName_P1) : name;
            // Against AI, seats 2 to 4 get fixed robot names. Otherwise the names last saved in
            // preferences are used, and those are written back when a human match starts.
            player2Name = opponentType.equals(Player.PlayerType.AI) ? getString(R.string.robo_1) : AppPreferences.getInstance().getP2Name(getContext());
            player3Name = opponentType.equals(Player.PlayerType.AI) ? getString(R.string.robo_2) : AppPreferences.getInstance().getP3Name(getContext());
            player4Name = opponentType.equals(Player.PlayerType.AI) ? getString(R.string.robo_3) : AppPreferences.getInstance().getP4Name(getContext());

        }

        // The regular font is loaded from assets only on a cache miss and then stored, so later
        // lookups of that font name hit the cache.
        Typeface font = TypefaceCache.getInstance().getCachedTypeface(getString(R.string.regularFont));
        if(font == null)
        {
            font = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.regularFont));
            TypefaceCache.getInstance().cacheTypeface(getString(R.string.regularFont), font);
        }

        player1NameInput.setText("");
        player2NameInput.setText("");
        player3NameInput.setText("");
        player4NameInput.setText("");

        player1NameInput.setText(player1Name);
        player2NameInput.setText(player2Name);
        player3NameInput.setText(player3Name);
        player4NameInput.setText(player4Name);

        // The activity is told the screen was shown unless the greedy-ads preference equals "2".
        // Any failure, including a failed cast to MainActivity, is swallowed.
        if(!AppPreferences.getInstance().getGreedyAds().equals("2"))
        {
            try
            {
                if(getActivity() != null) ((MainActivity)getActivity()).onScreenShown();
            }
            catch (Exception ignored) { }
        }

        // refreshAiStats(true) shows the cached AI result and also starts a database fetch to
        // update it. Human matches hide the counter.
        if(opponentType.equals(Player.PlayerType.AI)) refreshAiStats(true);
        else hideWinCount();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Each time the fragment starts, open keyboards are closed, immersive mode is reapplied
        // and the activity's banner ad is shown.
        if(getActivity() != null)
        {
            hideKeyboards();
            ((MainActivity)getActivity()).showBannerAd();
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Closes keyboards when the fragment stops, so a soft keyboard opened on a name field does
        // not stay up after the screen is left.
        hideKeyboards();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Clearing the flag here rather than in onPause blocks navigation and dialogs once state
        // has been saved, until onResume sets it again.
        resumed = false;

    }

    @Override
    public void onDestroyView()
    {
        // The tooltip is closed and its reference dropped, so the dialog does not outlive the
        // views it was shown over.
        dismissToolTip();
        toolTipDialog = null;
        super.onDestroyView();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view)
        {
            // Clicks that arrive after the fragment lost its context are ignored.
            if(getContext() == null) return;
            handleClick(view);
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger lift is forwarded, so one tap gives one handleClick call, not one
            // per touch event.
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                handleClick(v);
            }

            // consume touches on name fields of players that are not in the game
            switch (v.getId())
            {
                case R.id.player3NameView:
                    // Returning true consumes the touch, so a disabled seat's field cannot take
                    // focus or open a keyboard. For example, with playerCount 2 the seat 3 field
                    // returns true and seat 2 falls through to false.
                    return playerCount < 3;
                case R.id.player4NameView:
                    return playerCount < 4;
            }

            return false;
        }
    };

    /**
     * Central dispatcher for every clickable view. Most actions first close all color panels, so
     * at most one panel is open at a time.
     */
    private void handleClick(View view)
    {
        switch (view.getId())
        {
            case R.id.count1:
                hidePlayerColorPanels();
                selectPlayerCount(2);
                break;
            case R.id.count2:
                hidePlayerColorPanels();
                selectPlayerCount(3);
                break;
            case R.id.count3:
                hidePlayerColorPanels();
                selectPlayerCount(4);
                break;
            case R.id.mode1:
                hidePlayerColorPanels();
                setGameMode(0);
                break;
            case R.id.mode2:
                hidePlayerColorPanels();
                setGameMode(1);
                break;
            case R.id.mode3:
                hidePlayerColorPanels();
                setGameMode(2);
                break;
            case R.id.play_colorSelector:
                hidePlayerColorPanels();
                startGame();
                break;
            case R.id.variationToolTipIcon:
                hidePlayerColorPanels();
                showToolTip();
                break;
            case R.id.player1NameView:
                hidePlayerColorPanels();
                break;
            case R.id.player1InfoParent:
                // A tap on a player's info row toggles that player's color panel: closed opens it
                // with the current color highlighted, open closes it.
                if(colorPanelP1 != null && colorPanelP1.getVisibility() == View.GONE)
                    showPlayerColorOptions(1, player1Color);
                else
                {
                    if(colorPanelP1 != null)
                        colorPanelP1.setVisibility(View.GONE);
                }
                break;
            case R.id.redSelectorView_p1:
                // Picking a color sets it for this seat, recolors the other seats through
                // assignPlayerColors, and then closes the panel.
                setPlayerColor(1, Player.Color.RED);
                colorPanelP1.setVisibility(View.GONE);
                break;
            case R.id.greenSelectorView_p1:
                setPlayerColor(1, Player.Color.GREEN);
                colorPanelP1.setVisibility(View.GONE);
                break;
            case R.id.blueSelectorView_p1:
                setPlayerColor(1, Player.Color.BLUE);
                colorPanelP1.setVisibility(View.GONE);
                break;
            case R.id.yellowSelectorView_p1:
                setPlayerColor(1, Player.Color.YELLOW);
                colorPanelP1.setVisibility(View.GONE);
                break;
            case R.id.player2NameView:
                hidePlayerColorPanels();
                break;
            case R.id.player2InfoParent:
                if(colorPanelP2 != null && colorPanelP2.getVisibility() == View.GONE)
                    showPlayerColorOptions(2, player2Color);
                else
                {
                    if(colorPanelP2 != null)
                        colorPanelP2.setVisibility(View.GONE);
                }
                break;
            case R.id.redSelectorView_p2:
                setPlayerColor(2, Player.Color.RED);
                colorPanelP2.setVisibility(View.GONE);
                break;
            case R.id.greenSelectorView_p2:
                setPlayerColor(2, Player.Color.GREEN);
                colorPanelP2.setVisibility(View.GONE);
                break;
            case R.id.blueSelectorView_p2:
                setPlayerColor(2, Player.Color.BLUE);
                colorPanelP2.setVisibility(View.GONE);
                break;
            case R.id.yellowSelectorView_p2:
                setPlayerColor(2, Player.Color.YELLOW);
                colorPanelP2.setVisibility(View.GONE);
                break;
            case R.id.player3NameView:
                hidePlayerColorPanels();
                break;
            case R.id.player3InfoParent:
                if(colorPanelP3 != null && colorPanelP3.getVisibility() == View.GONE)
                    showPlayerColorOptions(3, player3Color);
                else
                {
                    if(colorPanelP3 != null)
                        colorPanelP3.setVisibility(View.GONE);
                }
                break;
            case R.id.redSelectorView_p3:
                setPlayerColor(3, Player.Color.RED);
                colorPanelP3.setVisibility(View.GONE);
                break;
            case R.id.greenSelectorView_p3:
                setPlayerColor(3, Player.Color.GREEN);
                colorPanelP3.setVisibility(View.GONE);
                break;
            case R.id.blueSelectorView_p3:
                setPlayerColor(3, Player.Color.BLUE);
                colorPanelP3.setVisibility(View.GONE);
                break;
            case R.id.yellowSelectorView_p3:
                setPlayerColor(3, Player.Color.YELLOW);
                colorPanelP3.setVisibility(View.GONE);
                break;
            case R.id.player4NameView:
                hidePlayerColorPanels();
                break;
            case R.id.player4InfoParent:
                if(colorPanelP4 != null && colorPanelP4.getVisibility() == View.GONE)
                    showPlayerColorOptions(4, player4Color);
                else
                {
                    if(colorPanelP4 != null)
                        colorPanelP4.setVisibility(View.GONE);
                }
                break;
            case R.id.redSelectorView_p4:
                setPlayerColor(4, Player.Color.RED);
                colorPanelP4.setVisibility(View.GONE);
                break;
            case R.id.greenSelectorView_p4:
                setPlayerColor(4, Player.Color.GREEN);
                colorPanelP4.setVisibility(View.GONE);
                break;
            case R.id.blueSelectorView_p4:
                setPlayerColor(4, Player.Color.BLUE);
                colorPanelP4.setVisibility(View.GONE);
                break;
            case R.id.yellowSelectorView_p4:
                setPlayerColor(4, Player.Color.YELLOW);
                colorPanelP4.setVisibility(View.GONE);
                break;
        }

    }

    private void showToolTip()
    {
        try
        {
            // The dialog opens only while the fragment is attached and resumed. Any earlier
            // tooltip is dismissed first, so only one is shown.
            if (getContext() == null || !isAdded() || !resumed)  return;
            dismissToolTip();
            toolTipDialog = new VariationDescDialog(getContext(), 1);
            toolTipDialog.setListener(new VariationDescDialog.VariationDescListener() {
                @Override
                public void onClose() {
                    if(getContext() != null) dismissToolTip();
                }
            });

            toolTipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(getContext() != null)
                    {
                        // On cancel, the dialog's context is cleared before it is dismissed. The
                        // close listener only dismisses it.
                        if(toolTipDialog != null) toolTipDialog.clearContext();
                        dismissToolTip();
                    }
                }
            });

            toolTipDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void dismissToolTip()
    {
        // Safe to call at any time: it does nothing when no dialog exists or the dialog is already
        // hidden.
        if(toolTipDialog != null && toolTipDialog.isShowing())
        {
            toolTipDialog.dismiss();
        }
    }

    private void showPlayerColorOptions(int pIndex, Player.Color selectedColor)
    {
        // A null color means the seat is not in play. After setPlayerCount(2), seats 3 and 4 are
        // null, so tapping their rows opens nothing.
        if(getContext() == null || selectedColor == null)
            return;

        // Other panels are closed before this one opens, which keeps the single-open-panel rule.
        hidePlayerColorPanels();
        // The switch picks the panel and its four selector views for the seat. An index outside 1
        // to 4 leaves them null, and the null check below then skips showing anything.
        View parent = null, redColor = null, greenColor = null, yellowColor = null, blueColor = null;
        switch (pIndex)
        {
            case 1:
                parent = colorPanelP1;
                redColor = redP1Selector;
                greenColor = greenP1Selector;
                yellowColor = yellowP1Selector;
                blueColor = blueP1Selector;
                break;
            case 2:
                parent = colorPanelP2;
                redColor = redP2Selector;
                greenColor = greenP2Selector;
                yellowColor = yellowP2Selector;
                blueColor = blueP2Selector;
                break;
            case 3:
                parent = colorPanelP3;
                redColor = redP3Selector;
                greenColor = greenP3Selector;
                yellowColor = yellowP3Selector;
                blueColor = blueP3Selector;
                break;
            case 4:
                parent = colorPanelP4;
                redColor = redP4Selector;
                greenColor = greenP4Selector;
                yellowColor = yellowP4Selector;
                blueColor = blueP4Selector;
                break;
        }

        if(null != parent && null != redColor && null != greenColor && null != yellowColor && null != blueColor)
        {
            parent.setVisibility(View.VISIBLE);
            redColor.setVisibility(View.VISIBLE);
            greenColor.setVisibility(View.VISIBLE);
            yellowColor.setVisibility(View.VISIBLE);
            blueColor.setVisibility(View.VISIBLE);
            highlightSelectedColor(selectedColor, redColor, greenColor, yellowColor, blueColor);
        }
    }

    private void hidePlayerColorPanels()
    {
        if(getContext() == null) return;
        colorPanelP1.setVisibility(View.GONE);
        colorPanelP2.setVisibility(View.GONE);
        colorPanelP3.setVisibility(View.GONE);
        colorPanelP4.setVisibility(View.GONE);
    }

    private void highlightSelectedColor(Player.Color selectedColor, View redColorSelector, View greenColorSelector, View yellowColorSelector, View blueColorSelector)
    {
        // All four backgrounds are cleared first, so only the current color ends up marked.
        redColorSelector.setBackground(null);
        greenColorSelector.setBackground(null);
        yellowColorSelector.setBackground(null);
        blueColorSelector.setBackground(null);

        switch (selectedColor)
        {

            case BLUE:
                blueColorSelector.setBackgroundResource(R.drawable.selected_token);
                break;
            case GREEN:
                greenColorSelector.setBackgroundResource(R.drawable.selected_token);
                break;
            case YELLOW:
                yellowColorSelector.setBackgroundResource(R.drawable.selected_token);
                break;
            // RED, and any color not listed above, gets the mark on the red selector.
            default:
                redColorSelector.setBackgroundResource(R.drawable.selected_token);
                break;
        }
    }

    /**
     * Stores the chosen color for seat pIndex, derives the other active seats' colors from it,
     * then redraws every token. An index outside 1 to 4 changes nothing but still redraws.
     */
    private void setPlayerColor(int pIndex, Player.Color color)
    {
        switch (pIndex)
        {
            case 1:
                player1Color = color;
                assignPlayerColors(player1Color, pIndex);
                break;
            case 2:
                player2Color = color;
                assignPlayerColors(player2Color, pIndex);
                break;
            case 3:
                player3Color = color;
                assignPlayerColors(player3Color, pIndex);
                break;
            case 4:
                player4Color = color;
                assignPlayerColors(player4Color, pIndex);
                break;
        }

        updateColorViews();
    }

    private void updateColorViews()
    {
        if(getContext() == null) return;

        // Seats 1 and 2 are always in play, so their tokens are set straight from resources
        // without greying.
        player1ColorView.setBackgroundResource(getColorTokenResource(player1Color));
        player2ColorView.setBackgroundResource(getColorTokenResource(player2Color));

        // Seats 3 and 4 are loaded as Drawables, so they can be desaturated when out of play. A
        // null color maps to the blue token, so an unused seat shows a grey blue token.
        Drawable player3Background = ContextCompat.getDrawable(getContext(), getColorTokenResource(player3Color));
        Drawable player4Background = ContextCompat.getDrawable(getContext(), getColorTokenResource(player4Color));

        // When seat 4 is out of play, its field is greyed, its divider hidden, and it is disabled
        // with input type NULL so no keyboard opens. Playing with four players restores white text
        // and plain text input.
        if(playerCount < 4)
        {
            player4Background = GameImageUtils.desaturate(player4Background);
            player4NameInput.setTextColor(ContextCompat.getColor(getContext(),R.color.inactiveTabText));
            player4NameDivider.setVisibility(View.INVISIBLE);
            player4NameInput.setEnabled(false);
            player4NameInput.setInputType(InputType.TYPE_NULL);
        }
        else
        {
            player4NameInput.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
            player4NameInput.setEnabled(true);
            player4NameDivider.setVisibility(View.VISIBLE);
            player4NameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Same rule for seat 3 when there are fewer than three players. With two players both
        // seats 3 and 4 are greyed.
        if(playerCount < 3)
        {
            player3Background = GameImageUtils.desaturate(player3Background);
            player3NameInput.setTextColor(ContextCompat.getColor(getContext(),R.color.inactiveTabText));
            player3NameDivider.setVisibility(View.INVISIBLE);
            player3NameInput.setEnabled(false);
            player3NameInput.setInputType(InputType.TYPE_NULL);
        }
        else
        {
            player3NameInput.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
            player3NameInput.setEnabled(true);
            player3NameDivider.setVisibility(View.VISIBLE);
            player3NameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        player3ColorView.setBackground(player3Background);
        player4ColorView.setBackground(player4Background);
    }


    private int getColorTokenResource(Player.Color color)
    {
        // Null, meaning no color yet, maps to the blue token. A color outside the four cases falls
        // through to red.
        if(color == null) return R.drawable.blue_token_selector;

        switch (color)
        {
            case RED:
                return R.drawable.red_token_selector;
            case BLUE:
                return R.drawable.blue_token_selector;
            case GREEN:
                return R.drawable.green_token_selector;
            case YELLOW:
                return R.drawable.yellow_token_selector;
        }

        return R.drawable.red_token_selector;
    }

    /**
     * Records the mode and marks its button: the selected one at full opacity, the others at 0.7.
     * A mode outside 0 to 2 is stored but leaves the buttons unchanged.
     */
    private void setGameMode(int mode)
    {
        gameMode = mode;
        switch (mode)
        {
            case 0:
                gameModeButton1.setSelected(true);
                gameModeButton2.setSelected(false);
                gameModeButton3.setSelected(false);

                gameModeButton1.setAlpha(1.0F);
                gameModeButton2.setAlpha(0.7F);
                gameModeButton3.setAlpha(0.7F);
                break;
            case 1:
                gameModeButton1.setSelected(false);
                gameModeButton2.setSelected(true);
                gameModeButton3.setSelected(false);

                gameModeButton1.setAlpha(0.7F);
                gameModeButton2.setAlpha(1.0F);
                gameModeButton3.setAlpha(0.7F);
                break;
            case 2:
                gameModeButton1.setSelected(false);
                gameModeButton2.setSelected(false);
                gameModeButton3.setSelected(true);

                gameModeButton1.setAlpha(0.7F);
                gameModeButton2.setAlpha(0.7F);
                gameModeButton3.setAlpha(1.0F);
                break;
        }
    }

    /**
     * Acts only when the count changes, so tapping the already-selected count keeps the current
     * colors. Any value other than 3 or 4 is treated as two players.
     */
    private void selectPlayerCount(int playerCount)
    {
        switch (playerCount)
        {
            case 3:
                if(this.playerCount != 3) selectThreePlayers();
                break;
            case 4:
                if(this.playerCount != 4) selectFourPlayers();
                break;
            default:
                if(this.playerCount != 2) selectTwoPlayers();
                break;
        }
    }

    /**
     * Marks the four-player button at full opacity, dims the others, then resets colors for four
     * seats.
     */
    private void selectFourPlayers()
    {
        twoPlayerButton.setSelected(false);
        threePlayerButton.setSelected(false);
        fourPlayerButton.setSelected(true);

        twoPlayerButton.setAlpha(0.7F);
        threePlayerButton.setAlpha(0.7F);
        fourPlayerButton.setAlpha(1.0F);
        setPlayerCount(4);
    }

    /**
     * Marks the three-player button at full opacity, dims the others, then resets colors for three
     * seats.
     */
    private void selectThreePlayers()
    {
        twoPlayerButton.setSelected(false);
        threePlayerButton.setSelected(true);
        fourPlayerButton.setSelected(false);

        twoPlayerButton.setAlpha(0.7F);
        threePlayerButton.setAlpha(1.0F);
        fourPlayerButton.setAlpha(0.7F);
        setPlayerCount(3);
    }

    /**
     * Marks the two-player button at full opacity, dims the others, then resets colors for two
     * seats.
     */
    private void selectTwoPlayers()
    {
        twoPlayerButton.setSelected(true);
        threePlayerButton.setSelected(false);
        fourPlayerButton.setSelected(false);

        twoPlayerButton.setAlpha(1.0F);
        threePlayerButton.setAlpha(0.7F);
        fourPlayerButton.setAlpha(0.7F);
        setPlayerCount(2);
    }

    /**
     * Changing the count discards earlier color choices. All colors become null, player 1 restarts
     * at RED, and setPlayerColor derives the rest and redraws. The count must be stored before
     * setPlayerColor runs, because assignPlayerColors branches on it.
     */
    private void setPlayerCount(int playerCount)
    {
        player1ColorSet = player2ColorSet = player3ColorSet = player4ColorSet = true;
        // Clearing all four colors is what leaves seats beyond the new count null. That null keeps
        // their panels closed and shows their tokens as grey blue.
        player1Color = player2Color = player3Color = player4Color = null;
        this.playerCount = playerCount;
        player1Color = Player.Color.RED;
        setPlayerColor(1, player1Color);
    }

    /**
     * Derives the other seats' colors from one seat's choice by stepping through the cycle RED,
     * GREEN, YELLOW, BLUE (indices 0 to 3, wrapping). It relies on Player.Color's ordinal matching
     * that order. Seats are filled in turn order after the chosen seat, so every active seat gets
     * a distinct color.
     */
    private void assignPlayerColors(Player.Color selectedColor, int selectedPlayer)
    {
        if(selectedColor == null) return;
        if(playerCount == 2)
        {
            if(selectedPlayer == 1) // player2 color = opposite;
            {
                // With two players, the other seat gets the color two steps ahead, which is the
                // opposite one. RED 0 to 1 to 2 gives YELLOW; GREEN 1 gives BLUE 3; YELLOW 2 to 3
                // to 0 gives RED.
                player2Color = colorForIndex(nextColorIndex(nextColorIndex(selectedColor.ordinal())));
                player2ColorSet = true;
            }
            else
            {
                player1Color = colorForIndex(nextColorIndex(nextColorIndex(selectedColor.ordinal())));
                player1ColorSet = true;
            }
        }
        else if(playerCount == 3)
        {
            if(selectedPlayer == 1)
            {
                // player2color = next, player3color = next2;
                player2Color = colorForIndex(nextColorIndex(selectedColor.ordinal()));
                player2ColorSet = true;
                player3Color = colorForIndex(nextColorIndex(player2Color.ordinal()));
                player3ColorSet = true;
            }
            else if(selectedPlayer == 2) // player3 color = next;
            {
                // player 3color = next, player1color = next2;
                player3Color = colorForIndex(nextColorIndex(selectedColor.ordinal()));
                player3ColorSet = true;
                player1Color = colorForIndex(nextColorIndex(player3Color.ordinal()));
                player1ColorSet = true;
            }
            else if(selectedPlayer == 3)
            {
                // player1 = next, player2 = next2;
                player1Color = colorForIndex(nextColorIndex(selectedColor.ordinal()));
                player1ColorSet = true;
                player2Color = colorForIndex(nextColorIndex(player1Color.ordinal()));
                player2ColorSet = true;
            }
        }
        else if(playerCount == 4)
        {
            if(selectedPlayer == 1)
            {
                // player2color = next, player3color = next2, player4color = next3;
                player2Color = colorForIndex(nextColorIndex(selectedColor.ordinal()));
                player2ColorSet = true;
                player3Color = colorForIndex(nextColorIndex(player2Color.ordinal()));
                player3ColorSet = true;
                player4Color = colorForIndex(nextColorIndex(player3Color.ordinal()));
                player4ColorSet = true;
            }
            else if(selectedPlayer == 2)
            {
                // p3color = next, p4 = next2, p1 = next3;
                player3Color = colorForIndex(nextColorIndex(selectedColor.ordinal()));
                player3ColorSet = true;
                player4Color = colorForIndex(nextColorIndex(player3Color.ordinal()));
                player4ColorSet = true;
                player1Color = colorForIndex(nextColorIndex(player4Color.ordinal()));
                player1ColorSet = true;
            }
            else if(selectedPlayer == 3)
            {
                // p4color = next, p1 = next2, p2 = next3;
                player4Color = colorForIndex(nextColorIndex(selectedColor.ordinal()));
                player4ColorSet = true;
                player1Color = colorForIndex(nextColorIndex(player4Color.ordinal()));
                player1ColorSet = true;
                player2Color = colorForIndex(nextColorIndex(player1Color.ordinal()));
                player2ColorSet = true;
            }
            else
            {
                // player 1 = next, player 2 = next 2, player 3 = next3;
                player1Color = colorForIndex(nextColorIndex(selectedColor.ordinal()));
                player1ColorSet = true;
                player2Color = colorForIndex(nextColorIndex(player1Color.ordinal()));
                player2ColorSet = true;
                player3Color = colorForIndex(nextColorIndex(player2Color.ordinal()));
                player3ColorSet = true;
            }
        }
    }

    /**
     * Maps a cycle index to its color. Any index outside 0 to 3 gives RED.
     */
    private Player.Color colorForIndex(int index)
    {
        switch (index)
        {
            case 0:
                return Player.Color.RED;
            case 1:
                return Player.Color.GREEN;
            case 2:
                return Player.Color.YELLOW;
            case 3:
                return Player.Color.BLUE;
        }

        return Player.Color.RED;
    }

    private void startGame()
    {
        try
        {
            // Requires an attached, resumed fragment. An unexpected playerCount leaves players
            // null, and an empty array means a needed color or opponentType was null; both cases
            // do nothing.
            if(!isAdded() || !resumed) return;
            Player[] players = null;
            switch (playerCount)
            {
                case 2:
                    players = createTwoPlayers();
                    break;
                case 3:
                    players = createThreePlayers();
                    break;
                case 4:
                    players = createFourPlayers();
                    break;
            }

            if(players != null && players.length > 0)
            {
                hideKeyboards();
                JSONObject data = new JSONObject();
                try
                {
                    // The players array goes in as a Gson JSON string nested inside the outer JSON
                    // object, not as a JSON array. The whole object is passed to the "game" screen
                    // as a string.
                    data.put("players", new Gson().toJson(players));
                    data.put("isTutorial", false);
                    data.put("localGameMode", gameMode);
                    // The analytics event is logged before navigation, with the player count and
                    // the current mode.
                    logSelectContent(players.length);
                    FragmentNavigator.getInstance().showScreen(getActivity(), 3, true, "game", data.toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }

    private void hideKeyboards()
    {
        if(getContext() == null) return;
        hideKeyboard(player1NameInput);
        hideKeyboard(player2NameInput);
        hideKeyboard(player3NameInput);
        hideKeyboard(player4NameInput);

        try
        {
            // Since soft keyboards and input focus can bring back the system bars, hiding the
            // keyboards also reapplies sticky immersive fullscreen on API 19 and up. Failures are
            // only printed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Logs a SELECT_CONTENT event: content type "0" for AI or "1" otherwise, item id set to the
     * player count as a float, and group id set to the game mode.
     */
    private void logSelectContent(int event)
    {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getContentType());
        params.putFloat(FirebaseAnalytics.Param.ITEM_ID, (float)event);
        params.putInt(FirebaseAnalytics.Param.GROUP_ID, gameMode);
        ((MainActivity)getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    private String getContentType()
    {
        return String.valueOf(opponentType.equals(Player.PlayerType.AI) ? 0 : 1);
    }

    private Player[] createTwoPlayers()
    {
        List<Player> players = new ArrayList<Player>();
        // Typed names replace the held names only when non-empty. An emptied field keeps the
        // loaded default or the last used name.
        String name1 = player1NameInput.getText().toString();
        String name2 = player2NameInput.getText().toString();

        if(isNonEmpty(name1))
            player1Name = name1;

        if(isNonEmpty(name2))
            player2Name = name2;

        // Players are built only when both colors and the opponent type are set. Otherwise the
        // returned array is empty and startGame does nothing.
        if(player1Color != null && player2Color != null && opponentType != null)
        {
            // Every player gets the token count from preferences. Player 1 is always NORMAL; the
            // other seats take opponentType.
            Player p1 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()),Player.PlayerType.NORMAL, player1Color, player1Name, getPlayer1Avatar());
            Player p2 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()),opponentType, player2Color, player2Name, getPlayer2Avatar());

            // Only human opponents' names are saved, so robot names are never written to the
            // stored names.
            if(opponentType.equals(Player.PlayerType.NORMAL))
            {
                AppPreferences.getInstance().setP2Name(getContext(), player2Name);
            }

            players.add(p1);
            players.add(p2);
        }

        return players.toArray(new Player[players.size()]);
    }

    private Player[] createThreePlayers()
    {
        List<Player> players = new ArrayList<Player>();
        String name1 = player1NameInput.getText().toString();
        String name2 = player2NameInput.getText().toString();
        String name3 = player3NameInput.getText().toString();

        if(isNonEmpty(name1))
            player1Name = name1;

        if(isNonEmpty(name2))
            player2Name = name2;

        if(isNonEmpty(name3))
            player3Name = name3;

        // Same rule for three seats: all three colors and the opponent type must be set, or an
        // empty array is returned.
        if(player1Color != null && player2Color != null && player3Color != null && opponentType != null)
        {
            Player p1 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()), Player.PlayerType.NORMAL, player1Color, player1Name, getPlayer1Avatar());
            Player p2 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()), opponentType, player2Color, player2Name, getPlayer2Avatar());
            Player p3 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()),opponentType, player3Color, player3Name, getPlayer3Avatar());

            // For human matches, seats 2 and 3 names are saved, so the next setup starts from
            // them.
            if(opponentType.equals(Player.PlayerType.NORMAL))
            {
                AppPreferences.getInstance().setP2Name(getContext(), player2Name);
                AppPreferences.getInstance().setP3Name(getContext(), player3Name);
            }

            players.add(p1);
            players.add(p2);
            players.add(p3);
        }

        return players.toArray(new Player[players.size()]);
    }

    private Player[] createFourPlayers()
    {
        List<Player> players = new ArrayList<Player>();
        String name1 = player1NameInput.getText().toString();
        String name2 = player2NameInput.getText().toString();
        String name3 = player3NameInput.getText().toString();
        String name4 = player4NameInput.getText().toString();

        if(isNonEmpty(name1))
            player1Name = name1;

        if(isNonEmpty(name2))
            player2Name = name2;

        if(isNonEmpty(name3))
            player3Name = name3;

        if(isNonEmpty(name4))
            player4Name = name4;

        // Same rule for four seats: all four colors and the opponent type must be set, or an empty
        // array is returned.
        if(player1Color != null && player2Color != null && player3Color != null && player4Color != null && opponentType != null)
        {
            Player p1 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()),Player.PlayerType.NORMAL, player1Color, player1Name, getPlayer1Avatar());
            Player p2 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()),opponentType, player2Color, player2Name, getPlayer2Avatar());
            Player p3 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()),opponentType, player3Color, player3Name, getPlayer3Avatar());
            Player p4 = Player.create(AppPreferences.getInstance().getTokenCount(getContext()),opponentType, player4Color, player4Name, getPlayer4Avatar());

            if(opponentType.equals(Player.PlayerType.NORMAL))
            {
                AppPreferences.getInstance().setP2Name(getContext(), player2Name);
                AppPreferences.getInstance().setP3Name(getContext(), player3Name);
                AppPreferences.getInstance().setP4Name(getContext(), player4Name);
            }

            players.add(p1);
            players.add(p2);
            players.add(p3);
            players.add(p4);
        }

        return players.toArray(new Player[players.size()]);
    }

    /**
     * Steps one place around the four-color cycle, wrapping 3 back to 0. For example, 2 gives 3
     * and 3 gives 0.
     */
    private int nextColorIndex(int index)
    {
        index += 1;
        if(index > 3) index = 0;
        return index;
    }

    /**
     * Player 1's avatar comes from the stored profile. When the profile is missing or its avatar
     * is empty, "1" is used instead.
     */
    private String getPlayer1Avatar()
    {
        PlayerProfile myData = AppPreferences.getInstance().getUserData();
        String avatar = myData != null ? myData.getA() : null;
        if (avatar == null || avatar.isEmpty()) avatar = "";
        if(avatar.isEmpty())
            avatar = "1";
        return avatar;
    }

    private String getPlayer2Avatar()
    {
        // AI opponents get robot avatar names; human seats 2 to 4 use "2", "3" and "4".
        return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar1" : "2";
    }

    private String getPlayer3Avatar()
    {
        return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar2" : "3";
    }

    private String getPlayer4Avatar()
    {
        return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar3" : "4";
    }

    private boolean isNonEmpty(String name)
    {
        return name != null && !name.isEmpty();
    }

    private void hideKeyboard(View view)
    {
        if(getContext() == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token of each field is used to close any soft keyboard open on that window.
        if(inputMethodManager != null && view != null) inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The stored match state chooses the display: "n" shows the win count, "p" shows a win
     * percentage, and anything else or null hides the counter. refresh is true only on view
     * creation, and it starts one database fetch after the cached value is shown.
     */
    private void refreshAiStats(boolean refresh)
    {
        String matchState = AppPreferences.getInstance().getAiMatchState();
        if(matchState != null)
        {
            String text = null;
            switch (matchState)
            {
                case "n":
                    text = getWinCount();
                    break;
                case "p":
                    text = getWinRatePercent();
                    break;
            }
            // A null text means no cached stats or no games played. The counter is then hidden,
            // though the getters may already have started a fetch.
            if(text != null) showWinCount(text, refresh);
            else hideWinCount();
        }
        else hideWinCount();
    }

    /**
     * Win rate uses whole-number division of wins times 100 by total games. With W=7 and L=5 that
     * is 700 / 12 = 58, giving "58%". With no games played it returns null.
     */
    private String getWinRatePercent()
    {
        String data = AppPreferences.getInstance().getAiMatchData();
        if(data != null && !data.isEmpty())
        {
            Gson gson = new Gson();
            PlayerStats stats = gson.fromJson(data, PlayerStats.class);
            long total = stats.getW() + stats.getL();
            if(total > 0)
            {
                long winPercent = (stats.getW() * 100L) / total;
                return winPercent + "%";
            }
        }
        else fetchAiStats();

        return null;
    }

    private String getWinCount()
    {
        String data = AppPreferences.getInstance().getAiMatchData();

        if(data != null && !data.isEmpty())
        {
            Gson gson = new Gson();
            PlayerStats stats = gson.fromJson(data, PlayerStats.class);
            long total = stats.getW() + stats.getL();

            // A win count is returned only if at least one game was recorded. W=0 and L=3 gives
            // "0"; W=0 and L=0 gives null and a hidden counter.
            if(total > 0) return stats.getW() + "";
        }
        else fetchAiStats();

        return null;
    }

    private void fetchAiStats()
    {
        // Reads the "Ai" child once under the activity's database reference. Without an activity
        // or a reference, nothing is fetched.
        if(getActivity() == null) return;

        DatabaseReference session = ((MainActivity)getActivity()).getDatabaseReference();
        if(session == null) return;

        session.child("Ai").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                PlayerStats stats = dataSnapshot.getValue(PlayerStats.class);
                if (stats != null)
                {
                    // The fetched stats are cached as JSON in preferences. The view is refreshed
                    // with refresh=false, so the callback does not start yet another fetch.
                    AppPreferences.getInstance().setAiMatchData(new Gson().toJson(stats));
                    if (getContext() != null) refreshAiStats(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed or cancelled read is only logged, and the cached or hidden counter
                // stays as it is.
                Log.d("###", "Ai stats Fetch: "+databaseError.getMessage());
            }
        });
    }

    private void hideWinCount()
    {
        // The text is cleared and the view made invisible, not gone, so the layout keeps its
        // space.
        winCountText.setText("");
        winCountText.setVisibility(View.INVISIBLE);
    }

    private void showWinCount(String winCount, boolean fetchAiStats)
    {
        // The value is inserted into the defeated-AI string resource. When fetchAiStats is true, a
        // database refresh follows.
        winCountText.setText(getString(R.string.aiDefetedText, String.valueOf(winCount)));
        winCountText.setVisibility(View.VISIBLE);
        if(fetchAiStats) fetchAiStats();
    }

    public void onBackPressed()
    {
        // Back always leads to the home screen rather than the previous back stack entry.
        navigateToHome();
    }

    private void navigateToHome()
    {
        // Only acts while attached and resumed, in line with the other navigation guards.
        if(getActivity() != null && isAdded() && resumed)
        {
            // pop back to the home screen, showing it if it is missing;
            getActivity().getSupportFragmentManager().popBackStack("game", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // These pops are queued and run later, so this lookup sees the fragments as they stand
            // before the pops. Home is shown only when no fragment is tagged "home".
            Fragment screen = getActivity().getSupportFragmentManager().findFragmentByTag("home");
            if(screen == null)
            {
                FragmentNavigator.getInstance().showScreen(getActivity(), 1, true, "home", null);
            }
        }
    }


}
