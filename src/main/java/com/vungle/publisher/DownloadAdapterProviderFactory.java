/*
 * Produces DownloadAdapter.DownloadAdapterProvider objects for callers that ask through get(). It
 * keeps nothing but the members injector it was given.
 */
package com.vungle.publisher;

import a.a.c;

public final class DownloadAdapterProviderFactory implements c<DownloadAdapter.DownloadAdapterProvider> {
  private final a.b_2<DownloadAdapter.DownloadAdapterProvider> membersInjector;

  public DownloadAdapterProviderFactory(a.b_2<DownloadAdapter.DownloadAdapterProvider> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public DownloadAdapter.DownloadAdapterProvider get() {
    // Nothing is cached here, so each get() constructs a new provider object and returns the
    // result of a.a.d.a applied to the stored injector and that object.
    return a.a.d.a(membersInjector, new DownloadAdapter.DownloadAdapterProvider());
  }

  public static c<DownloadAdapter.DownloadAdapterProvider> create(a.b_2<DownloadAdapter.DownloadAdapterProvider> membersInjector) {
    return new DownloadAdapterProviderFactory(membersInjector);
  }
}
