/*
 * Wires an AdController.AdControllerFactory with an Environment config, the AdController Provider
 * and an EventDao factory. a casts its argument and delegates to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdControllerFactoryMembersInjector implements a.b_2 {

    private final Provider<Environment> $configProvider;
    private final Provider<AdController> $controllerProvider;
    private final Provider<EventDao.EventDaoFactory> $daoFactoryProvider;

    /**
     * Parameter positions map to config, controller Provider and DAO factory; all three types
     * differ.
     */
    public static a.b_2<AdController.AdControllerFactory> create(
            Provider<Environment> provider, Provider<AdController> provider1, Provider<EventDao.EventDaoFactory> provider2) {
        return new AdControllerFactoryMembersInjector(provider, provider1, provider2);
    }

    @Override
    public void a(Object obj) {
        injectMembers((AdController.AdControllerFactory) obj);
    }

    public void injectMembers(AdController.AdControllerFactory adcontrollerfactory) {
        if (adcontrollerfactory == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // config and daoFactory are fetched once, but the controller Provider is stored itself, so
        // newController asks it again on every call instead of reusing one instance fetched here.
        adcontrollerfactory.config = $configProvider.get();
        adcontrollerfactory.controllerProvider = $controllerProvider;
        adcontrollerfactory.daoFactory = $daoFactoryProvider.get();
    }

    public AdControllerFactoryMembersInjector(Provider<Environment> provider, Provider<AdController> provider1, Provider<EventDao.EventDaoFactory> provider2) {
        assert provider != null;
        $configProvider = provider;
        assert provider1 != null;
        $controllerProvider = provider1;
        assert provider2 != null;
        $daoFactoryProvider = provider2;
    }
}
