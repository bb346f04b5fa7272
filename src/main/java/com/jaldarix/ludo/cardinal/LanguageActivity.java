/*
 * Lists the languages from LocaleHelper in a RecyclerView and marks the saved one. When the user
 * picks one, it is applied, a non-cancellable loading dialog is shown and the activity finishes
 * three seconds later. showLoadingAndFinish and dismissLoadingDialog share the loadingDialog
 * field, which the latter clears.
 */
package com.jaldarix.ludo.cardinal;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.LocaleAdapter;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.util.LocaleHelper;
import com.jaldarix.ludo.util.LudoUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Language Selection Activity which lists the supported languages of the Ludo App.
 * Once a language is picked, it is applied and the screen closes after a short loading dialog.
 */

public class LanguageActivity extends AppCompatActivity {

  /**
   * back press button view
   */
  private ImageView backButton;


  /**
   * Loading model dialog.
   */
  private ProgressDialog loadingDialog;


  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_language_selector);

    backButton = (ImageView) findViewById(R.id.btn_back);

    //locale recyclerview
    RecyclerView localeList = (RecyclerView) findViewById(R.id.localeList_languageActivity);

    //layout manager
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    localeList.setLayoutManager(layoutManager);

    List<String> languages = LocaleHelper.getSupportedLanguages(this);
    LocaleAdapter localeAdapter = new LocaleAdapter(this, languages.toArray(new
      String[languages.size()]));

    // Stays at the first entry when no locale is saved, the JSON is malformed or its language is
    // not supported. Example: a saved language that is third in the list gives position 2.
    int position = 0;

    String locale = LocaleHelper.loadLocaleJson(getBaseContext());

    if (locale != null && locale.trim().length() > 0) {
      try {
        JSONObject localeObj = new JSONObject(locale);

        // contains and indexOf compare the JSON value by equality, so only an exact entry of the
        // supported list is selected.
        if (localeObj.has("language") && localeObj.get("language") != null && languages.contains
          (localeObj.get("language"))) {
          position = languages.indexOf(localeObj.get("language"));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }


    localeAdapter.setPendingPosition(1);
    localeAdapter.selectPosition(position);

    localeAdapter.setListener(new LocaleAdapter.LocaleListener() {
      @Override
      public void onLocaleSelected(String s) {
        LocaleHelper.applyLocale(LanguageActivity.this, LudoUtils.toLocale(s));
        showLoadingAndFinish();
      }
    });

    localeList.setAdapter(localeAdapter);

    backButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackPressed();
      }

    });
  }


  /**
   * Activity Termination handler with Loading Dialog and a Delayed Activity finish.
   */
  private void showLoadingAndFinish() {
    // Dismissing first means a repeated pick replaces the dialog instead of stacking a second one.
    dismissLoadingDialog();

    loadingDialog = new ProgressDialog(this);
    loadingDialog.setCancelable(false);
    loadingDialog.show();

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Dismissal comes before finish because dismissLoadingDialog returns early once
        // isFinishing is true.
        dismissLoadingDialog();
        finish();
      }
    }, 3000);
  }


  /**
   * Dismiss Loading Dialog.
   */
  private void dismissLoadingDialog() {
    try {
      // Once the activity is finishing or destroyed, nothing is dismissed and loadingDialog is
      // left set.
      if (isFinishing() || isDestroyed()) {
        return;
      }

      if (loadingDialog != null) {

        if (loadingDialog.isShowing()) {
          loadingDialog.dismiss();
        }

        // Cleared so that a later call does nothing.
        loadingDialog = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
