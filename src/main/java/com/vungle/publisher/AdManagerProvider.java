/*
 * Creates an AdManager with its package-private constructor and passes it, with the injector given
 * at construction, to a.a.d.a, returning that result. c forwards to get.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdManagerProvider implements c {

    private final a.b_2<AdManager> $membersInjector;

    public AdManager get() {
        return a.a.d.a($membersInjector, new AdManager());
    }

    public static c<AdManager> create(a.b_2<AdManager> membersInjector) {
        return new AdManagerProvider(membersInjector);
    }

    @Override
    public Object c() {
        return get();
    }

    public AdManagerProvider(a.b_2<AdManager> membersInjector) {
        assert membersInjector != null;
        $membersInjector = membersInjector;
    }
}
