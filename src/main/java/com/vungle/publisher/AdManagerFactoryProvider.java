/*
 * Builds a new AdManager.AdManagerFactory on every get call and passes it, with the stored
 * injector, through a.a.d.a. c returns get's result. The constructor asserts that the injector is
 * non-null, but only when assertions are enabled.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdManagerFactoryProvider implements c {

    private final a.b_2<AdManager.AdManagerFactory> $membersInjector;

    public AdManager.AdManagerFactory get() {
        return a.a.d.a($membersInjector, new AdManager.AdManagerFactory());
    }

    public static c<AdManager.AdManagerFactory> create(a.b_2<AdManager.AdManagerFactory> membersInjector) {
        return new AdManagerFactoryProvider(membersInjector);
    }

    @Override
    public Object c() {
        return get();
    }

    public AdManagerFactoryProvider(a.b_2<AdManager.AdManagerFactory> membersInjector) {
        assert membersInjector != null;
        $membersInjector = membersInjector;
    }
}
