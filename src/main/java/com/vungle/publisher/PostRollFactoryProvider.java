/*
 * Builds PostRollAsset.Factory instances. Each get() constructs a new factory and injects its
 * members, so this class itself does not make factories shared.
 */
package com.vungle.publisher;

import dagger.MembersInjector;
import com.vungle.publisher.Factory;
import dagger.internal.MembersInjectors;

public final class PostRollFactoryProvider implements Factory<PostRollAsset.Factory> {
  private final MembersInjector<PostRollAsset.Factory> factoryProvider;

  public PostRollFactoryProvider(MembersInjector<PostRollAsset.Factory> factoryProvider) {
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public PostRollAsset.Factory get() {
    return createFactory();
  }

  public PostRollAsset.Factory createFactory() {
    return MembersInjectors.injectMembers(factoryProvider, new PostRollAsset.Factory());
  }

  public static Factory<PostRollAsset.Factory> create(MembersInjector<PostRollAsset.Factory> factoryProvider) {
    return new PostRollFactoryProvider(factoryProvider);
  }
}
