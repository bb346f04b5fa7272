/*
 * Builds an AdController.AdControllerFactory on every get call, passing the new object and the
 * injector kept since construction to a.a.d.a. c forwards to get. The constructor's non-null check
 * on the injector runs only when Java assertions are enabled.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdControllerFactoryProvider implements c {

    private final a.b_2<AdController.AdControllerFactory> $membersInjector;

    public AdController.AdControllerFactory get() {
        return a.a.d.a($membersInjector, new AdController.AdControllerFactory());
    }

    public static c<AdController.AdControllerFactory> create(a.b_2<AdController.AdControllerFactory> membersInjector) {
        return new AdControllerFactoryProvider(membersInjector);
    }

    @Override
    public Object c() {
        return get();
    }

    public AdControllerFactoryProvider(a.b_2<AdController.AdControllerFactory> membersInjector) {
        assert membersInjector != null;
        $membersInjector = membersInjector;
    }
}
