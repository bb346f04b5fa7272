/*
 * Builds a DownloadAdapter with its no-arg constructor on every get() call. It passes the stored
 * members injector and the new object to a.a.d.a and returns whatever that call returns. The
 * static create method only wraps the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class DownloadAdapterFactory implements c<DownloadAdapter> {
  private final a.b_2<DownloadAdapter> membersInjector;

  public DownloadAdapterFactory(a.b_2<DownloadAdapter> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public DownloadAdapter get() {
    return a.a.d.a(membersInjector, new DownloadAdapter());
  }

  public static c<DownloadAdapter> create(a.b_2<DownloadAdapter> membersInjector) {
    return new DownloadAdapterFactory(membersInjector);
  }
}
