/*
 * get() builds a CacheAd.CacheAdFactory with its no-argument constructor, passes it with the
 * injector given at construction to a.a.d.a, and returns the result. c() returns the same value as
 * Object, and create is the static entry point.
 */
package com.vungle.publisher;

import a.a.c;

public final class CacheAdFactoryProvider implements c {
  private final a.b_2<CacheAd.CacheAdFactory> cacheAdFactoryProvider;
  private static final boolean checksDisabled = true;

  public CacheAdFactoryProvider(a.b_2<CacheAd.CacheAdFactory> cacheAdFactoryProvider) {
    // checksDisabled is fixed at true, so a null injector is stored without complaint.
    if (!(checksDisabled || cacheAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.cacheAdFactoryProvider = cacheAdFactoryProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public CacheAd.CacheAdFactory get() {
    return a.a.d.a(cacheAdFactoryProvider, new CacheAd.CacheAdFactory());
  }

  public static c<CacheAd.CacheAdFactory> create(a.b_2<CacheAd.CacheAdFactory> cacheAdFactoryProvider) {  
    return new CacheAdFactoryProvider(cacheAdFactoryProvider);
  }

}
