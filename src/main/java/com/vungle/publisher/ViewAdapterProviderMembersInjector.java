/*
 * Injects a ViewAdapterProvider with three dependencies taken from three providers. All three
 * providers are supplied through create or the constructor and kept for the injector's lifetime.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ViewAdapterProviderMembersInjector implements a.b_2<ViewAdapter.ViewAdapterProvider> {
    private final Provider<Environment> sharedProvider;
    private final Provider<ViewAdapter> adapterProvider;
    private final Provider<ListAdapter.ListAdapterProvider> listProvider;

    /**
     * These are assert-only null checks that run only with assertions enabled; otherwise a null
     * provider fails later inside a(...).
     */
    public ViewAdapterProviderMembersInjector (Provider<Environment> shared, Provider<ViewAdapter> adapter,
                                               Provider<ListAdapter.ListAdapterProvider> list) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapter != null;
        this.adapterProvider = adapter;
        assert list != null;
        this.listProvider = list;
    }

    public static a.b_2<ViewAdapter.ViewAdapterProvider> create(Provider<Environment> shared,
                                                                Provider<ViewAdapter> adapter,
                                                                Provider<ListAdapter.ListAdapterProvider> list) {
        return new ViewAdapterProviderMembersInjector(shared, adapter, list);
    }

    /**
     * Two strategies are mixed here. shared and listProvider are resolved once at injection.
     * adapterProvider is stored as a Provider, so the target's getAdapter asks it on every call
     * and no ViewAdapter is built during injection.
     */
    public void a(ViewAdapter.ViewAdapterProvider instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = sharedProvider.get();
            instance.adapterProvider = this.adapterProvider;
            instance.listProvider = this.listProvider.get();
        }
    }
}
