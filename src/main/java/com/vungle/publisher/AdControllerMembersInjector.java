/*
 * Fills six dependency fields of a PostRollAsset, calling get() once on each of six providers.
 * Every provider is passed in through create or the constructor and kept for the injector's whole
 * life. The injector caches no resolved objects, so each call to a(...) asks all six providers
 * again. Whether two PostRollAsset instances end up sharing the same objects therefore depends on
 * how those providers are scoped.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdControllerMembersInjector implements a.b_2<PostRollAsset> {
    private final Provider<Environment> sharedProvider;
    private final Provider<Adapter.AdapterProvider> adapterProvider;
    private final Provider<AdLoader> eventTrackerProvider;
    private final Provider<Ad.Factory> reportProvider;
    private final Provider<PostRollAsset.Factory> controllerProvider;
    private final Provider<Analytics2.AnalyticsProvider> analyticsProvider;

    /**
     * These null checks are assert statements, so they run only when assertions are enabled;
     * otherwise a null provider is first noticed as a NullPointerException inside a(...).
     */
    public AdControllerMembersInjector(Provider<Environment> shared, Provider<Adapter.AdapterProvider> adapter, Provider<AdLoader> eventTracker,
                                       Provider<Ad.Factory> report, Provider<PostRollAsset.Factory> controller, Provider<Analytics2.AnalyticsProvider> analytics) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapter != null;
        this.adapterProvider = adapter;
        assert eventTracker != null;
        this.eventTrackerProvider = eventTracker;
        assert report != null;
        this.reportProvider = report;
        assert controller != null;
        this.controllerProvider = controller;
        assert analytics != null;
        this.analyticsProvider = analytics;
    }

    public static a.b_2<PostRollAsset> create(Provider<Environment> shared, Provider<Adapter.AdapterProvider> adapter, Provider<AdLoader> eventTracker, Provider<Ad.Factory> report, Provider<PostRollAsset.Factory> controller, Provider<Analytics2.AnalyticsProvider> analytics) {
        return new AdControllerMembersInjector(shared, adapter, eventTracker, report, controller, analytics);
    }

    /**
     * A null target throws before any provider is asked. The field names do not match the provider
     * names: reportProvider fills adFactory, controllerProvider fills factory and
     * analyticsProvider fills urlFactory.
     */
    public void a(PostRollAsset instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = this.sharedProvider.get();
            instance.adapter = this.adapterProvider.get();
            instance.eventTracker = this.eventTrackerProvider.get();
            instance.adFactory = this.reportProvider.get();
            instance.factory = this.controllerProvider.get();
            instance.urlFactory = this.analyticsProvider.get();
        }
    }
}
