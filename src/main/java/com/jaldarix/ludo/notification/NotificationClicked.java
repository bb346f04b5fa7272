/*
 * Activity opened from the notification that sends the user on and closes. onCreate reads the url
 * and cn extras, then posts a runnable that picks the target: a non-empty url opens as a VIEW
 * intent, otherwise a non-empty cn is loaded by class name and started directly, and otherwise or
 * on failure a fixed store address opens. It logs the click with the chosen target, starts the
 * intent and finishes. The lifecycle methods also report timing to the Firebase Performance start
 * trace.
 */
package com.jaldarix.ludo.notification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.HashMap;
import java.util.Map;

public class NotificationClicked extends Activity {
    /**
     * Even at 0 the runnable is posted to the main looper, so the redirect runs after onCreate
     * returns rather than inside it.
     */
    protected int delayMillis = 0;
    String url = "";
    String className="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.jaldarix.ludo.notification.NotificationClicked");
        super.onCreate(savedInstanceState);
        Log.e("AppNotification", "In notification clicked");
        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // With no extras both fields stay empty and the default address is used.
        if(bundle != null)
        {
            if(bundle.containsKey("url"))
            {
                url = bundle.getString("url");
            }
            if(bundle.containsKey("cn"))
            {
                className = bundle.getString("cn");
            }
        }
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {

                Intent browserIntent;
                Map<String, String> map = new HashMap<String, String>();
                // defUrl is also the value logged; it is overwritten with url or the class name
                // only when one of those is chosen.
                String defUrl = "https://play.google.com/store/apps/developer?id=Example+Developer";
                browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(defUrl));
        Log.e("AppNotification", "In run: close()");

                map.put(AnalyticsEvents.promotedUrl, "https://play.google.com/store/apps/developer?id=Example+Developer");
                try {
                    if(url.length()>0){
                        browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        defUrl = url;
                        map.put(AnalyticsEvents.promotedUrl, url);
                    }
                    else if(className.length()>0){
                        try {
                            // Needs a fully qualified name; a missing class throws, and the
                            // fallback opens and logs the default address because defUrl was not
                            // yet changed.
                            Class cl = Class.forName(className);
                            browserIntent = new Intent(getApplicationContext(), cl);
                            defUrl = className;
                            map.put(AnalyticsEvents.promotedUrl, className);
                        } catch (Exception e1) {
                            browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(defUrl));
                            map.put(AnalyticsEvents.promotedUrl, defUrl);
                        }

                    }

                    else{
                        browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(defUrl));

                        map.put(AnalyticsEvents.promotedUrl, defUrl);
                    }


                } catch (Exception e1) {
                    // Any other exception while choosing the target falls back to a VIEW intent on
                    // defUrl.
                    browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(defUrl));
                    map.put(AnalyticsEvents.promotedUrl, defUrl);
                }

                // setFlags replaces any flags already on the chosen intent with CLEAR_TOP alone.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {

                    // Logged before starting, so the click is recorded even when no app can handle
                    // the intent.
                    AnalyticsEvents.logEvent("ludo", AnalyticsEvents.notificationClicked, defUrl  );
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
        Log.e("AppNotification", "Exception:"+e.getMessage());
                }
                // Runs after a successful start or a caught ActivityNotFoundException, so this
                // activity does not stay on screen.
                finish();
            }
        },delayMillis);

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jaldarix.ludo.notification.NotificationClicked");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jaldarix.ludo.notification.NotificationClicked");
        super.onStart();
    }
}
