/*
 * Lets the player edit local game rules: a spawn value of 1 or 6, a token count from 1 to 4, and
 * ten on/off toggles. onViewCreated binds every view, routes all taps to one shared listener, then
 * loads the stored values from AppPreferences and draws them. Each tap changes only the in-memory
 * fields and redraws through refreshViews, which also enforces dependencies between rules by
 * forcing some toggles off. Values reach AppPreferences only when the save button calls saveRules;
 * reset restores the defaults in memory and still needs a save to be stored.
 */
package com.jaldarix.ludo.gamescreen;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.ToastManager;

public class LocalRulesFragment extends Fragment {
    private TextView tokenCountRuleIndicator1;
    private ImageView incrementalTurnIndicator;
    /**
     * Compares every field with the value resetRules assigns (spawn 6, four tokens and the same
     * true/false pattern), so any difference means a reset would change something. The two methods
     * must list the same defaults, or reset would report "already default" wrongly or miss a rule.
     */
    private boolean hasChangedRules() {
        return spawnRule != 6
                || tokenCountRule != 4
                || incrementalTurnEnabled
                || addSpawnRuleEnabled
                || !showSafeZoneRuleEnabled
                || suicideRuleEnabled
                || !consecutiveRollSkipRuleEnabled
                || consecutiveRollOutRuleEnabled
                || !turnIncrementKillRuleEnabled
                || !turnIncrementHomeRuleEnabled
                || homeRuleEnabled
                || !localTimerEnabled;
    }

    /**
     * In-memory copies of the boolean rules; loadRules fills them from AppPreferences, taps flip
     * them, and saveRules writes them back.
     */
    private boolean incrementalTurnEnabled;
    private boolean addSpawnRuleEnabled;
    private boolean showSafeZoneRuleEnabled;
    private boolean suicideRuleEnabled;
    private boolean consecutiveRollSkipRuleEnabled;
    private boolean consecutiveRollOutRuleEnabled;
    private boolean turnIncrementKillRuleEnabled;
    private boolean turnIncrementHomeRuleEnabled;
    private boolean homeRuleEnabled;
    private boolean localTimerEnabled;

    private TextView incrementalTurnText;
    /**
     * Set to 1 or 6 by the two spawn indicators; refreshViews and updateSpawnRuleBackgrounds treat
     * every value other than 6 like the first indicator.
     */
    private int spawnRule;
    /**
     * Set to 1 through 4 by the four token indicators; updateTokenCountBackgrounds highlights the
     * first indicator for any value other than 2, 3 or 4.
     */
    private int tokenCountRule;
    private ImageView addSpawnRuleIndicator;
    private ImageView showSafeZoneRuleIndicator;
    private ImageView suicideRuleIndicator;
    private ImageView consecutiveRollSkipRuleIndicator;
    private ImageView consecutiveRollOutRuleIndicator;
    private ImageView turnIncrementKillRuleIndicator;
    private ImageView turnIncrementHomeRuleIndicator;
    private ImageView homeRuleIndicator;
    private ImageView localTimerIndicator;
    private TextView consecutiveRollOutRuleText;
    private TextView addSpawnRuleText;
    private TextView suicideRuleText;
    private TextView consecutiveRollSkipRuleText;
    private TextView spawnRuleIndicator1;
    private TextView spawnRuleIndicator2;
    private TextView tokenCountRuleIndicator2;
    private TextView tokenCountRuleIndicator3;
    private TextView tokenCountRuleIndicator4;


    public LocalRulesFragment() {}

