/*
 * Supplies PostRollAsset instances. Each get() constructs a new one and runs the members injector
 * on it, so every call returns a distinct, field-injected asset.
 */
package com.vungle.publisher;

import dagger.MembersInjector;
import com.vungle.publisher.Factory;
import dagger.internal.MembersInjectors;

public final class PostRollAssetProvider implements Factory<PostRollAsset> {
  private final MembersInjector<PostRollAsset> factoryProvider;

  public PostRollAssetProvider(MembersInjector<PostRollAsset> factoryProvider) {
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public PostRollAsset get() {
    return createPostRoll();
  }

  public PostRollAsset createPostRoll() {
    return MembersInjectors.injectMembers(factoryProvider, new PostRollAsset());
  }

  public static Factory<PostRollAsset> create(MembersInjector<PostRollAsset> factoryProvider) {
    return new PostRollAssetProvider(factoryProvider);
  }
}
