/*
 * Lets the player edit the rules of local games. Each rule lives in a field: loadRules copies the
 * stored values from AppPreferences, each click in onRuleClicked changes one field, and updateUi
 * then redraws the whole screen. Nothing is written back until the save button calls saveRules.
 * updateUi also enforces two dependencies by clearing fields: the add-spawn rule is forced off
 * while the incremental-turn rule is off, and the consecutive-roll-out rule is forced off while
 * spawnRule is 6. Reset only restores defaults in the fields, so the player still has to save
 * them.
 */
package com.jaldarix.ludo.screen;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.ToastManager;

public class LocalRulesFragment extends Fragment {

    /**
     * Each ImageView shows the on or off drawable of one boolean rule, chosen by getRuleDrawable.
     */
    private ImageView
            incrementalTurnIndicator, addSpawnRuleIndicator, showSafeZoneRuleIndicator,
            suicideRuleIndicator, consecutiveRollSkipRuleIndicator, consecutiveRollOutRuleIndicator,
            turnIncrementKillRuleIndicator, turnIncrementHomeRuleIndicator, homeRuleIndicator,
            localTimerIndicator;

    /**
     * The two spawn and four token-count TextViews act as option buttons whose background marks
     * the selected value; the other TextViews get their colour or wording changed by updateUi.
     */
    private TextView
            spawnRuleIndicator1, spawnRuleIndicator2, incrementalTurnText, addSpawnRuleText,
            suicideRuleText, consecutiveRollSkipRuleText, consecutiveRollOutRuleText,
            tokenCountIndicator1, tokenCountIndicator2, tokenCountIndicator3, tokenCountIndicator4;

    /**
     * Clicks set spawnRule to 1 or 6 and tokenCount to 1 through 4, but stored values are read as
     * they are. The drawing code treats any spawnRule other than 6 as 1, and any tokenCount other
     * than 2, 3 or 4 as 1.
     */
    private int spawnRule, tokenCount;
    /**
     * Working copies of the boolean rules; they can differ from the stored preferences until
     * saveRules runs.
     */
    private boolean
            incrementalTurn, addSpawnRule, showSafeZoneRule, suicideRule, consecutiveRollSkipRule,
            consecutiveRollOutRule, turnIncrementKillRule, turnIncrementHomeRule, homeRule, localTimerEnabled;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_rules,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every id looked up here must exist in fragment_local_rules, since the results are used
        // without null checks.
        spawnRuleIndicator1 = view.findViewById(R.id.spawnRule_indicator1);
        spawnRuleIndicator2 = view.findViewById(R.id.spawnRule_indicator2);
        tokenCountIndicator1 = view.findViewById(R.id.tokenCountRule_indicator1);
        tokenCountIndicator2 = view.findViewById(R.id.tokenCountRule_indicator2);
        tokenCountIndicator3 = view.findViewById(R.id.tokenCountRule_indicator3);
        tokenCountIndicator4 = view.findViewById(R.id.tokenCountRule_indicator4);
        incrementalTurnIndicator = view.findViewById(R.id.incrementalTurn_indicator);
        addSpawnRuleIndicator = view.findViewById(R.id.addSpawnRule_indicator);
        showSafeZoneRuleIndicator = view.findViewById(R.id.showSafeZoneRule_indicator);
        suicideRuleIndicator = view.findViewById(R.id.suicideRule_indicator);
        consecutiveRollSkipRuleIndicator = view.findViewById(R.id.consecutiveRollSkipRule_indicator);
        consecutiveRollOutRuleIndicator = view.findViewById(R.id.consecutiveRollOutRule_indicator);
        turnIncrementKillRuleIndicator = view.findViewById(R.id.turnIncrementKillRule_indicator);
        turnIncrementHomeRuleIndicator = view.findViewById(R.id.turnIncrementHomeRule_indicator);
        homeRuleIndicator = view.findViewById(R.id.homeRule_indicator);
        localTimerIndicator = view.findViewById(R.id.localTimer_indicator);

        consecutiveRollOutRuleText = view.findViewById(R.id.consecutiveRollOutRule_text);
        incrementalTurnText = view.findViewById(R.id.incrementalTurn_text);
        addSpawnRuleText = view.findViewById(R.id.addSpawnRule_text);
        suicideRuleText = view.findViewById(R.id.suicideRule_text);
        consecutiveRollSkipRuleText = view.findViewById(R.id.consecutiveRollSkipRule_text);

