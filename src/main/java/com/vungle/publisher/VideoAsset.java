/*
 * A locally stored video belonging to an Ad. Its source URL, id, path and download or readiness
 * checks are delegated to an AssetFile held in assetStore, while the checksum is kept on the asset
 * itself. The singleton factory builds videos either from an AdSpec, copying the checksum, URL and
 * video id, or from a database cursor. New instances come from createAsset, which attaches
 * assetStore before use. The checksum is written by toContentValues, read back by fromCursor and
 * included by buildDescription, alongside the asset-file data.
 */
package com.vungle.publisher;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class VideoAsset extends VideoBase<Ad> implements AssetFile.Holder<Ad> {

    @Override
    protected AssetBase.Factory getFactoryType() {
        return getVideoFactory();
    }

    @Override
    protected AdModel.Factory getAdFactory() {
        return getAdFactoryField();
    }

    /**
     * Set only by Factory.createAsset, and every file-related method below dereferences it.
     */
    AssetFile assetStore;
    String checksum;

    @Singleton
    protected static class Factory extends VideoBase.Factory {
        private static final Asset.AssetType DEFAULT_TYPE = Asset.AssetType.localVideo;

        @Override
        protected AssetBase newInstance() {
            return createAsset();
        }

        @Override
        protected AssetBase fromCursor(AssetBase asset, Cursor cursor, boolean deep) {
            return fromCursor((VideoAsset) asset, cursor, deep);
        }

        @Override
        protected VideoBase fromCursor(VideoBase video, Cursor cursor, boolean deep) {
            return fromCursor((VideoAsset) video, cursor, deep);
        }

        @Override
        protected VideoBase createFromSpec(AdBase ad, AdBaseSpec spec) {
            return createFromAd((Ad) ad, (AdSpec) spec);
        }

        @Override
        protected AdAsset createFromSpec(AdModel ad, AdModelSpec spec) {
            return createFromAd((Ad) ad, (AdSpec) spec);
        }

        @Override
        protected AdAsset fromCursor(AdAsset asset, Cursor cursor, boolean deep) {
            return fromCursor((VideoAsset) asset, cursor, deep);
        }

        @Inject
        protected Factory() {
        }

        @Inject
        AssetFile.AssetFileFactory fileFactory;

        @Inject
        Provider<VideoAsset> assetProvider;

        @Override
        protected Asset.AssetType getType() {
            return DEFAULT_TYPE;
        }

        /**
         * The base factory may return null; in that case the spec data is not applied and null is
         * returned.
         */
        protected VideoAsset createFromAd(Ad ad, AdSpec spec) {
            VideoAsset videoAsset = (VideoAsset) super.createFromSpec(ad, spec);
            if (videoAsset != null) {
                videoAsset = applyAdData(videoAsset, spec);
            }
            return videoAsset;
        }

        /**
         * Copies spec data onto the video. setSource and setId write through to assetStore rather
         * than to fields of this class.
         */
        private VideoAsset applyAdData(VideoAsset video, AdSpec spec) {
            video.checksum = spec.getChecksum();
            video.setSource(spec.getVideoUrl());
            video.setId(spec.getVideoId());
            video.type = DEFAULT_TYPE;

            return video;
        }

        /**
         * Reads the base columns, then lets assetStore read its own columns from the same row,
         * then reads the checksum column. assetStore must already be attached, as createAsset
         * does.
         */
        protected VideoAsset fromCursor(VideoAsset video, Cursor cursor, boolean deep) {
            super.fromCursor(video, cursor, deep);

            video.assetStore.readCursor(cursor);
            video.checksum = CursorUtils.getString(cursor, "checksum");
            return video;
        }

        protected VideoAsset createAsset() {
            VideoAsset video = assetProvider.get();
            video.assetStore = fileFactory.create(video);
            return video;
        }
    }

    @Inject
    protected VideoAsset() {
    }

    @Inject
    Ad.Factory adFactory;
    @Inject
    VideoAsset.Factory videoFactory;

    protected VideoAsset.Factory getVideoFactory() {
        return videoFactory;
    }

    protected Ad.Factory getAdFactoryField() {
        return adFactory;
    }

    @Override
    public String getFileName() {
        // Built from type and extension; for example, a localVideo type gives localVideo.mp4.
        return getType() + "." + getExtension();
    }

    @Override
    public String getSourceUrl() {
        return assetStore.getSourceUrl();
    }

    public void setSource(String url) {
        assetStore.setSourceUrl(url);
    }

    @Override
    public void setId(Integer id) {
        assetStore.setId(id);
    }

    @Override
    public String getFilePath() {
        return assetStore.getPath();
    }

    @Override
    public Uri getUri() {
        // Wraps the asset-file path as a file Uri. A null path would make the File constructor
        // throw.
        return Uri.fromFile(new File(getFilePath()));
    }

    @Override
    public boolean isDownloaded() {
        return assetStore.isDownloaded();
    }

    @Override
    public boolean isReady() {
        return assetStore.isReady();
    }

    @Override
    public boolean isStreaming() {
        return assetStore.isStreaming();
    }

    @Override
    public boolean isPrepared() {
        // supportsStreaming returns true in this class, so the result equals
        // assetStore.isPrepared() unless a subclass overrides it.
        return assetStore.isPrepared() && supportsStreaming();
    }

    @Override
    public boolean isValid() {
        return assetStore.isValid();
    }

    boolean supportsStreaming() { return true; }

    @Override
    protected ContentValues toContentValues(boolean clearPk) {
        // Adds the asset-file columns and the checksum to the base values. The checksum column
        // name must match the one fromCursor reads.
        ContentValues values = super.toContentValues(clearPk);

        assetStore.writeContentValues(values);
        values.put("checksum", checksum);

        return values;
    }

    @Override
    protected StringBuilder buildDescription() {
        StringBuilder sb = super.buildDescription();

        assetStore.appendDescription(sb);
        appendField(sb, "checksum", checksum);

        return sb;
    }

    public String getExtension() {
        // Fixed extension used by getFileName.
        return "mp4";
    }
}
