/*
 * Fills an AdConfig.AdConfigFactory after it is built. environment gets one value from its
 * provider, while adConfigProvider is stored as a provider. The raw a(Object) casts its argument
 * and hands off to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdConfigFactoryMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<AdConfig> adConfigProvider;
  private static final boolean checksDisabled = true;

  public AdConfigFactoryMembersInjector(Provider<Environment> adProvider, Provider<AdConfig> adConfigProvider) {
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || adConfigProvider != null)) {
      throw new AssertionError();
    }
    this.adConfigProvider = adConfigProvider;
  }

  public static a.b_2<AdConfig.AdConfigFactory> create(Provider<Environment> adProvider, Provider<AdConfig> adConfigProvider) {  
    return new AdConfigFactoryMembersInjector(adProvider, adConfigProvider);
  }

  @Override
  public void a(Object o) {
    // Throws ClassCastException for anything other than an AdConfig.AdConfigFactory.
    injectMembers((AdConfig.AdConfigFactory) o);
  }

  public void injectMembers(AdConfig.AdConfigFactory instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.environment = adProvider.get();
    // Kept as a provider, so getAdConfig() asks it again on every call.
    instance.adConfigProvider = adConfigProvider;
  }

}
