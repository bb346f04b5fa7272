/*
 * Defines AdConfig as a ListEntity of InterstitialAd objects. Its singleton-annotated
 * AdConfigFactory draws new AdConfig objects from an injected provider and gives them to the base
 * factory through getAssetBase. The entity returns that factory to its base class via
 * getAssetBaseFactory.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Ad configuration entity.
 */
public class AdConfig extends ListEntity<InterstitialAd> {
    
    /*
     * inner classes
     */

    @Override
    protected AssetBase.AssetBaseFactory getAssetBaseFactory() {
        return getAdConfigFactory();
    }

    /*
     * injectables
     */

    @Inject
    AdConfigFactory adConfigFactory;

    /*
     * constructor
     */

    @Inject
    protected AdConfig() {}

    /*
     * getters
     */

    protected AdConfigFactory getAdConfigFactory() {
        return adConfigFactory;
    }

    @Singleton
    static class AdConfigFactory extends ListEntity.ListEntityProvider {

        @Inject
        Provider<AdConfig> adConfigProvider;

        @Inject
        protected AdConfigFactory() {}

        protected AdConfig getAdConfig() {
            // Asks the provider on every call rather than keeping one AdConfig.
            return adConfigProvider.get();
        }

        @Override
        protected AssetBase getAssetBase() {
            return getAdConfig();
        }
    }

}
