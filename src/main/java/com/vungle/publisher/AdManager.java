/*
 * Binds the generic adapter to MraidAd, AdMarkup and MraidAdFactory. AdManagerFactory is a
 * singleton whose provideManager always returns its one injected AdManager.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AdManager extends AdapterBase<MraidAd, AdMarkup, MraidAd.MraidAdFactory> {

    @Inject
    AdManager() {
    }

    @Singleton
    public static class AdManagerFactory extends AdapterBase.AdapterBaseProvider {
        @Inject
        AdManager manager;

        @Inject
        AdManagerFactory() {}

        @Override
        AdapterBase provideManager() {
            return resolveManager();
        }

        AdManager resolveManager() {
            return manager;
        }
    }
}
