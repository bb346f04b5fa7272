/*
 * Root record for the ad pipeline, typed over AdRootController, AdController, EventDao and
 * MraidAd. Its singleton AdRootControllerFactory holds the MraidAd factory, the AdController
 * factory and a Provider of roots. The root reaches the controller factory only through that root
 * factory, so the factory field must be injected before getControllerFactory or
 * getControllerFactoryBase is called.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class AdRootController extends BaseRootController<AdRootController, AdController, EventDao, MraidAd>
        implements LongCallback {

    @Inject
    AdRootControllerFactory factory;

    @Override
    protected Record.RecordFactory getRecordFactory() {
        return getRootFactory();
    }

    @Override
    protected BaseAdController.BaseAdControllerFactory getControllerFactoryBase() {
        return getControllerFactory();
    }

    @Inject
    AdRootController() {}

    protected AdController.AdControllerFactory getControllerFactory() {
        // Goes through the root factory rather than holding its own reference, so both accessors
        // give back the instance that the root factory holds.
        return factory.getControllerFactoryRef();
    }

    protected AdRootControllerFactory getRootFactory() {
        return factory;
    }

    @Override
    public void onValue(Long value) {
    }

    @Singleton
    public static class AdRootControllerFactory extends BaseRootController.BaseRootControllerFactory {

        @Inject
        MraidAd.MraidAdFactory recordFactory;

        @Inject
        AdController.AdControllerFactory controllerFactory;

        @Inject
        Provider<AdRootController> rootProvider;

        @Override
        protected Record createRecord() {
            return createRoot();
        }

        @Override
        protected Entity.EntityFactory getAdEntityFactory() {
            return getAdFactory();
        }

        @Override
        protected BaseAdController.BaseAdControllerFactory resolveControllerFactory() {
            // Returns the same object as getControllerFactoryRef, so the base class and the root
            // work with one controller factory.
            return getControllerFactoryRef();
        }

        @Inject
        AdRootControllerFactory() {}

        protected MraidAd.MraidAdFactory getAdFactory() {
            return recordFactory;
        }

        protected AdController.AdControllerFactory getControllerFactoryRef() {
            return controllerFactory;
        }

        protected AdRootController createRoot() {
            return rootProvider.get();
        }
    }
}
