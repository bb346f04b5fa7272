/*
 * Defines a ViewEntity over DownloadRecord and ListAdapter, whose injected ViewAdapterProvider is
 * returned by getProvider. The nested singleton provider holds a ListAdapterProvider, which
 * getListProvider returns. It also holds a Provider<ViewAdapter>, which getAdapter asks again on
 * every call without caching.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class ViewAdapter extends
        ViewEntity<DownloadRecord, ViewAdapter, ListAdapter> {

    /*
     * Injected dependencies
     */

    @Inject
    protected ViewAdapter() {
    }

    @Inject
    ViewAdapterProvider provider;

    protected ViewAdapterProvider getProvider() {
        return provider;
    }

    /*
     * Helper classes
     */

    @Singleton
    static class ViewAdapterProvider extends
            ViewEntityProvider<DownloadRecord, ViewAdapter, ListAdapter> {

        @Inject
        protected ViewAdapterProvider() {
        }

        @Inject
        ListAdapter.ListAdapterProvider listProvider;

        @Inject
        Provider<ViewAdapter> adapterProvider;

        protected ListAdapter.ListAdapterProvider getListProvider() {
            return listProvider;
        }

        protected ViewAdapter getAdapter() {
            return adapterProvider.get();
        }

    }
}
