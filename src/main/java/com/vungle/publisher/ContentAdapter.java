/*
 * Defines a ContentEntity whose injected ContentAdapterProvider is exposed through getProvider.
 * The nested singleton provider creates adapters on demand through an injected
 * Provider<ContentAdapter>.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class ContentAdapter extends ContentEntity {

    /*
     * Injected dependencies
     */

    @Inject ContentAdapterProvider provider;

    protected ContentAdapterProvider getProvider() {
        return provider;
    }

    /*
     * Constructors
     */

    @Inject
    ContentAdapter() { }

    @Singleton
    static class ContentAdapterProvider extends ContentEntityProvider {

        @Inject Provider<ContentAdapter> adapterProvider;

        @Inject
        ContentAdapterProvider() { }

        /**
         * Asks the injected provider on every call and caches nothing, so whether callers share
         * one adapter depends on that provider.
         */
        protected ContentAdapter getAdapter() {
            return this.adapterProvider.get();
        }
    }
}