    /**
     * One listener serves every toggle row, both pickers and the reset and save buttons. It drops
     * taps once the fragment has no context, because every handler needs one for preferences,
     * strings, colors and drawables.
     */
    private View.OnClickListener ruleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() == null) {
                return;
            }

            onRuleClicked(v);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_rules, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spawnRuleIndicator1 = (TextView) view.findViewById(R.id.spawnRule_indicator1);
        spawnRuleIndicator2 = (TextView) view.findViewById(R.id.spawnRule_indicator2);
        tokenCountRuleIndicator1 = (TextView) view.findViewById(R.id.tokenCountRule_indicator1);
        tokenCountRuleIndicator2 = (TextView) view.findViewById(R.id.tokenCountRule_indicator2);
        tokenCountRuleIndicator3 = (TextView) view.findViewById(R.id.tokenCountRule_indicator3);
        tokenCountRuleIndicator4 = (TextView) view.findViewById(R.id.tokenCountRule_indicator4);
        incrementalTurnIndicator = (ImageView) view.findViewById(R.id.incrementalTurn_indicator);
        addSpawnRuleIndicator = (ImageView) view.findViewById(R.id.addSpawnRule_indicator);
        showSafeZoneRuleIndicator = (ImageView) view.findViewById(R.id.showSafeZoneRule_indicator);
        suicideRuleIndicator = (ImageView) view.findViewById(R.id.suicideRule_indicator);
        consecutiveRollSkipRuleIndicator = (ImageView) view.findViewById(R.id.consecutiveRollSkipRule_indicator);
        consecutiveRollOutRuleIndicator = (ImageView) view.findViewById(R.id.consecutiveRollOutRule_indicator);
        turnIncrementKillRuleIndicator = (ImageView) view.findViewById(R.id.turnIncrementKillRule_indicator);
        turnIncrementHomeRuleIndicator = (ImageView) view.findViewById(R.id.turnIncrementHomeRule_indicator);
        homeRuleIndicator = (ImageView) view.findViewById(R.id.homeRule_indicator);
        localTimerIndicator = (ImageView) view.findViewById(R.id.localTimer_indicator);
        consecutiveRollOutRuleText = (TextView) view.findViewById(R.id.consecutiveRollOutRule_text);
        incrementalTurnText = (TextView) view.findViewById(R.id.incrementalTurn_text);
        addSpawnRuleText = (TextView) view.findViewById(R.id.addSpawnRule_text);
        suicideRuleText = (TextView) view.findViewById(R.id.suicideRule_text);
        consecutiveRollSkipRuleText = (TextView) view.findViewById(R.id.consecutiveRollSkipRule_text);
        // Toggle taps are received by the whole row, while the numeric choices use the indicator
        // text views themselves; onRuleClicked matches both kinds by view id.
        view.findViewById(R.id.incrementalTurnRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.addSpawnRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.showSafeZoneRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.suicideRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.consecutiveRollSkipRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.consecutiveRollOutRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.turnIncrementKillRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.turnIncrementHomeRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.homeRuleParent).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.localTimerParent).setOnClickListener(ruleClickListener);
        spawnRuleIndicator1.setOnClickListener(ruleClickListener);
        spawnRuleIndicator2.setOnClickListener(ruleClickListener);
        tokenCountRuleIndicator1.setOnClickListener(ruleClickListener);
        tokenCountRuleIndicator2.setOnClickListener(ruleClickListener);
        tokenCountRuleIndicator3.setOnClickListener(ruleClickListener);
        tokenCountRuleIndicator4.setOnClickListener(ruleClickListener);
        view.findViewById(R.id.reset_localRules).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.save_localRules).setOnClickListener(ruleClickListener);

        // The values must be loaded before the first refresh, because refreshViews reads them and
        // may change them.
        loadRules();
        refreshViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes the shared smart banner each time this screen becomes visible.
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
    }

    /**
     * Reads every rule with the current context, except the local timer setting, whose getter
     * takes no context.
     */
    private void loadRules() {
        spawnRule = AppPreferences.getInstance().getSpawnRule(getContext());
        tokenCountRule = AppPreferences.getInstance().getTokenCountRule(getContext());
        incrementalTurnEnabled = AppPreferences.getInstance().isIncrementalTurnEnabled(getContext());
        addSpawnRuleEnabled = AppPreferences.getInstance().isAddSpawnRuleEnabled(getContext());
        showSafeZoneRuleEnabled = AppPreferences.getInstance().isShowSafeZoneRuleEnabled(getContext());
        suicideRuleEnabled = AppPreferences.getInstance().isSuicideRuleEnabled(getContext());
        consecutiveRollSkipRuleEnabled = AppPreferences.getInstance().isConsecutiveRollSkipRuleEnabled(getContext());
        consecutiveRollOutRuleEnabled = AppPreferences.getInstance().isConsecutiveRollOutRuleEnabled(getContext());
        turnIncrementKillRuleEnabled = AppPreferences.getInstance().isTurnIncrementKillRuleEnabled(getContext());
        turnIncrementHomeRuleEnabled = AppPreferences.getInstance().isTurnIncrementHomeRuleEnabled(getContext());
        homeRuleEnabled = AppPreferences.getInstance().isHomeRuleEnabled(getContext());
        localTimerEnabled = AppPreferences.getInstance().isLocalTimerEnabled();
    }


    /**
     * Writes all twelve in-memory values, including any that refreshViews forced off, then
     * confirms with a toast.
     */
    private void saveRules() {
        AppPreferences.getInstance().setSpawnRule(getContext(), spawnRule);
        AppPreferences.getInstance().setTokenCountRule(getContext(), tokenCountRule);
        AppPreferences.getInstance().setIncrementalTurnEnabled(getContext(), incrementalTurnEnabled);
        AppPreferences.getInstance().setAddSpawnRuleEnabled(getContext(), addSpawnRuleEnabled);
        AppPreferences.getInstance().setShowSafeZoneRuleEnabled(getContext(), showSafeZoneRuleEnabled);
        AppPreferences.getInstance().setSuicideRuleEnabled(getContext(), suicideRuleEnabled);
        AppPreferences.getInstance().setConsecutiveRollSkipRuleEnabled(getContext(), consecutiveRollSkipRuleEnabled);
        AppPreferences.getInstance().setConsecutiveRollOutRuleEnabled(getContext(), consecutiveRollOutRuleEnabled);
        AppPreferences.getInstance().setTurnIncrementKillRuleEnabled(getContext(), turnIncrementKillRuleEnabled);
        AppPreferences.getInstance().setTurnIncrementHomeRuleEnabled(getContext(), turnIncrementHomeRuleEnabled);
        AppPreferences.getInstance().setHomeRuleEnabled(getContext(), homeRuleEnabled);
        AppPreferences.getInstance().setLocalTimerEnabled(localTimerEnabled);

        ToastManager.getInstance().showMessage(getString(R.string.savedLocalRules), true);
    }

    /**
     * Assigns the defaults in memory and shows a toast; the caller's refreshViews redraws them,
     * and nothing is stored until save.
     */
    private void resetRules() {
        spawnRule = 6;
        tokenCountRule = 4;
        incrementalTurnEnabled = false;
        addSpawnRuleEnabled = false;
        showSafeZoneRuleEnabled = true;
        suicideRuleEnabled = false;
        consecutiveRollSkipRuleEnabled = true;
        consecutiveRollOutRuleEnabled = false;
        turnIncrementKillRuleEnabled = true;
        turnIncrementHomeRuleEnabled = true;
        homeRuleEnabled = false;
        localTimerEnabled = true;

        ToastManager.getInstance().showMessage(getString(R.string.resetLocalRules), true);
    }

    /**
     * Applies the dependencies between rules before drawing, so the toggle images below show the
     * corrected values.
     */
    private void refreshViews() {
        updateSpawnRuleBackgrounds();
        updateTokenCountBackgrounds();

        // The add-spawn rule is only available together with the incremental turn rule
        if (!incrementalTurnEnabled) {
            // Clearing the field also discards an earlier add-spawn choice. A tap on the greyed
            // row still toggles the field, but this refresh sets it back to false straight away.
            addSpawnRuleEnabled = false;
            addSpawnRuleText.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
        } else {
            addSpawnRuleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        // A spawn rule of 6 forces consecutive roll-out off and greys its text; the other branch
        // only restores the text color and keeps the stored value. Each branch sets the same four
        // rule texts from different string resources, so a new text view must be set in both
        // branches.
        if (spawnRule == 6) {
            consecutiveRollOutRuleEnabled = false;
            consecutiveRollOutRuleText.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));

            incrementalTurnText.setText(getString(R.string.one_incrementalTurn));
            addSpawnRuleText.setText(getString(R.string.one_addSpawnRule));
            suicideRuleText.setText(getString(R.string.six_suicideRule));
            consecutiveRollSkipRuleText.setText(getString(R.string.six_consecutiveRollRule));
        } else {
            consecutiveRollOutRuleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            incrementalTurnText.setText(getString(R.string.six_incrementalTurn));
            addSpawnRuleText.setText(getString(R.string.six_addSpawnRule));
            suicideRuleText.setText(getString(R.string.one_suicideRule));
            consecutiveRollSkipRuleText.setText(getString(R.string.one_consecutiveRollRule));
        }

        // The images are set after the dependency checks above, so a forced-off rule shows as
        // deactivated.
        incrementalTurnIndicator.setImageDrawable(getRuleDrawable(incrementalTurnEnabled));
        addSpawnRuleIndicator.setImageDrawable(getRuleDrawable(addSpawnRuleEnabled));
        showSafeZoneRuleIndicator.setImageDrawable(getRuleDrawable(showSafeZoneRuleEnabled));
        suicideRuleIndicator.setImageDrawable(getRuleDrawable(suicideRuleEnabled));
        consecutiveRollSkipRuleIndicator.setImageDrawable(getRuleDrawable(consecutiveRollSkipRuleEnabled));
        consecutiveRollOutRuleIndicator.setImageDrawable(getRuleDrawable(consecutiveRollOutRuleEnabled));
        turnIncrementKillRuleIndicator.setImageDrawable(getRuleDrawable(turnIncrementKillRuleEnabled));
        turnIncrementHomeRuleIndicator.setImageDrawable(getRuleDrawable(turnIncrementHomeRuleEnabled));
        homeRuleIndicator.setImageDrawable(getRuleDrawable(homeRuleEnabled));
        localTimerIndicator.setImageDrawable(getRuleDrawable(localTimerEnabled));
    }




    /**
     * Turns a flag into the activate drawable when true and the deactivate drawable when false.
     */
    private Drawable getRuleDrawable(boolean active) {
        return active
                ? ContextCompat.getDrawable(getContext(), R.drawable.rule_activate)
                : ContextCompat.getDrawable(getContext(), R.drawable.rule_deactivate);
    }
    
    /**
     * Exactly one of the four indicators gets the selected background. For example, tokenCountRule
     * 3 highlights indicator 3 and clears indicators 1, 2 and 4.
     */
    private void updateTokenCountBackgrounds() {
        if (tokenCountRule == 4) {
            tokenCountRuleIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator3.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator4.setBackgroundResource(R.drawable.selected_rule_bg);
        } else if (tokenCountRule == 3) {
            tokenCountRuleIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator4.setBackgroundResource(R. drawable.inactive_rule_bg);
            tokenCountRuleIndicator3.setBackgroundResource(R.drawable.selected_rule_bg);
        } else if (tokenCountRule == 2) {
            tokenCountRuleIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator4.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator3.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator2.setBackgroundResource(R.drawable.selected_rule_bg);
        } else {
            tokenCountRuleIndicator4.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator3.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountRuleIndicator1.setBackgroundResource(R.drawable.selected_rule_bg);
        }
    }

    /**
     * A spawn of 6 highlights the second indicator; any other value highlights the first.
     */
    private void updateSpawnRuleBackgrounds() {
        if (spawnRule == 6) {
            spawnRuleIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            spawnRuleIndicator2.setBackgroundResource(R.drawable.selected_rule_bg);
        } else {
            spawnRuleIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            spawnRuleIndicator1.setBackgroundResource(R.drawable.selected_rule_bg);
        }
    }

    /**
     * Switches on the tapped view's id: pickers assign a value, toggle rows flip one flag, save
     * persists, and reset restores the defaults only when something differs. An id with no case
     * changes nothing, and every path ends in a redraw.
     */
    private void onRuleClicked(View view) {
        switch (view.getId()) {
            case R.id.spawnRule_indicator1:
                spawnRule = 1;
                break;
            case R.id.spawnRule_indicator2:
                spawnRule = 6;
                break;
            case R.id.incrementalTurnRuleParent:
                incrementalTurnEnabled = !incrementalTurnEnabled;
                break;
            case R.id.addSpawnRuleParent:
                addSpawnRuleEnabled = !addSpawnRuleEnabled;
                break;
            case R.id.showSafeZoneRuleParent:
                showSafeZoneRuleEnabled = !showSafeZoneRuleEnabled;
                break;
            case R.id.suicideRuleParent:
                suicideRuleEnabled = !suicideRuleEnabled;
                break;
            case R.id.consecutiveRollSkipRuleParent:
                consecutiveRollSkipRuleEnabled = !consecutiveRollSkipRuleEnabled;
                break;
            case R.id.consecutiveRollOutRuleParent:
                consecutiveRollOutRuleEnabled = !consecutiveRollOutRuleEnabled;
                break;
            case R.id.turnIncrementKillRuleParent:
                turnIncrementKillRuleEnabled = !turnIncrementKillRuleEnabled;
                break;
            case R.id.turnIncrementHomeRuleParent:
                turnIncrementHomeRuleEnabled = !turnIncrementHomeRuleEnabled;
                break;
            case R.id.homeRuleParent:
                homeRuleEnabled = !homeRuleEnabled;
                break;
            case R.id.tokenCountRule_indicator1:
                tokenCountRule = 1;
                break;
            case R.id.tokenCountRule_indicator2:
                tokenCountRule = 2;
                break;
            case R.id.tokenCountRule_indicator3:
                tokenCountRule = 3;
                break;
            case R.id.tokenCountRule_indicator4:
                tokenCountRule = 4;
                break;
            case R.id.save_localRules:
                saveRules();
                break;
            case R.id.reset_localRules:
                // When all values already equal the defaults, the player gets a notice instead of
                // a reset.
                if (!hasChangedRules()) {
                    ToastManager
                            .getInstance()
                            .showMessage(getString(R.string.alreadyOnDefaultRules), true);
                } else {
                    resetRules();
                }
                break;
            case R.id.localTimerParent:
                localTimerEnabled = !localTimerEnabled;
                break;
        }

        // Redrawing after every tap also reapplies the dependencies, so choosing spawn 6 turns
        // consecutive roll-out off at once, before any save.
        refreshViews();
    }
}
