/*
 * Models a locally sourced ad made of an optional video and an optional post-roll, together with a
 * singleton factory that builds ads either from an AdSpec or from a database cursor. Both build
 * paths attach an AdConfigInstance to the ad, and setState depends on it because each status
 * change is forwarded to that config. The post-roll is loaded lazily through
 * Factory.getOrCreatePostRoll and cached on the ad with a flag, so getPostRoll, getAssets and
 * validate share one lookup. Injected providers and factories supply new ads, ids and child
 * assets.
 */
package com.vungle.publisher;

import android.database.Cursor;

import com.vungle.publisher.log.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class Ad extends AdBase<Ad, VideoAsset, AdSpec> implements Cacheable {

    @Override
    protected AssetBase.Factory getFactoryType() {
        return getPlainFactory();
    }

    @Singleton
    public static class Factory extends AdBase.Factory implements SpecFactory<Ad, AdSpec> {

        @Override
        public AdModel.Factory getFactory() {
            return getSelfFactory();
        }

        @Override
        protected AssetBase newInstance() {
            return createAd();
        }

        @Override
        protected AdBase fromCursor(AdBase ad, Cursor cursor, boolean deep) {
            return fromCursor((Ad) ad, cursor, deep);
        }

        /**
         * Builds an ad from a spec. The base factory fills the common fields, the string from
         * idProvider becomes the parent path, a post-roll is built from the spec (null when the
         * spec has no post-roll URL), and the config is attached. Config must be set before
         * setState(aware), because setState calls config.onStatusChanged. postRollCreated stays
         * false here, so the first getPostRoll call still queries by ad id and replaces this
         * field.
         */
        public Ad createAd(AdSpec spec) {
            Ad ad = (Ad) super.createFromSpec(spec);
            ad.setParentPath(idProvider.get());
            ad.postRoll = postRollFactory.createPostRoll(ad, spec, Asset.AssetType.postRoll);
            ad.config = configFactory.create(ad);
            ad.setState(AssetStatus.aware);
            return ad;
        }

        @Override
        protected AdSource getAdSource() {
            return AdSource.vungle_local;
        }

        protected Ad createAd() {
            return adProvider.get();
        }

        @Override
        protected AssetBase fromCursor(AssetBase instance, Cursor cursor, boolean deep) {
            return fromCursor((Ad) instance, cursor, deep);
        }

        @Override
        protected VideoBase.Factory getAssetFactory() {
            return getVideoFactoryField();
        }

        @Override
        protected ArchiveBase.Factory getArchiveFactory() {
            return getTrackerFactory();
        }

        @Override
        public AdBase createFromSpec(AdBaseSpec spec) {
            return createAd((AdSpec) spec);
        }

        @Override
        public AdModel createFromSpec(AdModelSpec spec) {
            return createAd((AdSpec) spec);
        }

        @Override
        protected AdModel fromCursor(AdModel ad, Cursor cursor, boolean deep) {
            return fromCursor((Ad) ad, cursor, deep);
        }

        @Override
        public EndCardBase createEndCardBase() {
            return createEndCard();
        }

        @Inject
        Provider<String> idProvider;
        @Inject
        Provider<Ad> adProvider;
        @Inject
        PostRollAsset.Factory postRollFactory;
        @Inject
        VideoAsset.Factory videoFactory;
        @Inject
        EndCard.Factory endCardFactory;
        @Inject
        AdConfigInstance.Factory configFactory;
        @Inject
        Tracker.Factory trackerFactory;

        @Inject
        Factory() {
        }

        public Ad.Factory getSelfFactory() {
            return this;
        }

        protected VideoAsset.Factory getVideoFactoryField() {
            return videoFactory;
        }

        protected Tracker.Factory getTrackerFactory() {
            return trackerFactory;
        }

        /**
         * Restores an ad from a database row: base columns first, then parent_path, then a newly
         * created config. When deep is true, the post-roll is loaded at once with deep=true.
         * Otherwise it waits for the first getPostRoll call, which loads it with deep=false.
         */
        protected Ad fromCursor(Ad ad, Cursor cursor, boolean deep) {
            super.fromCursor(ad, cursor, deep);

            ad.setParentPath(CursorUtils.getString(cursor, "parent_path"));
            ad.config = configFactory.create(ad);

            if (deep) {
                getOrCreatePostRoll(ad, deep);
            }

            return ad;
        }

        /**
         * Once postRollCreated is set, the cached post-roll is returned even if it is null, so an
         * ad with no post-roll row is queried only once. The deep flag only affects that first
         * lookup. The lookup casts ad.id to String.
         */
        PostRollAsset getOrCreatePostRoll(Ad ad, boolean deep) {
            if (ad.postRollCreated) {
                return ad.postRoll;
            } else {
                PostRollAsset postRoll = (PostRollAsset) postRollFactory.findByAdId((String) ad.id,
                    Asset.AssetType.postRoll,
                    deep);
                ad.postRoll = postRoll;
                ad.postRollCreated = true;
                return postRoll;
            }
        }

        /**
         * Passes this factory to the end-card factory, so the end card is created against the Ad
         * factory.
         */
        public EndCard createEndCard() {
            return (EndCard) endCardFactory.create(this);
        }
    }

    @Inject
    protected Ad() {
    }

    @Inject
    Ad.Factory factory;

    protected Factory getPlainFactory() {
        return getFactory();
    }

    public Ad.Factory getFactory() {
        return factory;
    }

    @Override
    public AdModel getSelfAsset() {
        return getSelf();
    }

    @Override
    public AdModel.Factory getAdFactory() {
        return getFactory();
    }

    /**
     * Casts the stored id to String, so ad ids are expected to be strings.
     */
    @Override
    public String getAdId() {
        return (String) super.getId();
    }

    @Override
    public Object getExtensionValue() {
        return getExtension();
    }

    @Override
    public AdBase.Factory getAdBaseFactory() {
        return getFactory();
    }

    /**
     * postRoll holds the cached lookup result. postRollCreated records that the lookup has been
     * attempted, which is what lets a null result count as cached.
     */
    PostRollAsset postRoll;
    boolean postRollCreated;

    public PostRollAsset getPostRoll() {
        // lazy load via factory
        return factory.getOrCreatePostRoll(this, false);
    }

    /**
     * Receives every status change made through setState, so it must be non-null before setState
     * is first called.
     */
    public AdConfigInstance config;

    /**
     * Collects the assets to prepare, video first and then post-roll, and skips any that are
     * absent. The getPostRoll call may trigger the one-time database lookup. An empty list means
     * the ad has neither asset.
     */
    @Override
    public List<Preparable<Ad>> getAssets() {
        List<Preparable<Ad>>
            assets =
            new ArrayList<Preparable<Ad>>();

        VideoAsset video = (VideoAsset) getVideo();
        if (video != null) {
            assets.add(video);
        }

        PostRollAsset postRoll = getPostRoll();
        if (postRoll != null) {
            assets.add(postRoll);
        }

        return assets;
    }

    @Override
    public void setState(AssetStatus newStatus) {
        // The old status is read before super.setState overwrites it, so the config receives both
        // values. For example, moving from aware to invalid reports (aware, invalid).
        AssetStatus pendingPrevious = this.status;

        super.setState(newStatus);
        config.onStatusChanged(pendingPrevious, newStatus);
    }


    /**
     * Checks that at least one asset is present; otherwise marks the ad invalid.
     */
    @Override
    public boolean validate() {
        boolean isValid = false;

        VideoAsset video = this.getVideo();
        PostRollAsset postRoll = this.getPostRoll();
        boolean hasVideo = video != null;
        boolean hasPostRoll = postRoll != null;

        if (hasVideo || hasPostRoll) {
            isValid = true;
        }

        String tag = getLogTag();
        if (isValid) {
            if (hasVideo) {
                Logger.log("VunglePrepare", tag + " has " + Asset.AssetType.localVideo + ": " + video.getSourceUrl());
            }

            if(hasPostRoll) {
                Logger.log("VunglePrepare", tag + " has " + Asset.AssetType.postRoll + ": " + postRoll.getSourceUrl());
            }
        } else {
            // Going through setState means the config is also told that the ad became invalid.
            setState(AssetStatus.invalid);
        }

        return isValid;
    }

    @Override
    public boolean isReady() {
        // Readiness comes from the ad's own status, not from checking its asset files.
        return StatusUtils.isReady(getStatus());
    }

    @Override
    public String getExtension() {
        String ext = super.getExtension();

        PostRollAsset postRoll = this.postRoll;
        if (postRoll != null) {
            postRoll.getExtensionValue();
        }

        return ext;
    }

    @Override
    public int getPlayCount() {
        int playCount = super.getPlayCount();
        if (playCount == 1) {
            PostRollAsset postRoll = this.postRoll;
            if (postRoll != null) {
                postRoll.getPlayCount();
            }
        }
        return playCount;
    }

    public Ad getSelf() {
        return this;
    }
}
