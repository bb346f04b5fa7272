/*
 * Offers two offline game modes in a sliding dialog and reports the choice to the listener as an
 * int: the aiMode view sends 1 and localMode sends 2. Picking a mode does not close the dialog;
 * the close button is the only control here that dismisses it. onCreate plays a popup sound.
 * Cancelling the dialog clears the weak context reference.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.SoundManager;

import java.lang.ref.WeakReference;

public class OfflineActionDialog extends Dialog {
    private final WeakReference<Context> contextRef;
    private OfflineSelectListener listener;

    public void release() {
        contextRef.clear();
    }

    public interface OfflineSelectListener {
        void onModeSelected(int game);
    }


    public OfflineActionDialog(Context context, int theme) {
        super(context, R.style.SlidingDialog);
        contextRef = new WeakReference<>(context);
        // Only a cancel clears the reference; the close button's dismiss() does not pass through
        // this listener.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                release();
            }
        });
    }

    public void setListener(OfflineSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.dialog_offline_action);
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if(lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read once here and used only for the popup sound at the end of onCreate.
        Context context = currentContext();

        findViewById(R.id.aiMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Mode codes: 1 for aiMode, 2 for localMode; with no listener set, a tap does
                    // nothing.
                    listener.onModeSelected(1);
                }
            }
        });

        findViewById(R.id.localMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onModeSelected(2);
                }
            }
        });

        findViewById(R.id.close_offlineSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from dismiss() is only logged.
                try { dismiss(); } catch (Exception e) { e.printStackTrace(); }
            }
        });

        SoundManager.getInstance().playPopup(context);
    }

    private Context currentContext() {
        return contextRef.get();
    }


}
