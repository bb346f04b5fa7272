/*
 * A post-roll asset tied to an Ad, with a singleton factory that builds it from an AdSpec or
 * creates blank instances that carry an AssetFile. createPostRoll yields an asset only when the
 * spec supplies a post-roll URL. newPostRoll attaches the asset file to each fresh instance.
 * createWebUrl turns the stored file into a file URI string for WebUrl.
 */
package com.vungle.publisher;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class PostRollAsset extends PostRollBase<Ad, PostRollAsset> {

    @Override
    protected AssetBase.Factory getFactoryType() {
        return getPostRollFactory();
    }


    @Override
    protected AdModel.Factory getAdFactory() {
        return getAdFactoryRef();
    }

    @Singleton
    public static class Factory extends PostRollBase.Factory {

        @Override
        protected AssetBase newInstance() {
            return newPostRoll();
        }

        @Override
        PostRollBase createFromSpec(AdModel ad, AdModelSpec spec, Asset.AssetType type) {
            return createPostRoll((Ad) ad, (AdSpec) spec, type);
        }

        @Override
        public List queryList(String where, String[] args) {
            return super.queryList(where, args);
        }

        @Inject
        Factory() {
        }

        @Inject
        Provider<PostRollAsset> postRollProvider;

        /**
         * Returns null when spec is null or has no post-roll URL. A non-null spec with a type
         * other than postRoll throws IllegalArgumentException, while a null spec skips that check.
         */
        PostRollAsset createPostRoll(Ad ad, AdSpec spec, Asset.AssetType type) {
            PostRollAsset postRoll = null;

            if (spec != null) {
                if(type != Asset.AssetType.postRoll) {
                    throw new IllegalArgumentException("cannot create archive of type: " + type);
                }

                String url = spec.getPostRollUrl();
                if(url != null) {
                    postRoll = (PostRollAsset) super.createFromSpec(ad, spec, type);
                    postRoll.setSourceUrl(url);
                }
            }

            return postRoll;
        }

        protected PostRollAsset newPostRoll() {
            PostRollAsset postRoll = postRollProvider.get();
            // The asset file is attached here, so instances taken straight from postRollProvider
            // lack it.
            postRoll.assetFile = fileFactory.create(postRoll);
            return postRoll;
        }

    }

    @Inject
    Ad.Factory adFactory;

    @Inject
    PostRollAsset.Factory factory;

    @Inject
    WebUrl.Factory urlFactory;

    @Inject
    protected PostRollAsset() {
    }

    protected PostRollAsset.Factory getPostRollFactory() {
        return factory;
    }

    protected Ad.Factory getAdFactoryRef() {
        return adFactory;
    }

    public WebUrl createWebUrl() {
        return urlFactory.create(getFile().toURI().toString());
    }
}
