/*
 * Fills the five dependency fields of a DownloadAdapter: shared environment, adapter config,
 * clock, store and cache, each from its own provider. The providers are stored at construction and
 * asked again on every a(...) call. Each injected adapter therefore gets whatever those providers
 * return at that moment.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class DownloadAdapterMembersInjector implements a.b_2<DownloadAdapter> {
    private final Provider<Environment> sharedProvider;
    private final Provider<AdapterBase.AdapterBaseConfig> adapterConfigProvider;
    private final Provider<Clock> clockProvider;
    private final Provider<Analytics.AnalyticsFactory> storeProvider;
    private final Provider<Cache.CacheFactory> cacheProvider;

    /**
     * These are assert-only null checks that run only with assertions enabled; otherwise a null
     * provider shows up later as a NullPointerException inside a(...).
     */
    public DownloadAdapterMembersInjector(Provider<Environment> shared, Provider<AdapterBase.AdapterBaseConfig> adapterConfig, Provider<Clock> clock, Provider<Analytics.AnalyticsFactory> store, Provider<Cache.CacheFactory> cache) {
        assert shared != null;
        this.sharedProvider = shared;
        assert adapterConfig != null;
        this.adapterConfigProvider = adapterConfig;
        assert clock != null;
        this.clockProvider = clock;
        assert store != null;
        this.storeProvider = store;
        assert cache != null;
        this.cacheProvider = cache;
    }

    public static a.b_2<DownloadAdapter> create(Provider<Environment> shared, Provider<AdapterBase.AdapterBaseConfig> adapterConfig, Provider<Clock> clock, Provider<Analytics.AnalyticsFactory> store, Provider<Cache.CacheFactory> cache) {
        return new DownloadAdapterMembersInjector(shared, adapterConfig, clock, store, cache);
    }

    /**
     * Providers are resolved in field order with one get() each. If, for example, the clock
     * provider throws, shared and adapterConfig are already set, while clock, store and cache keep
     * their previous values.
     */
    public void a(DownloadAdapter instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.shared = this.sharedProvider.get();
            instance.adapterConfig = this.adapterConfigProvider.get();
            instance.clock = this.clockProvider.get();
            instance.store = this.storeProvider.get();
            instance.cache = this.cacheProvider.get();
        }
    }
}
