/*
 * Fills an AdConfig after it is built, setting environment and adConfigFactory from one get() call
 * on each provider passed to the constructor. The raw a(Object) casts its argument and hands off
 * to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdConfigMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<AdConfig.AdConfigFactory> adConfigFactoryProvider;
  private static final boolean checksDisabled = true;

  public AdConfigMembersInjector(Provider<Environment> adProvider, Provider<AdConfig.AdConfigFactory> adConfigFactoryProvider) {
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || adConfigFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.adConfigFactoryProvider = adConfigFactoryProvider;
  }

  public static a.b_2<AdConfig> create(Provider<Environment> adProvider, Provider<AdConfig.AdConfigFactory> adConfigFactoryProvider) {  
    return new AdConfigMembersInjector(adProvider, adConfigFactoryProvider);
  }

  @Override
  public void a(Object o) {
    // Any argument that is not an AdConfig throws ClassCastException.
    injectMembers((AdConfig) o);
  }

  public void injectMembers(AdConfig instance) {
    if (instance == null) {
      // A null target is rejected before either provider is called.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.environment = adProvider.get();
    // getAssetBaseFactory returns this field, so it must be set before the base class asks for its
    // factory.
    instance.adConfigFactory = adConfigFactoryProvider.get();
  }

}
