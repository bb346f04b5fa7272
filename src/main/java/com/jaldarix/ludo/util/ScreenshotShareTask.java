/*
 * Captures a view as an image and shares it with a message that includes the player's rank.
 * onPreExecute draws the view into a bitmap on the UI thread. doInBackground writes that bitmap as
 * a PNG to the external cache and opens a share chooser for it. The context and the view are held
 * weakly, so if either has been collected the capture or the save is skipped and the task returns
 * null.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.jaldarix.ludo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class ScreenshotShareTask extends AsyncTask<Void, Void, File> {
    private final WeakReference<Context> contextRef;
    private final WeakReference<View> viewRef;
    private final int rank;
    /**
     * Written in onPreExecute and read in doInBackground; it stays null if the view was already
     * gone.
     */
    private Bitmap bitmap;

    public ScreenshotShareTask(Context context, View view, int rank) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.rank = rank;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        View view = viewRef.get();

        if (view != null) {
            // Bitmap.createBitmap throws for a zero width or height, so a view that has not been
            // laid out yet fails here.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        }
    }

    @Override
    protected File doInBackground(Void... voids) {
        File file = null;

        Context context = contextRef.get();
        if (bitmap != null && context != null) {
            try {
                // The file name is fixed, so each share overwrites the image saved by the one
                // before.
                file = new File(context.getExternalCacheDir(), "game.png");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // Makes the file readable by all apps, not just its owner.
                file.setReadable(true, false);
                // The chooser is started from the background thread; any exception while saving
                // makes the task return null.
                shareImage(context, file, rank);
            } catch (Exception e) {
                e.printStackTrace();
                file = null;
            }
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
    }

    private void shareImage(Context context, File file, int rank) {
        try{
            Intent shareIntent = new Intent();
            // NEW_TASK is needed because the context passed in may not be an activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.genric_share_subject));
            String message = " I am playing Ludo SuperStar, and my rank is this week's league is " + rank + ". It's a cool game, check it out! https://share.example/invite" + "\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            if(file!=null) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a FileProvider that covers the external cache
                // directory, or getUriForFile throws and the exception is only printed.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.jaldarix.ludo.provider", file));
                shareIntent.setType("image/png");
            } else {
                shareIntent.setType("message/rfc822");
            }
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share)));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
