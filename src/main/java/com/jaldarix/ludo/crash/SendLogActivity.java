/*
 * An activity opened with the crash stack trace in the "logs" extra. On creation it sets an empty
 * full-size layout and shows a non-cancelable ExitDialog that asks whether to report the error.
 * Report and Cancel both reset the audio mode to normal and finish the activity, while close only
 * resets the audio mode. onDestroy dismisses any dialog still showing so it does not outlive the
 * activity.
 */
package com.jaldarix.ludo.crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.jaldarix.ludo.dialog.ExitDialog;

public class SendLogActivity extends Activity implements View.OnClickListener
{

    private ExitDialog customDialog;
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog dialog = null;

    private String logs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not finish the activity, so the dialog's callbacks decide
        // when it ends.
        setFinishOnTouchOutside(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(layout);
        // This is null when the starting intent carries no "logs" extra, for example when the
        // activity is opened other than by CrashHandler.startLogActivity.
        logs = getIntent().getStringExtra("logs");

        showConfirmation();
    }

    private void showConfirmation()
    {
        Log.e("EXCE_HANDLER", "showConfirmation called");
        try {
            customDialog = new ExitDialog(this,1);
            customDialog.setTitle("Report Error!");

            customDialog.setMessage("Oops. Seems like game faced an unhandled error." +
                    "Would you like to report it to the developer team?");
            customDialog.setCancelable(false);
            customDialog.setCloseVisible(false);
            customDialog.setYesText("Report");
            customDialog.setNoText("Cancel");

            customDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    // Each callback puts the AudioManager back to MODE_NORMAL. getSystemService
                    // can return null, and any exception is printed, so the activity still
                    // finishes.
                    try {
                        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Finishing closes this screen, and onDestroy then dismisses the dialog if it
                    // is still showing.
                    finish();
                }

                @Override
                public void onNo() {
                    try {
                        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    finish();
                }

                // Unlike the other two callbacks, this one does not call finish, so the activity
                // stays open after it runs.
                public void onClose() {
                    try {
                        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            customDialog.show();
        }catch (Exception e){
            // If building or showing the dialog fails, the error is printed and the activity stays
            // open with only its empty layout.
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v)
    {
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.e("EXCE_HANDLER", "onDestroy called");
        // Dismissing on destroy keeps a showing dialog from leaking the destroyed activity's
        // window.
        if(alertDialog!=null)
            alertDialog.dismiss();

        if (customDialog != null)
        {
            if (customDialog.isShowing())
            {
                customDialog.dismiss();
            }
            // Clearing the reference makes a repeated destroy skip this block.
            customDialog = null;
        }
    }
}
