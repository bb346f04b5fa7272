/*
 * Fills the injected fields of PostRollAsset.Factory from four providers. The config, source and
 * file factory are resolved once, when injectMembers runs. The PostRollAsset provider is stored as
 * a provider, so the factory can request a new asset on every newPostRoll call.
 */
package com.vungle.publisher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PostRollFactoryMembersInjector implements MembersInjector<PostRollAsset.Factory> {
  private final Provider<AdConfigHolder> configProvider;
  private final Provider<AdSource.AdSourceFactory> sourceProvider;
  private final Provider<AssetFile.AssetFileFactory> fileFactoryProvider;
  private final Provider<PostRollAsset> postRollProvider;

  public PostRollFactoryMembersInjector(Provider<AdConfigHolder> configProvider,
      Provider<com.vungle.publisher.AdSource.AdSourceFactory> sourceProvider,
      Provider<com.vungle.publisher.AssetFile.AssetFileFactory> fileFactoryProvider,
      Provider<PostRollAsset> postRollProvider) {
    assert configProvider != null;
    this.configProvider = configProvider;
    assert sourceProvider != null;
    this.sourceProvider = sourceProvider;
    assert fileFactoryProvider != null;
    this.fileFactoryProvider = fileFactoryProvider;
    assert postRollProvider != null;
    this.postRollProvider = postRollProvider;
  }

  public static MembersInjector<PostRollAsset.Factory> create(Provider<AdConfigHolder> configProvider,
      Provider<com.vungle.publisher.AdSource.AdSourceFactory> sourceProvider,
      Provider<com.vungle.publisher.AssetFile.AssetFileFactory> fileFactoryProvider,
      Provider<PostRollAsset> postRollProvider) {
    return new PostRollFactoryMembersInjector(
        configProvider, sourceProvider, fileFactoryProvider, postRollProvider);
  }

  @Override
  public void injectMembers(PostRollAsset.Factory instance) {
    // A null target throws NullPointerException before any provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.config = this.configProvider.get();
    instance.source = this.sourceProvider.get();
    instance.fileFactory = this.fileFactoryProvider.get();
    // Storing the provider rather than calling get() is what lets one factory produce many
    // post-rolls. A single resolved instance would be shared by every call.
    instance.postRollProvider = this.postRollProvider;
  }
}
