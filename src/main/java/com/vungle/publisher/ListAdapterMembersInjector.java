/*
 * Injects a ListAdapter by resolving its shared environment and its ListAdapterProvider with one
 * get() each.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ListAdapterMembersInjector implements a.b_2<ListAdapter> {
    private final Provider<Environment> sharedProvider;
    private final Provider<ListAdapter.ListAdapterProvider> adapterProviderProvider;

    public ListAdapterMembersInjector(Provider<Environment> shared, Provider<ListAdapter.ListAdapterProvider> adapterProvider) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapterProvider != null;
        this.adapterProviderProvider = adapterProvider;
    }

    public static a.b_2<ListAdapter> create(Provider<Environment> shared, Provider<ListAdapter.ListAdapterProvider> adapterProvider) {
        return new ListAdapterMembersInjector(shared, adapterProvider);
    }

    /**
     * A null target throws before any provider is asked. The ListAdapterProvider is resolved to an
     * object, so the adapter keeps that one provider from injection onward, unlike the provider's
     * own injector, which stores a Provider.
     */
    public void a(ListAdapter instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = sharedProvider.get();
            instance.provider = adapterProviderProvider.get();
        }
    }
}
