/*
 * Ties a base controller to AdRootController and EventDao, with records produced by the singleton
 * AdControllerFactory. That factory builds controllers from an injected Provider, so each
 * createRecord call yields whatever the Provider returns. It also supplies the EventDao factory as
 * its base DAO factory.
 */
package com.vungle.publisher;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class AdController extends BaseAdController<AdRootController, AdController, EventDao> {

    @Inject
    AdControllerFactory factory;

    @Override
    protected Record.RecordFactory getRecordFactory() {
        return getFactory();
    }

    @Inject
    AdController() {}

    protected AdControllerFactory getFactory() {
        return factory;
    }

    @Singleton
    public static class AdControllerFactory extends BaseAdController.BaseAdControllerFactory {

        @Inject
        Provider<AdController> controllerProvider;

        @Inject
        EventDao.EventDaoFactory daoFactory;

        @Override
        protected Record createRecord() {
            return newController();
        }

        @Override
        protected BaseDao.BaseDaoFactory getBaseFactory() {
            return getDaoFactory();
        }

        /**
         * Only passes through to the base query with the same selection and arguments, returning a
         * raw List.
         */
        @Override
        public List query(String selection, String[] selectionArgs) {
            return super.query(selection, selectionArgs);
        }

        @Inject
        AdControllerFactory() {}

        protected EventDao.EventDaoFactory getDaoFactory() {
            return daoFactory;
        }

        protected AdController newController() {
            return controllerProvider.get();
        }
    }
}
