/*
 * Fills the adLoader field of an AdLoader.AdLoaderBuilder from the Provider given at construction.
 * a casts its Object argument and forwards to injectMembers, which throws on a null target.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdLoaderBuilderMembersInjector implements a.b_2 {

    private final Provider<AdLoader> $adLoaderProvider;

    public static a.b_2<AdLoader.AdLoaderBuilder> create(Provider<AdLoader> provider) {
        return new AdLoaderBuilderMembersInjector(provider);
    }

    @Override
    public void a(Object obj) {
        injectMembers((AdLoader.AdLoaderBuilder) obj);
    }

    public void injectMembers(AdLoader.AdLoaderBuilder adloaderbuilder) {
        if (adloaderbuilder == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The Provider itself is stored rather than one AdLoader taken from it, so the builder can
        // ask for a loader later instead of holding one fetched at injection time.
        adloaderbuilder.adLoader = $adLoaderProvider;
    }

    public AdLoaderBuilderMembersInjector(Provider<AdLoader> provider) {
        assert provider != null;
        $adLoaderProvider = provider;
    }
}
