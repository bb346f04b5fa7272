/*
 * Defines AdSession as a CursorEntity typed by InterstitialAd, AdConfig, AdRecord and StreamingAd,
 * and connects the factories its base classes ask for. The session hands InterstitialAdFactory to
 * its base as the ad controller factory. AdSessionFactory supplies AdRecordFactory as the cursor
 * mapper for ad records and its own InterstitialAdFactory as the controller factory. The entity
 * and its factory each hold a separately injected InterstitialAdFactory field. New sessions come
 * from the injected adSessionProvider.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Ad session entity.
 */
public class AdSession extends CursorEntity<AdSession, InterstitialAd, AdConfig, AdRecord, StreamingAd> {

    /*
     * inner classes
     */

    @Override
    protected AssetBase.AssetBaseFactory getAssetBaseFactory() {
        return getAdSessionFactory();
    }

    @Override
    protected BaseAdController.BaseAdControllerFactory getBaseAdControllerFactory() {
        // The interstitial factory acts as the base class's ad controller factory, so controllers
        // for this session come from InterstitialAdFactory.
        return getInterstitialAdFactory();
    }

    /*
     * injectables
     */

    @Inject
    AdSessionFactory adSessionFactory;

    @Inject
    InterstitialAd.InterstitialAdFactory interstitialAdFactory;

    /*
     * constructor
     */

    @Inject
    protected AdSession() {
    }

    /*
     * getters
     */

    protected AdSessionFactory getAdSessionFactory() {
        return adSessionFactory;
    }

    protected InterstitialAd.InterstitialAdFactory getInterstitialAdFactory() {
        return interstitialAdFactory;
    }

    @Singleton
    public static class AdSessionFactory extends CursorEntity.CursorEntityProvider {

        @Inject
        protected AdSessionFactory() {}

        @Inject
        InterstitialAd.InterstitialAdFactory interstitialAdFactory;

        @Inject
        AdRecord.AdRecordFactory adRecordFactory;

        protected AdRecord.AdRecordFactory getAdRecordFactory() {
            return adRecordFactory;
        }

        @Inject
        Provider<AdSession> adSessionProvider;

        protected InterstitialAd.InterstitialAdFactory getInterstitialAdFactory() {
            return interstitialAdFactory;
        }

        protected AdSession getAdSession() {
            // Asks the provider on every call; the base factory reaches this through getAssetBase.
            return adSessionProvider.get();
        }

        @Override
        protected AssetBase getAssetBase() {
            return getAdSession();
        }

        @Override
        protected Entity.EntityCursorMapper getAdRecordCursorMapper() {
            // Ad records attached to a session are mapped from cursors by AdRecordFactory.
            return getAdRecordFactory();
        }

        @Override
        protected BaseAdController.BaseAdControllerFactory getAdControllerFactory() {
            // Returns the factory's own injected field, which is separate from the
            // interstitialAdFactory held by each AdSession.
            return getInterstitialAdFactory();
        }
    }
}
