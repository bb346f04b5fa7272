/*
 * get() builds a CacheAd with its no-argument constructor, passes it with the injector given at
 * construction to a.a.d.a, and returns that call's result. c() returns the same thing typed as
 * Object.
 */
package com.vungle.publisher;

import a.a.c;

public final class CacheAdProvider implements c {
  private final a.b_2<CacheAd> cacheAdFactoryProvider;
  private static final boolean checksDisabled = true;

  public CacheAdProvider(a.b_2<CacheAd> cacheAdFactoryProvider) {
    // checksDisabled is true, so this never throws, even for a null argument.
    if (!(checksDisabled || cacheAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.cacheAdFactoryProvider = cacheAdFactoryProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public CacheAd get() {
    return a.a.d.a(cacheAdFactoryProvider, new CacheAd());
  }

  public static c<CacheAd> create(a.b_2<CacheAd> cacheAdFactoryProvider) {  
    return new CacheAdProvider(cacheAdFactoryProvider);
  }

}
