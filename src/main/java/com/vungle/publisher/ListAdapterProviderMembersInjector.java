/*
 * Injects a ListAdapterProvider. The shared environment is resolved once with get(), while the
 * Provider<ListAdapter> itself is stored for later use.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ListAdapterProviderMembersInjector implements a.b_2<ListAdapter.ListAdapterProvider> {
    private final Provider<Environment> sharedProvider;
    private final Provider<ListAdapter> adapterProvider;

    public ListAdapterProviderMembersInjector(Provider<Environment> shared, Provider<ListAdapter> adapter) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapter != null;
        this.adapterProvider = adapter;
    }

    public static a.b_2<ListAdapter.ListAdapterProvider> create(Provider<Environment> shared, Provider<ListAdapter> adapter) {
        return new ListAdapterProviderMembersInjector(shared, adapter);
    }

    /**
     * A null target throws first. Because the provider is stored rather than resolved, no
     * ListAdapter is built during injection, and each later getAdapter call asks the provider
     * again.
     */
    public void a(ListAdapter.ListAdapterProvider instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = sharedProvider.get();
            instance.adapterProvider = adapterProvider;
        }
    }
}
