/*
 * Gives ContentEntity a concrete CacheAd type. Its injected CacheAdFactory is handed to the base
 * class as the asset factory, and that factory in turn gets CacheAd objects from an injected
 * provider through getAssetBase.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * {@link ContentEntity} with its own singleton factory.
 */
public class CacheAd extends ContentEntity {

    /*
     * inner classes
     */

    @Override
    protected AssetBase.AssetBaseFactory getAssetBaseFactory() {
        return getCacheAdFactory();
    }

    /*
     * injectables
     */

    @Inject
    CacheAdFactory cacheAdFactory;

    /*
     * constructor
     */

    @Inject
    CacheAd() {
    }

    /*
     * getters
     */

    protected CacheAdFactory getCacheAdFactory() {
        return cacheAdFactory;
    }

    @Singleton
    static class CacheAdFactory extends ContentEntity.ContentEntityProvider {

        @Inject
        Provider<CacheAd> cacheAdProvider;

        @Inject
        CacheAdFactory() {}

        protected CacheAd getCacheAd() {
            // Asks the provider on every call rather than keeping one CacheAd.
            return cacheAdProvider.get();
        }

        @Override
        protected AssetBase getAssetBase() {
            return getCacheAd();
        }
    }
}
