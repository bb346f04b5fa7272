/*
 * Loads the "data.csv" asset on a background AsyncTask into one shared map that keeps insertion
 * order, then tells a single listener on the main thread. Callers set the listener, call loadData
 * with a Context and read getData from the callback. The loading flag stops a second load from
 * starting until onPostExecute clears it. The map is never cleared, so a later load adds new
 * entries or overwrites existing ones.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public class AssetDataLoader {
    /**
     * Created lazily; reset sets it to null, so the next getInstance builds a fresh loader with an
     * empty map.
     */
    private static AssetDataLoader instance;

    private OnDataLoadedListener listener;
    private LinkedHashMap<String, String> dataMap = new LinkedHashMap<>();
    private volatile boolean loading;

    private AssetDataLoader() {

    }

    public static AssetDataLoader getInstance() {
        if (instance == null) {
            instance = new AssetDataLoader();
        }
        return instance;
    }

    public void setListener(OnDataLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadData(Context context) {
        if (!loading) {
            // Set before execute, so a second call made before the task runs is ignored;
            // onPostExecute clears it after notifying the listener.
            loading = true;
            LoadTask task = new LoadTask(this, context);
            task.execute();
        }
    }

    private static class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak references let the loader and context be collected while the task runs. If either
         * is gone in doInBackground nothing is read, but onPostExecute still notifies the listener
         * if the loader remains.
         */
        private final WeakReference<AssetDataLoader> loaderRef;
        private final WeakReference<Context> contextRef;

        LoadTask(AssetDataLoader loader, Context context) {
            loaderRef = new WeakReference<>(loader);
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            AssetDataLoader loader = loaderRef.get();
            Context context = contextRef.get();

            if (loader != null && context != null) {
                loader.loading = true;
                loader.readDataFile(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            AssetDataLoader loader = loaderRef.get();
            if (loader != null) {
                if (loader.listener != null) {
                    loader.listener.onDataLoaded();
                }
                loader.loading = false;
            }
        }
    }

    private void readDataFile(Context context) {
        int count = 0;
        AssetManager manager = context.getAssets();

        try (InputStream input = manager.open("data.csv");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input))) {
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Each line is split on '#': the second field becomes the key and the first the
                // value, so "Red#7" stores "7" -> "Red". A repeated key overwrites the value but
                // keeps its first position. A line with no '#' throws, and the catch ends reading
                // with the earlier entries kept.
                String[] data = line.split("#");
                dataMap.put(data[1],data[0]);
                count++;
            }
        } catch (Exception ignored) {
        }
    }

    public LinkedHashMap<String, String> getData() {
        return dataMap;
    }

    public void reset() {
        instance = null;
    }

    public interface OnDataLoadedListener {
        void onDataLoaded();
    }
}
