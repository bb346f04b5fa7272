/*
 * Data access for AdController records. Its singleton factory creates DAO instances through an
 * injected Provider and maps each cursor row to an Event built from that row's event column.
 */
package com.vungle.publisher;

import android.database.Cursor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class EventDao extends BaseDao<AdController> {

    @Inject
    EventDaoFactory daoFactory;

    @Override
    protected Record.RecordFactory getRecordFactory() {
        return getDaoFactory();
    }

    @Inject
    EventDao() {}

    protected EventDaoFactory getDaoFactory() {
        return daoFactory;
    }

    @Singleton
    public static class EventDaoFactory extends BaseDao.BaseDaoFactory {
        @Inject
        Provider<EventDao> daoProvider;

        @Override
        protected Record createRecord() {
            return createDao();
        }

        /**
         * Passes straight to the base query with the same selection and arguments.
         */
        @Override
        public List query(String selection, String[] selectionArgs) {
            return super.query(selection, selectionArgs);
        }

        @Inject
        EventDaoFactory() {}

        protected EventDao createDao() {
            return daoProvider.get();
        }

        @Override
        protected Row toEvent(Cursor c) {
            // Only the event column is read; any other columns in the row are ignored by this
            // mapping.
            return new Event(CursorReader.getString(c, "event"));
        }
    }
}
