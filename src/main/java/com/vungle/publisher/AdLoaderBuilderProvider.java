/*
 * Supplies new AdLoader.AdLoaderBuilder instances. get builds one with the no-arg constructor and
 * passes it, together with the stored injector, to a.a.d.a, returning that result. c only forwards
 * to get.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdLoaderBuilderProvider implements c {

    private final a.b_2<AdLoader.AdLoaderBuilder> $membersInjector;

    public AdLoader.AdLoaderBuilder get() {
        return a.a.d.a($membersInjector, new AdLoader.AdLoaderBuilder());
    }

    public static c<AdLoader.AdLoaderBuilder> create(a.b_2<AdLoader.AdLoaderBuilder> membersInjector) {
        return new AdLoaderBuilderProvider(membersInjector);
    }

    @Override
    public Object c() {
        return get();
    }

    public AdLoaderBuilderProvider(a.b_2<AdLoader.AdLoaderBuilder> membersInjector) {
        assert membersInjector != null;
        $membersInjector = membersInjector;
    }
}
