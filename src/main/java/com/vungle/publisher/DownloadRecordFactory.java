/*
 * Builds a new DownloadRecord on every get() call. It returns the result of a.a.d.a applied to the
 * stored members injector and that object; create only wraps the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class DownloadRecordFactory implements c<DownloadRecord> {
  private final a.b_2<DownloadRecord> membersInjector;

  public DownloadRecordFactory(a.b_2<DownloadRecord> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public DownloadRecord get() {
    return a.a.d.a(membersInjector, new DownloadRecord());
  }

  public static c<DownloadRecord> create(a.b_2<DownloadRecord> membersInjector) {
    return new DownloadRecordFactory(membersInjector);
  }
}
