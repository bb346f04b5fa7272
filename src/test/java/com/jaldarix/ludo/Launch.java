/*
 * Runs MainActivity through two full create-to-destroy cycles with the manifest's launcher intent,
 * all in one test, so both launches share the same application instance. After each launch it
 * reports the tag of the fragment in screenHolder and every visible text found by a depth-first
 * walk of the window's view tree. Only the second launch is measured, laid out and drawn into a
 * PNG. NATIVE graphics mode makes drawing on the Canvas produce real pixels.
 */
package com.jaldarix.ludo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.cardinal.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: launches the app twice from the manifest's launcher intent (through
 * LudoApp), prints the screen each launch shows and saves a picture of the second one.
 * Run: mvn -B -ntp -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Android starts the manifest's content providers with the app; Robolectric starts them on use.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
        // Resolves the launcher activity declared in the manifest, which is the same entry point a
        // home-screen tap would use.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int launch = 1; launch <= 2; launch++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            // Lets delayed main-thread work that falls due within 5 s of looper time run before
            // the screen is inspected.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            MainActivity activity = controller.get();
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
            StringBuilder texts = new StringBuilder();
            View root = activity.getWindow().getDecorView();
            collectTexts(root, texts);
            // A null fragment prints "none"; otherwise the fragment's tag names the screen.
            System.out.println("launch " + launch + ": screen " + (top == null ? "none" : top.getTag()) + " | texts:" + texts);
            if (launch == 2) {
                // EXACTLY specs force the decor view to 720×1280 whatever its content, and
                // layout() then places its children. Without these two steps the view has no size
                // to draw into the bitmap.
                root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 720, 1280);
                Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File("target/screen.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + png.getAbsolutePath());
            }
            // The first activity is torn down before the second launch begins.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Skips a view that is not VISIBLE together with its whole subtree. Each non-empty TextView,
     * which includes buttons, adds its text in brackets with line breaks turned into spaces, so
     * "Play\nNow" becomes " [Play Now]". Children are visited in child-index order.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText().toString().replace('\n', ' ')).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
