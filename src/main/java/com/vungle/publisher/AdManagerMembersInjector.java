/*
 * Fills five dependency fields of an AdManager from Providers held since construction. A null
 * target throws before any field is touched. Otherwise each Provider's get runs once, in field
 * order, so if a later Provider throws, the fields set before it stay set.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdManagerMembersInjector implements a.b_2 {

    private final Provider<Environment> $dbProvider;
    private final Provider<AdapterBase.AdapterBaseConfig> $managerConfigProvider;
    private final Provider<FileStore> $fileStoreProvider;
    private final Provider<Analytics.AnalyticsFactory> $analyticsFactoryProvider;
    private final Provider<Cache.CacheFactory> $cacheFactoryProvider;

    @Override
    public void a(Object obj) {
        injectMembers((AdManager) obj);
    }

    /**
     * All five parameter types differ, so swapping two arguments fails to compile rather than
     * wiring the wrong field.
     */
    public static a.b_2<AdManager> create(Provider<Environment> provider, Provider<AdapterBase.AdapterBaseConfig> provider1, Provider<FileStore> provider2, Provider<Analytics.AnalyticsFactory> provider3, Provider<Cache.CacheFactory> provider4) {
        return new AdManagerMembersInjector(provider, provider1, provider2, provider3, provider4);
    }

    public void injectMembers(AdManager admanager) {
        if (admanager == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The Environment Provider, stored as the db Provider, feeds the field named database.
        admanager.database = $dbProvider.get();
        admanager.managerConfig = $managerConfigProvider.get();
        admanager.fileStore = $fileStoreProvider.get();
        admanager.analyticsFactory = $analyticsFactoryProvider.get();
        admanager.cacheFactory = $cacheFactoryProvider.get();
    }

    public AdManagerMembersInjector(Provider<Environment> provider, Provider<AdapterBase.AdapterBaseConfig> provider1, Provider<FileStore> provider2, Provider<Analytics.AnalyticsFactory> provider3, Provider<Cache.CacheFactory> provider4) {
        assert provider != null;
        $dbProvider = provider;
        assert provider1 != null;
        $managerConfigProvider = provider1;
        assert provider2 != null;
        $fileStoreProvider = provider2;
        assert provider3 != null;
        $analyticsFactoryProvider = provider3;
        assert provider4 != null;
        $cacheFactoryProvider = provider4;
    }
}
