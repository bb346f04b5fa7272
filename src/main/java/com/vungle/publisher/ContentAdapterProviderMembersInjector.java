/*
 * Injects a ContentAdapterProvider in two different ways. The shared environment is resolved once
 * with get(). The Provider<ContentAdapter> itself is stored so that the target can create adapters
 * later.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ContentAdapterProviderMembersInjector implements a.b_2<ContentAdapter.ContentAdapterProvider> {
    private final Provider<Environment> sharedProvider;
    private final Provider<ContentAdapter> adapterProvider;

    public ContentAdapterProviderMembersInjector(Provider<Environment> shared, Provider<ContentAdapter> adapter) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapter != null;
        this.adapterProvider = adapter;
    }

    public static a.b_2<ContentAdapter.ContentAdapterProvider> create(Provider<Environment> shared, Provider<ContentAdapter> adapter) {
        return new ContentAdapterProviderMembersInjector(shared, adapter);
    }

    public void a(ContentAdapter.ContentAdapterProvider instance) {
        // A null target throws NullPointerException before either provider is touched.
        if(instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = sharedProvider.get();
            // The provider is stored rather than an adapter, so no ContentAdapter is built during
            // this injection. Each later getAdapter call asks the provider anew.
            instance.adapterProvider = adapterProvider;
        }
    }
}
