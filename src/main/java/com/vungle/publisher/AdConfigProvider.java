/*
 * get() builds an AdConfig with its no-argument constructor, passes it with the stored injector to
 * a.a.d.a, and returns the result. c() returns the same value as Object.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdConfigProvider implements c {
  private final a.b_2<AdConfig> adConfigProvider;
  private static final boolean checksDisabled = true;

  public AdConfigProvider(a.b_2<AdConfig> adConfigProvider) {
    if (!(checksDisabled || adConfigProvider != null)) {
      throw new AssertionError();
    }
    this.adConfigProvider = adConfigProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public AdConfig get() {
    return a.a.d.a(adConfigProvider, new AdConfig());
  }

  public static c<AdConfig> create(a.b_2<AdConfig> adConfigProvider) {  
    return new AdConfigProvider(adConfigProvider);
  }

}
