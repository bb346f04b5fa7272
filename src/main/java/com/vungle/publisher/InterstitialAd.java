/*
 * Defines InterstitialAd as a ViewEntity typed with AdSession and AdConfig. Its factory draws
 * instances from an injected provider and offers AdConfigFactory as its BaseDaoFactory. The entity
 * reaches that factory only through the injected interstitialAdFactory field, which the base class
 * gets from getAssetBaseFactory.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * View entity for interstitial ad displays.
 */
public class InterstitialAd extends ViewEntity<AdSession, InterstitialAd, AdConfig> {
    
    /*
     * inner classes
     */

    @Override
    protected AssetBase.AssetBaseFactory getAssetBaseFactory() {
        return getInterstitialAdFactory();
    }

    /*
     * injectables
     */

    @Inject
    InterstitialAdFactory interstitialAdFactory;

    /*
     * constructor
     */

    @Inject
    protected InterstitialAd() {}

    /*
     * getters
     */

    protected InterstitialAdFactory getInterstitialAdFactory() {
        return interstitialAdFactory;
    }

    @Singleton
    static class InterstitialAdFactory extends ViewEntity.ViewEntityProvider {

        @Inject
        Provider<InterstitialAd> interstitialAdProvider;

        @Inject
        AdConfig.AdConfigFactory adConfigFactory;

        @Inject
        protected InterstitialAdFactory() {}

        protected AdConfig.AdConfigFactory getAdConfigFactory() {
            return adConfigFactory;
        }

        protected InterstitialAd getInterstitialAd() {
            // Asks the provider on every call; getAssetBase below is how the base factory reaches
            // this.
            return interstitialAdProvider.get();
        }

        @Override
        protected AssetBase getAssetBase() {
            return getInterstitialAd();
        }

        @Override
        protected BaseDao.BaseDaoFactory getBaseDaoFactory() {
            // Whatever the base class does with a BaseDaoFactory for interstitial ads is done with
            // the injected AdConfigFactory.
            return getAdConfigFactory();
        }
    }

}
