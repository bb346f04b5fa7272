/*
 * Represents the streamed video of an ad record and stores its source url along with the fields
 * VideoBase handles. The injected StreamingAdFactory builds instances in two ways. From an
 * AdRecord and its AdRecordPayload, it copies the payload url and tags the asset type. From a
 * database Cursor, it reads back the "url" column that toContentValues writes. Every factory
 * overload the base classes may call casts its arguments and passes them to one
 * StreamingAd-specific method, so the url is handled on each path. The factories are reached only
 * through injected fields, which stay null until injection runs.
 */
package com.vungle.publisher;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Streaming video asset of an {@link AdRecord}. Stores the url the video is streamed from.
 */
public class StreamingAd extends VideoBase<AdRecord> {

    /*
     * package-level properties
     */

    /**
     * Url of the streamed video.
     */
    String url;

    /*
     * inner classes instances
     */

    @Override
    protected AssetBase.AssetBaseFactory getAssetBaseFactory() {
        // Goes through getStreamingAdFactory, so a subclass can change the asset factory by
        // overriding that getter alone.
        return getStreamingAdFactory();
    }

    @Override
    protected Entity.EntityCursorMapper getAdCursorMapper() {
        // The owning ad is mapped by AdRecordFactory, which the base class receives here as its
        // EntityCursorMapper.
        return getAdRecordFactory();
    }

    /*
     * injectables
     */

    @Inject
    StreamingAd.StreamingAdFactory streamingAdFactory;

    @Inject
    AdRecord.AdRecordFactory adRecordFactory;

    /*
     * constructor
     */

    @Inject
    protected StreamingAd() {}


    /*
     * getters
     */

    protected StreamingAdFactory getStreamingAdFactory() {
        return streamingAdFactory;
    }

    protected AdRecord.AdRecordFactory getAdRecordFactory() {
        return adRecordFactory;
    }

    @Override
    public Uri getUri() {
        // Parses the stored url on every call and caches nothing, so a new url is reflected at
        // once.
        return Uri.parse(url);
    }

    /**
     * Maps this object to {@link ContentValues}.
     */
    @Override
    protected ContentValues toContentValues(boolean forUpdate) {
        ContentValues values = super.toContentValues(forUpdate);
        // The "url" key must match the column name CursorReader reads in readFromCursor below, or
        // a saved url would not be read back.
        values.put("url", url);
        return values;
    }

    @Override
    protected StringBuilder toStringBuilder() {
        StringBuilder sb = super.toStringBuilder();
        // Extends the parent's field listing so url shows up in toString output next to the
        // inherited fields.
        appendField(sb, "url", url);
        return sb;
    }

    @Singleton
    protected static class StreamingAdFactory extends VideoBase.VideoBaseFactory {

        /**
         * One value is shared by every instance this factory creates, and createFromRecord copies
         * it onto each new StreamingAd.
         */
        private static final Asset.AssetType assetType = Asset.AssetType.streamingVideo;

        @Inject
        Provider<StreamingAd> adRecordProvider;

        @Inject
        protected StreamingAdFactory() {
        }

        protected StreamingAd getStreamingAd() {
            // Each call asks the injected provider for a StreamingAd; the base factory reaches
            // this through getAssetBase.
            return adRecordProvider.get();
        }

        @Override
        protected Asset.AssetType getAssetType() {
            return StreamingAdFactory.assetType;
        }

        @Override
        protected AssetBase getAssetBase() {
            return getStreamingAd();
        }

        @Override
        protected VideoBase createFromRecord(AdBase adBase, AdBasePayload payload) {
            // Bridge overload: the casts assume the base factory passes only AdRecord and
            // AdRecordPayload here, and any other type throws ClassCastException.
            return createFromRecord((AdRecord) adBase, (AdRecordPayload) payload);
        }

        @Override
        protected MediaBase createFromRecord(Entity entity, AdPayload payload) {
            return createFromRecord((AdRecord) entity, (AdRecordPayload) payload);
        }

        protected StreamingAd createFromRecord(AdRecord adRecord, AdRecordPayload payload) {
            // The parent factory builds the base video; if it returns null, that null is passed
            // straight back and the payload is never read.
            StreamingAd streamingAd = (StreamingAd) super.createFromRecord(adRecord, payload);
            if (streamingAd != null) {
                // If payload.getUrl() returns a stream address, that string is kept in url, and
                // getUri parses it on each later call.
                streamingAd.url = payload.getUrl();
                streamingAd.assetType = assetType;
            }
            return streamingAd;
        }

        @Override
        protected AssetBase readFromCursor(AssetBase assetBase, Cursor cursor, boolean forDownload) {
            // Whichever base signature the parent calls, the cast sends it to the StreamingAd
            // overload, so the url column is read on every path.
            return readFromCursor((StreamingAd) assetBase, cursor, forDownload);
        }

        @Override
        protected VideoBase readFromCursor(VideoBase videoBase, Cursor cursor, boolean forDownload) {
            return readFromCursor((StreamingAd) videoBase, cursor, forDownload);
        }

        @Override
        protected MediaBase readFromCursor(MediaBase mediaBase, Cursor cursor, boolean forDownload) {
            return readFromCursor((StreamingAd) mediaBase, cursor, forDownload);
        }

        protected StreamingAd readFromCursor(StreamingAd streamingAd, Cursor cursor, boolean forDownload) {
            // The parent fills the inherited fields first. Its return value is ignored, and the
            // same streamingAd object is returned once url is added.
            super.readFromCursor(streamingAd, cursor, forDownload);
            streamingAd.url = CursorReader.readString(cursor, "url");
            return streamingAd;
        }
    }

}
