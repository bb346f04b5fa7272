/*
 * Contract for a piece of an ad that tracks an AssetState, reports an AssetType, and exposes its
 * source URL and local path.
 */
package com.vungle.publisher;

public interface Asset<A extends AdModel> extends Listener<Integer> {

    enum AssetState {
        aware, downloaded, ready, failed
    }

    enum AssetType {
        localVideo, postRoll, streamingVideo, template, asset
    }

    AssetState getState();

    void setState(AssetState state);

    AssetType getType();

    void setPendingState(AssetState state);

    String getUrl();

    String getPath();
}