        // One shared listener handles every toggle row, option button, reset and save;
        // onRuleClicked tells them apart by view id.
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
        tokenCountIndicator1.setOnClickListener(ruleClickListener);
        tokenCountIndicator2.setOnClickListener(ruleClickListener);
        tokenCountIndicator3.setOnClickListener(ruleClickListener);
        tokenCountIndicator4.setOnClickListener(ruleClickListener);

        view.findViewById(R.id.reset_localRules).setOnClickListener(ruleClickListener);
        view.findViewById(R.id.save_localRules).setOnClickListener(ruleClickListener);

        // Loading must come first so the first drawing shows the stored values. updateUi may then
        // clear a dependent rule in the fields, and that change is only stored if the player
        // saves.
        loadRules();
        updateUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells MainActivity each time this fragment starts, including when it becomes visible
        // again; the cast requires the host to be MainActivity.
        if(getActivity()!=null)
            ((MainActivity)getActivity()).onGameStarted();
    }

    private void loadRules(){
        // Field and preference names differ, for example homeRule is kept under isMustKill and
        // suicideRule under isConsecutiveMainSpawnParentRollCutsCoin. saveRules must use exactly
        // the same pairings, or a rule would be written to another setting.
        spawnRule = AppPreferences.getInstance().getSpawnValue(getContext());
        tokenCount = AppPreferences.getInstance().getTokenCount(getContext());
        incrementalTurn = AppPreferences.getInstance().isUseSecondSpawnParentForTurn(getContext());
        addSpawnRule = AppPreferences.getInstance().isUseSecondSpawnParent(getContext());
        showSafeZoneRule = AppPreferences.getInstance().isShowSafeZone(getContext());
        suicideRule = AppPreferences.getInstance().isConsecutiveMainSpawnParentRollCutsCoin(getContext());
        consecutiveRollSkipRule = AppPreferences.getInstance().isConsecutiveMainSpawnParentRollTurnSkip(getContext());
        consecutiveRollOutRule = AppPreferences.getInstance().isConsecutiveSecondSpawnParentSpawnsToken(getContext());
        turnIncrementKillRule = AppPreferences.getInstance().isTurnOnKill(getContext());
        turnIncrementHomeRule = AppPreferences.getInstance().isTurnOnHome(getContext());
        homeRule = AppPreferences.getInstance().isMustKill(getContext());
        // The local timer setting is the only one read without a context.
        localTimerEnabled = AppPreferences.getInstance().isLocalTimerEnabled();
    }

    /**
     * Writes every field, including any value updateUi has cleared, then confirms with a toast.
     */
    private void saveRules(){
        AppPreferences.getInstance().setSpawnValue(getContext(),spawnRule);
        AppPreferences.getInstance().setTokenCount(getContext(),tokenCount);
        AppPreferences.getInstance().setUseSecondSpawnParentForTurn(getContext(),incrementalTurn);
        AppPreferences.getInstance().setUseSecondSpawnParent(getContext(),addSpawnRule);
        AppPreferences.getInstance().setShowSafeZone(getContext(),showSafeZoneRule);
        AppPreferences.getInstance().setConsecutiveMainSpawnParentRollCutsCoin(getContext(),suicideRule);
        AppPreferences.getInstance().setConsecutiveMainSpawnParentRollTurnSkip(getContext(),consecutiveRollSkipRule);
        AppPreferences.getInstance().setConsecutiveSecondSpawnParentSpawnsToken(getContext(),consecutiveRollOutRule);
        AppPreferences.getInstance().setTurnOnKill(getContext(),turnIncrementKillRule);
        AppPreferences.getInstance().setTurnOnHome(getContext(),turnIncrementHomeRule);
        AppPreferences.getInstance().setMustKill(getContext(),homeRule);
        AppPreferences.getInstance().setLocalTimerEnabled(localTimerEnabled);

        ToastManager.getInstance().showMessage(getString(R.string.savedLocalRules), true);
    }

    /**
     * Sets only the fields to the default rule set, which must match the values tested in
     * hasChanges; nothing is stored until save is tapped, and onRuleClicked calls updateUi
     * afterwards to redraw.
     */
    private void resetRules(){
        spawnRule = 6;
        tokenCount = 4;
        incrementalTurn = false;
        addSpawnRule = false;
        showSafeZoneRule = true;
        suicideRule = false;
        consecutiveRollSkipRule = true;
        consecutiveRollOutRule = false;
        turnIncrementKillRule = true;
        turnIncrementHomeRule = true;
        homeRule = false;
        localTimerEnabled = true;

        ToastManager.getInstance().showMessage(getString(R.string.resetLocalRules), true);
    }

    /**
     * Redraws everything from the fields and re-applies the rule dependencies. It needs a context,
     * which ruleClickListener checks before a click reaches here.
     */
    private void updateUi(){
        updateSpawnRuleBackground();
        updateTokenCountBackground();

        // With incrementalTurn off, addSpawnRule is cleared on every redraw. Tapping its row
        // toggles it on and this line turns it off again, so it stays off and grey until
        // incrementalTurn is on.
        if(!incrementalTurn){
            addSpawnRule = false;
            addSpawnRuleText.setTextColor(ContextCompat.getColor(getContext(),R.color.inactiveTabText));
        }
        else
            addSpawnRuleText.setTextColor(ContextCompat.getColor(getContext(),R.color.white));

        // With spawnRule 6, consecutiveRollOutRule is cleared and greyed the same way, and
        // switching back to 1 does not restore an earlier true value. The four rule texts also
        // swap between their one_ and six_ strings depending on the spawn value.
        if(spawnRule==6){
            consecutiveRollOutRule = false;
            consecutiveRollOutRuleText.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));

            incrementalTurnText.setText(getString(R.string.one_incrementalTurn));
            addSpawnRuleText.setText(getString(R.string.one_addSpawnRule));
            suicideRuleText.setText(getString(R.string.six_suicideRule));
            consecutiveRollSkipRuleText.setText(getString(R.string.six_consecutiveRollRule));
        }
        else {
            consecutiveRollOutRuleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            incrementalTurnText.setText(getString(R.string.six_incrementalTurn));
            addSpawnRuleText.setText(getString(R.string.six_addSpawnRule));
            suicideRuleText.setText(getString(R.string.one_suicideRule));
            consecutiveRollSkipRuleText.setText(getString(R.string.one_consecutiveRollRule));
        }

        // The drawables are set after the dependency checks above, so a rule cleared there shows
        // as deactivated in the same redraw.
        incrementalTurnIndicator.setImageDrawable(getRuleDrawable(incrementalTurn));
        addSpawnRuleIndicator.setImageDrawable(getRuleDrawable(addSpawnRule));
        showSafeZoneRuleIndicator.setImageDrawable(getRuleDrawable(showSafeZoneRule));
        suicideRuleIndicator.setImageDrawable(getRuleDrawable(suicideRule));
        consecutiveRollSkipRuleIndicator.setImageDrawable(getRuleDrawable(consecutiveRollSkipRule));
        consecutiveRollOutRuleIndicator.setImageDrawable(getRuleDrawable(consecutiveRollOutRule));
        turnIncrementKillRuleIndicator.setImageDrawable(getRuleDrawable(turnIncrementKillRule));
        turnIncrementHomeRuleIndicator.setImageDrawable(getRuleDrawable(turnIncrementHomeRule));
        homeRuleIndicator.setImageDrawable(getRuleDrawable(homeRule));
        localTimerIndicator.setImageDrawable(getRuleDrawable(localTimerEnabled));
    }

    /**
     * Picks the activated or deactivated icon for one boolean rule.
     */
    private Drawable getRuleDrawable(boolean state){
        return state? ContextCompat.getDrawable(getContext(),R.drawable.rule_activate):
                ContextCompat.getDrawable(getContext(),R.drawable.rule_deactivate);
    }

    // True when any rule differs from the defaults applied by resetRules()
    private boolean hasChanges(){
        // Compares the in-memory fields, not the stored preferences, so unsaved edits count as
        // changes; for example spawnRule 1 with everything else at default returns true.
        return !(spawnRule==6 && tokenCount==4 && !incrementalTurn &&
                !addSpawnRule && showSafeZoneRule && !suicideRule && consecutiveRollSkipRule &&
                !consecutiveRollOutRule && turnIncrementKillRule && turnIncrementHomeRule && !homeRule && localTimerEnabled);
    }

    /**
     * Exactly one of the four token-count buttons gets the selected background. For example,
     * tokenCount 3 highlights indicator 3 and clears 1, 2 and 4, while 0 or 5 would highlight
     * indicator 1.
     */
    private void updateTokenCountBackground(){
        if(tokenCount==4){
            tokenCountIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator3.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator4.setBackgroundResource(R.drawable.selected_rule_bg);
        }
        else if(tokenCount==3){
            tokenCountIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator4.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator3.setBackgroundResource(R.drawable.selected_rule_bg);
        }
        else if(tokenCount==2){
            tokenCountIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator4.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator3.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator2.setBackgroundResource(R.drawable.selected_rule_bg);
        }
        else {
            tokenCountIndicator4.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator3.setBackgroundResource(R.drawable.inactive_rule_bg);
            tokenCountIndicator1.setBackgroundResource(R.drawable.selected_rule_bg);
        }
    }

    /**
     * Indicator 2 is the 6 option and indicator 1 the 1 option, matching the assignments in
     * onRuleClicked.
     */
    private void updateSpawnRuleBackground(){
        if(spawnRule==6){
            spawnRuleIndicator1.setBackgroundResource(R.drawable.inactive_rule_bg);
            spawnRuleIndicator2.setBackgroundResource(R.drawable.selected_rule_bg);
        }
        else {
            spawnRuleIndicator2.setBackgroundResource(R.drawable.inactive_rule_bg);
            spawnRuleIndicator1.setBackgroundResource(R.drawable.selected_rule_bg);
        }
    }

    /**
     * Assigned in a field initializer, so it is already set when onViewCreated attaches it to the
     * views. Clicks that arrive after the fragment is detached are dropped, because updateUi needs
     * a context.
     */
    private View.OnClickListener ruleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(getContext()==null)
                return;

            onRuleClicked(view);
        }
    };

    /**
     * Each case changes at most one field before the redraw; an id not listed only causes a
     * redraw.
     */
    private void onRuleClicked(View view){
        switch (view.getId()){

            case R.id.spawnRule_indicator1:
                spawnRule = 1;
                break;
            case R.id.spawnRule_indicator2:
                spawnRule = 6;
                break;
            case R.id.incrementalTurnRuleParent:
                incrementalTurn = !incrementalTurn;
                break;
            case R.id.addSpawnRuleParent:
                addSpawnRule = !addSpawnRule;
                break;
            case R.id.showSafeZoneRuleParent:
                showSafeZoneRule = !showSafeZoneRule;
                break;
            case R.id.suicideRuleParent:
                suicideRule = !suicideRule;
                break;
            case R.id.consecutiveRollSkipRuleParent:
                consecutiveRollSkipRule = !consecutiveRollSkipRule;
                break;
            case R.id.consecutiveRollOutRuleParent:
                consecutiveRollOutRule = !consecutiveRollOutRule;
                break;
            case R.id.turnIncrementKillRuleParent:
                turnIncrementKillRule = !turnIncrementKillRule;
                break;
            case R.id.turnIncrementHomeRuleParent:
                turnIncrementHomeRule = !turnIncrementHomeRule;
                break;
            case R.id.homeRuleParent:
                homeRule = !homeRule;
                break;
            case R.id.localTimerParent:
                localTimerEnabled = !localTimerEnabled;
                break;
            case R.id.reset_localRules:
                // Reset only acts when something differs from the defaults; otherwise the player
                // gets a message that the rules already are the defaults.
                if(hasChanges())
                    resetRules();
                else
                    ToastManager.getInstance().showMessage(getString(R.string.alreadyOnDefaultRules), true);
                break;
            case R.id.save_localRules:
                // Saving changes no field, so the updateUi call below only redraws.
                saveRules();
                break;

            case R.id.tokenCountRule_indicator1:
                tokenCount = 1;
                break;
            case R.id.tokenCountRule_indicator2:
                tokenCount = 2;
                break;
            case R.id.tokenCountRule_indicator3:
                tokenCount = 3;
                break;
            case R.id.tokenCountRule_indicator4:
                tokenCount = 4;
                break;
        }
        // Runs after every click, including reset and save, so the screen matches the fields and
        // the dependencies are re-applied.
        updateUi();
    }
}
