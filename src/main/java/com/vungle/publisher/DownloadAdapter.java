/*
 * Declares a singleton adapter over Ad entities with an injectable no-arg constructor. A nested
 * singleton provider holds one injected DownloadAdapter and returns that same object from
 * getAdapter.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DownloadAdapter extends AdapterBase<Ad, Schema, Ad.Factory> {

    @Inject
    DownloadAdapter() {}

    @Singleton
    public static class DownloadAdapterProvider extends AdapterBaseProvider {

        @Inject
        DownloadAdapterProvider() {}

        @Inject DownloadAdapter adapter;

        DownloadAdapter getAdapter() {
            return adapter;
        }

    }

}
