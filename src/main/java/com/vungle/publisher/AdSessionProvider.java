/*
 * get() builds an AdSession with its no-argument constructor, passes it with the stored injector
 * to a.a.d.a, and returns the result. c() exposes the same value as Object.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdSessionProvider implements c {
  private final a.b_2<AdSession> adSessionProvider;
  private static final boolean checksDisabled = true;

  public AdSessionProvider(a.b_2<AdSession> adSessionProvider) {
    if (!(checksDisabled || adSessionProvider != null)) {
      throw new AssertionError();
    }
    this.adSessionProvider = adSessionProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public AdSession get() {
    return a.a.d.a(adSessionProvider, new AdSession());
  }

  public static c<AdSession> create(a.b_2<AdSession> adSessionProvider) {  
    return new AdSessionProvider(adSessionProvider);
  }

}
