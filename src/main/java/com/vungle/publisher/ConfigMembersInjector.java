/*
 * Injects the four dependencies of EndCardBase.Config, each drawn from its own Provider at
 * injection time. The constructor checks the providers for null only with assert statements, which
 * run only when assertions are enabled. create is a static shortcut for the constructor.
 */
package com.vungle.publisher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConfigMembersInjector implements MembersInjector<EndCardBase.Config> {
    private final Provider<AdConfigHolder> configProvider;
    private final Provider<AdSource.AdSourceFactory> sourceProvider;
    private final Provider<Cache.Factory> factoryProvider;
    private final Provider<ReportingService> adProvider;

    public ConfigMembersInjector(Provider<AdConfigHolder> configProvider,
        Provider<AdSource.AdSourceFactory> sourceProvider, Provider<Cache.Factory> factoryProvider,
        Provider<ReportingService> adProvider) {

        assert configProvider != null;
        this.configProvider = configProvider;
        assert sourceProvider != null;
        this.sourceProvider = sourceProvider;
        assert factoryProvider != null;
        this.factoryProvider = factoryProvider;
        assert adProvider != null;
        this.adProvider = adProvider;
    }

    public static MembersInjector<EndCardBase.Config> create(Provider<AdConfigHolder> configProvider,
        Provider<AdSource.AdSourceFactory> sourceProvider, Provider<Cache.Factory> factoryProvider,
        Provider<ReportingService> adProvider) {
        return new ConfigMembersInjector(configProvider, sourceProvider, factoryProvider, adProvider);
    }

    @Override
    public void injectMembers(EndCardBase.Config instance) {
        // A null target is rejected with NullPointerException before any provider is asked.
        // Otherwise get() is called once per provider on each injection, so whether instances are
        // shared depends on each provider's scope.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.config = this.configProvider.get();
            instance.source = this.sourceProvider.get();
            instance.factory = this.factoryProvider.get();
            instance.ad = this.adProvider.get();
        }
    }
}
