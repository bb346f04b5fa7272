/*
 * Injects a ContentAdapter by resolving both its shared environment and its ContentAdapterProvider
 * with one get() each.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ContentAdapterMembersInjector implements a.b_2<ContentAdapter> {
    private final Provider<Environment> sharedProvider;
    private final Provider<ContentAdapter.ContentAdapterProvider> adapterProviderProvider;

    public ContentAdapterMembersInjector(Provider<Environment> shared, Provider<ContentAdapter.ContentAdapterProvider> adapterProvider) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapterProvider != null;
        this.adapterProviderProvider = adapterProvider;
    }

    public static a.b_2<ContentAdapter> create(Provider<Environment> shared, Provider<ContentAdapter.ContentAdapterProvider> adapterProvider) {
        return new ContentAdapterMembersInjector(shared, adapterProvider);
    }

    /**
     * Unlike the provider's injector, this one resolves the ContentAdapterProvider to an object,
     * so the adapter keeps that one provider from injection onward. A null target throws before
     * either provider is asked.
     */
    public void a(ContentAdapter instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = sharedProvider.get();
            instance.provider = adapterProviderProvider.get();
        }
    }
}
