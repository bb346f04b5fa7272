/*
 * get() builds an AdSession.AdSessionFactory directly, passes it with the injector given at
 * construction to a.a.d.a, and returns that call's result. c() returns the same value as Object.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdSessionFactoryProvider implements c {
  private final a.b_2<AdSession.AdSessionFactory> adSessionFactoryProvider;
  private static final boolean checksDisabled = true;

  public AdSessionFactoryProvider(a.b_2<AdSession.AdSessionFactory> adSessionFactoryProvider) {
    // checksDisabled is fixed at true, so a null injector is stored and fails only inside get().
    if (!(checksDisabled || adSessionFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.adSessionFactoryProvider = adSessionFactoryProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public AdSession.AdSessionFactory get() {
    return a.a.d.a(adSessionFactoryProvider, new AdSession.AdSessionFactory());
  }

  public static c<AdSession.AdSessionFactory> create(a.b_2<AdSession.AdSessionFactory> adSessionFactoryProvider) {  
    return new AdSessionFactoryProvider(adSessionFactoryProvider);
  }

}
