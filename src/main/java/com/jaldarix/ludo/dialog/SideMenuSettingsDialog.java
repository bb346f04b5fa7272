/*
 * Shows a sliding settings dialog from the side menu with sound and haptic-feedback rows whose
 * on/off icons come from AppPreferences. Taps on the two rows go to an external SideMenuListener
 * and the close row dismisses the dialog. The dialog never writes the preferences itself, so icons
 * only change when a caller invokes the refresh methods after updating the stored values.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.AppPreferences;

import java.lang.ref.WeakReference;

public class SideMenuSettingsDialog extends Dialog {

    /**
     * Callbacks fired on row taps; the implementer must change the stored setting and then call
     * the matching refresh method to update the icon.
     */
    public interface SideMenuListener {
        void onSoundToggled();

        void onHapticToggled();
    }

    private ImageView soundToggle;

    private ImageView hapticToggle;


    private final WeakReference<Context> contextRef;
    private final int boardMode;

    /**
     * May stay null, in which case taps on the sound and haptic rows do nothing.
     */
    private SideMenuListener listener;

    private ScrollView settingsScroller;

    public SideMenuSettingsDialog(final Context context, final int boardMode) {
        super(context, R.style.SlidingDialog);
        this.contextRef = new WeakReference<>(context);
        this.boardMode = boardMode;
    }

    public void setListener(SideMenuListener listener) {
        this.listener = listener;
    }

    /**
     * One handler serves all three rows and only acts when the tapped view is visible.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getVisibility() == View.VISIBLE) {
                onSettingClicked(v);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_side_menu);

        // Makes the window span the full screen width with content height; any failure is only
        // logged so the dialog still builds.
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp != null) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Context context = contextRef.get();
        // If the context has been collected, no views are bound or wired, so the toggles stay null
        // and the rows do not respond.
        if (context == null) return;

        soundToggle = (ImageView) findViewById(R.id.sound_toggleButton);
        hapticToggle = (ImageView) findViewById(R.id.hapticFeedback_toggleButton);
        settingsScroller = findViewById(R.id.settingsScroller);

        findViewById(R.id.soundParent).setOnClickListener(clickListener);
        findViewById(R.id.hapticFeedbackParent).setOnClickListener(clickListener);

        findViewById(R.id.close_settings).setOnClickListener(clickListener);

        // Sets the initial icons from the stored preferences.
        refreshSoundToggle();
        refreshHapticToggle();
    }

    /**
     * Does nothing before onCreate has bound the icon or once the context is gone.
     */
    public void refreshSoundToggle() {
        Context context = contextRef.get();
        if (soundToggle != null && context != null) {
            if (AppPreferences.getInstance().isSoundState(context)) {
                soundToggle.setImageResource(R.drawable.rule_activate);
            } else {
                soundToggle.setImageResource(R.drawable.rule_deactivate);
            }
        }
    }

    /**
     * Reads the haptic flag without needing a context.
     */
    public void refreshHapticToggle() {
        if (AppPreferences.getInstance().isEnableHapticFeedback()) {
            hapticToggle.setImageResource(R.drawable.rule_activate);
        } else {
            hapticToggle.setImageResource(R.drawable.rule_deactivate);
        }
    }

    private void onSettingClicked(View view) {
        // Picks the action by view id; any other id is ignored.
        switch (view.getId()) {
            case R.id.soundParent:
                if (listener != null)
                    listener.onSoundToggled();
                break;
            case R.id.hapticFeedbackParent:
                if (listener != null)
                    listener.onHapticToggled();
                break;
            case R.id.close_settings:
                dismiss();
                break;
        }
    }
}
