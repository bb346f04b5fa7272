/*
 * Sets an AdController's config and factory fields from two Providers, both resolved to concrete
 * instances at injection time. a casts its argument and forwards to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdControllerMembersInjector2 implements a.b_2 {

    private final Provider<Environment> $configProvider;
    private final Provider<AdController.AdControllerFactory> $controllerFactoryProvider;

    @Override
    public void a(Object obj) {
        injectMembers((AdController) obj);
    }

    public static a.b_2<AdController> create(Provider<Environment> provider, Provider<AdController.AdControllerFactory> provider1) {
        return new AdControllerMembersInjector2(provider, provider1);
    }

    public void injectMembers(AdController adcontroller) {
        if (adcontroller == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        adcontroller.config = $configProvider.get();
        // AdControllerFactory's injector stores its AdController Provider without calling it, so
        // filling the factory field here does not itself build another AdController.
        adcontroller.factory = $controllerFactoryProvider.get();
    }

    public AdControllerMembersInjector2(Provider<Environment> provider, Provider<AdController.AdControllerFactory> provider1) {
        assert provider != null;
        $configProvider = provider;
        assert provider1 != null;
        $controllerFactoryProvider = provider1;
    }
}
