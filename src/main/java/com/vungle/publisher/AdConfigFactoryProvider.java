/*
 * get() builds an AdConfig.AdConfigFactory directly, passes it with the injector given at
 * construction to a.a.d.a, and returns that call's result. c() returns the same value as Object.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdConfigFactoryProvider implements c {
  private final a.b_2<AdConfig.AdConfigFactory> adConfigFactoryProvider;
  private static final boolean checksDisabled = true;

  public AdConfigFactoryProvider(a.b_2<AdConfig.AdConfigFactory> adConfigFactoryProvider) {
    // checksDisabled is always true, so a null injector is stored here without error.
    if (!(checksDisabled || adConfigFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.adConfigFactoryProvider = adConfigFactoryProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public AdConfig.AdConfigFactory get() {
    return a.a.d.a(adConfigFactoryProvider, new AdConfig.AdConfigFactory());
  }

  public static c<AdConfig.AdConfigFactory> create(a.b_2<AdConfig.AdConfigFactory> adConfigFactoryProvider) {  
    return new AdConfigFactoryProvider(adConfigFactoryProvider);
  }

}
