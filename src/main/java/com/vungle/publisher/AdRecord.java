/*
 * Models an ad whose video is a StreamingAd, and links it to the factories that create, map and
 * report it. AdRecordFactory creates records from an AdRecordPayload and marks each one ready. It
 * also supplies StreamingAdFactory as the video factory and ReportFactory for reports, and tags
 * records with the "ad" type name and the vungle_streaming source. Every factory hook on the
 * record goes through getAdRecordFactory, so one injected field fills all three roles.
 */
package com.vungle.publisher;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Ad record of a streaming ad.
 */
public class AdRecord extends AdBase<AdRecord, StreamingAd, AdRecordPayload> {

    /*
     * inner classes
     */

    @Override
    protected AssetBase.AssetBaseFactory getAssetBaseFactory() {
        // Calls getRecordFactory, which calls getAdRecordFactory in turn, so all three base-class
        // hooks end at the same injected field.
        return getRecordFactory();
    }

    @Override
    protected Entity.EntityCursorMapper getEntityCursorMapper() {
        return getAdRecordFactory();
    }

    @Override
    protected AdBase.AdBaseFactory getAdBaseFactory() {
        return getAdRecordFactory();
    }

    /*
     * injectables
     */

    @Inject
    AdRecordFactory adRecordFactory;

    /*
     * constructor
     */

    @Inject
    protected AdRecord() {
    }

    /*
     * getters
     */

    protected AdRecordFactory getAdRecordFactory() {
        return adRecordFactory;
    }

    protected AdRecordFactory getRecordFactory() {
        return getAdRecordFactory();
    }


    @Override
    protected boolean isReportable() {
        // Returns true for every AdRecord, whatever its state or payload.
        return true;
    }

    @Singleton
    public static class AdRecordFactory extends AdBase.AdBaseFactory {

        @Inject
        Provider<AdRecord> adRecordProvider;

        @Inject
        StreamingAd.StreamingAdFactory streamingAdFactory;

        @Inject
        Report.ReportFactory reportFactory;

        @Inject
        AdRecordFactory() {
        }

        public AdRecord create(AdRecordPayload payload) {
            // The parent builds the record, and the cast assumes it produced an AdRecord.
            AdRecord adRecord = (AdRecord) super.create(payload);
            // Every record created from a payload starts in the ready state, and both bridge
            // overloads below route here, so no creation path skips this step.
            adRecord.setState(Entity.EntityState.ready);
            return adRecord;
        }

        protected AdRecord getAdRecord() {
            return adRecordProvider.get();
        }

        @Override
        protected AssetBase getAssetBase() {
            return getAdRecord();
        }

        @Override
        public Entity create(AdPayload source) {
            // Casts to AdRecordPayload, so any other payload type throws ClassCastException before
            // creation begins.
            return create((AdRecordPayload) source);
        }

        @Override
        public AdBase create(AdBasePayload source) {
            return create((AdRecordPayload) source);
        }

        @Override
        protected String getAdTypeName() {
            // Fixed type name for records built by this factory, handed to the base factory on
            // request.
            return "ad";
        }

        @Override
        protected ReportBase.ReportBaseFactory getReportBaseFactory() {
            return getReportFactory();
        }

        protected Report.ReportFactory getReportFactory() {
            return reportFactory;
        }

        protected StreamingAd.StreamingAdFactory getStreamingAdFactory() {
            return streamingAdFactory;
        }

        @Override
        protected VideoBase.VideoBaseFactory getVideoBaseFactory() {
            return getStreamingAdFactory();
        }

        @Override
        protected AdSource getAdSource() {
            // Every record from this factory reports vungle_streaming as its source.
            return AdSource.vungle_streaming;
        }
    }

}
