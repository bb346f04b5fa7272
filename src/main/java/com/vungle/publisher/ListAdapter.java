/*
 * Defines a ListEntity of ViewAdapter whose injected ListAdapterProvider is returned by
 * getProvider. The nested singleton provider creates ListAdapter objects on demand through an
 * injected Provider<ListAdapter>, asking it again on every getAdapter call.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class ListAdapter extends ListEntity<ViewAdapter> {

    /*
     * Injected dependencies
     */

    @Inject
    ListAdapterProvider provider;

    protected ListAdapterProvider getProvider() {
        return provider;
    }

    @Inject
    protected ListAdapter() {
    }

    /*
     * Helper classes
     */

    @Singleton
    static class ListAdapterProvider extends
            ListEntityProvider<ViewAdapter> {

        @Inject
        protected ListAdapterProvider() {
        }

        @Inject
        Provider<ListAdapter> adapterProvider;

        @Override
        protected ListAdapter getAdapter() {
            return this.adapterProvider.get();
        }
    }
}
