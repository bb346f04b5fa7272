/*
 * Defines a database-backed record bound to a report (Ad) that carries a DownloadTracker and a
 * download end time. The nested singleton DownloadRecordProvider reads records from a Cursor and
 * adds download_end_millis after the base fields. Its bindReport attaches a new tracker built from
 * the record. Once bound, the record forwards Long callbacks to its tracker and lets the tracker
 * add its columns when converted to ContentValues.
 */
package com.vungle.publisher;

import android.content.ContentValues;
import android.database.Cursor;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class DownloadRecord
        extends CursorEntity<DownloadRecord, ViewAdapter, ListAdapter, Ad, VideoAsset>
        implements LongCallback {

    /*
     * Injected dependencies
     */

    @Inject
    protected DownloadRecord() {
    }

    @Inject
    DownloadRecordProvider provider;

    @Override
    protected DownloadRecordProvider getProvider() {
        return provider;
    }

    @Inject
    ViewAdapter.ViewAdapterProvider viewAdapterProvider;

    @Override
    protected ViewAdapter.ViewAdapterProvider getViewAdapterProvider() {
        return viewAdapterProvider;
    }

    /*
     * Runtime dependencies
     */

    DownloadTracker tracker;

    /**
     * Requires bindReport to have run for this record. The tracker is only assigned there, so
     * before that this call throws NullPointerException.
     */
    @Override
    public void onValue(Long value) {
        tracker.setValue(value);
    }

    /*
     * Data conversion
     */

    @Override
    protected ContentValues toContentValues(boolean update) {
        // The base class fills the values first and the tracker writes afterwards, so any key the
        // tracker puts replaces a same-named key from super. This needs a bound tracker, just like
        // onValue.
        ContentValues values = super.toContentValues(update);
        tracker.writeTo(values);
        return values;
    }

    /*
     * Debugging
     */

    @Override
    public StringBuilder buildDescription() {
        // Adds download_end_millis to the base description, using the value that readCursor loads
        // from the column of the same name.
        StringBuilder recordDesc = super.buildDescription();
        appendField(recordDesc, "download_end_millis", downloadEndMillis);
        return recordDesc;
    }

    /*
     * Inner classes
     */

    @Singleton
    public static class DownloadRecordProvider
            extends
            CursorEntityProvider<DownloadRecord, ViewAdapter, ListAdapter, Ad, VideoAsset> {

        /*
         * Injected dependencies
         */

        @Inject
        protected DownloadRecordProvider() {
        }

        @Inject
        Ad.Factory reportProvider;

        protected Ad.Factory getReportProvider() {
            return reportProvider;
        }

        @Inject
        ViewAdapter.ViewAdapterProvider viewAdapterProvider;

        protected ViewAdapter.ViewAdapterProvider getViewAdapterProvider() {
            return viewAdapterProvider;
        }

        @Inject
        Provider<DownloadRecord> adapterProvider;

        @Override
        protected DownloadRecord getAdapter() {
            return adapterProvider.get();
        }

        @Inject
        DownloadTracker.DownloadTrackerProvider trackerProvider;

        /*
         * Data conversion
         */

        @Override
        protected DownloadRecord readCursor(DownloadRecord record, Cursor cursor, boolean bind) {
            // Base fields are read first and the bind flag is passed only to super; the end time
            // is then read from its own column.
            super.readCursor(record, cursor, bind);

            // set download record finish time from the cursor
            record.downloadEndMillis = CursorReader.getLong(cursor, "download_end_millis");

            return record;
        }

        @Override
        protected DownloadRecord bindReport(DownloadRecord record, Ad report, boolean existing) {
            super.bindReport(record, report, existing);

            // The base bindReport runs first, then a new tracker is created from the record,
            // replacing any tracker from an earlier bind.
            record.tracker = trackerProvider.create(record);

            return record;
        }
    }
}
