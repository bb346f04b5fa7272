/*
 * Injects a ViewAdapter by resolving its shared environment and its ViewAdapterProvider with one
 * get() each.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ViewAdapterMembersInjector implements a.b_2<ViewAdapter> {
    private final Provider<Environment> sharedProvider;
    private final Provider<ViewAdapter.ViewAdapterProvider> adapterProvider;

    public ViewAdapterMembersInjector(Provider<Environment> shared, Provider<ViewAdapter.ViewAdapterProvider> adapter) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapter != null;
        this.adapterProvider = adapter;
    }

    public static a.b_2<ViewAdapter> create(Provider<Environment> shared, Provider<ViewAdapter.ViewAdapterProvider> adapter) {
        return new ViewAdapterMembersInjector(shared, adapter);
    }

    /**
     * A null target throws before any provider is asked. The ViewAdapterProvider is resolved to an
     * object here, so the adapter keeps that one provider from injection onward.
     */
    public void a(ViewAdapter instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = sharedProvider.get();
            instance.provider = adapterProvider.get();
        }
    }
}
