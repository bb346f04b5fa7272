/*
 * Sets an AdManagerFactory's manager field from a Provider of AdManager. a casts an Object and
 * delegates to injectMembers, which throws on a null target.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdManagerFactoryMembersInjector implements a.b_2 {

    private final Provider<AdManager> $managerProvider;

    public static a.b_2<AdManager.AdManagerFactory> create(Provider<AdManager> provider) {
        return new AdManagerFactoryMembersInjector(provider);
    }

    @Override
    public void a(Object obj) {
        injectMembers((AdManager.AdManagerFactory) obj);
    }

    public void injectMembers(AdManager.AdManagerFactory admanagerfactory) {
        if (admanagerfactory == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The AdManager is fetched once, at injection, so provideManager keeps returning this same
        // instance unless the field is assigned again.
        admanagerfactory.manager = $managerProvider.get();
    }

    public AdManagerFactoryMembersInjector(Provider<AdManager> provider) {
        assert provider != null;
        $managerProvider = provider;
    }
}
