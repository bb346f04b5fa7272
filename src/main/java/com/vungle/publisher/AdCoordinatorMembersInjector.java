/*
 * Injects seven dependencies into AdCoordinator.AdCoordinatorImpl, each taken from a Provider
 * stored at construction. Unlike the other injectors here, it is typed to AdCoordinatorImpl, so a
 * takes that type directly and holds the injection logic itself, with no separate injectMembers.
 * Each Provider's get runs once per call, in field order.
 */
package com.vungle.publisher;

import com.vungle.publisher.async.AsyncExecutor;
import com.vungle.publisher.env.DeviceInfo;

import javax.inject.Provider;

public final class AdCoordinatorMembersInjector implements a.b_2<AdCoordinator.AdCoordinatorImpl> {

    private final Provider<Database> $databaseProvider;
    private final Provider<Scheduler> $schedulerProvider;
    private final Provider<Network> $networkProvider;
    private final Provider<DeviceInfo> $deviceProvider;
    private final Provider<AsyncExecutor> $executorProvider;
    private final Provider<Logger> $loggerProvider;
    private final Provider<Preferences> $preferencesProvider;

    @Override
    public void a(AdCoordinator.AdCoordinatorImpl adcoordinatorimpl) {
        if (adcoordinatorimpl == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        adcoordinatorimpl.database = $databaseProvider.get();
        adcoordinatorimpl.scheduler = $schedulerProvider.get();
        adcoordinatorimpl.network = $networkProvider.get();
        adcoordinatorimpl.deviceInfo = $deviceProvider.get();
        adcoordinatorimpl.executor = $executorProvider.get();
        adcoordinatorimpl.logger = $loggerProvider.get();
        adcoordinatorimpl.preferences = $preferencesProvider.get();
    }

    /**
     * Parameters map by position to database, scheduler, network, device, executor, logger and
     * preferences. Each type is distinct, so a call with the arguments out of order does not
     * compile.
     */
    public static a.b_2<AdCoordinator.AdCoordinatorImpl> create(Provider<Database> provider, Provider<Scheduler> provider1, Provider<Network> provider2, Provider<DeviceInfo> provider3, Provider<AsyncExecutor> provider4, Provider<Logger> provider5, Provider<Preferences> provider6) {
        return new AdCoordinatorMembersInjector(provider, provider1, provider2, provider3, provider4, provider5, provider6);
    }

    public AdCoordinatorMembersInjector(Provider<Database> provider, Provider<Scheduler> provider1, Provider<Network> provider2, Provider<DeviceInfo> provider3, Provider<AsyncExecutor> provider4, Provider<Logger> provider5, Provider<Preferences> provider6) {
        // Java assert statements run only when assertions are enabled. With them off, a null
        // Provider is accepted here and fails later, inside a.
        assert provider != null;
        $databaseProvider = provider;
        assert provider1 != null;
        $schedulerProvider = provider1;
        assert provider2 != null;
        $networkProvider = provider2;
        assert provider3 != null;
        $deviceProvider = provider3;
        assert provider4 != null;
        $executorProvider = provider4;
        assert provider5 != null;
        $loggerProvider = provider5;
        assert provider6 != null;
        $preferencesProvider = provider6;
    }
}
