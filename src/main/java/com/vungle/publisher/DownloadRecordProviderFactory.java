/*
 * Produces DownloadRecord.DownloadRecordProvider objects through get(); create is a static
 * shortcut for the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class DownloadRecordProviderFactory implements c<DownloadRecord.DownloadRecordProvider> {
  private final a.b_2<DownloadRecord.DownloadRecordProvider> membersInjector;

  public DownloadRecordProviderFactory(a.b_2<DownloadRecord.DownloadRecordProvider> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public DownloadRecord.DownloadRecordProvider get() {
    // Nothing is cached, so each call constructs a fresh provider object and returns a.a.d.a
    // applied to the stored injector and it.
    return a.a.d.a(membersInjector, new DownloadRecord.DownloadRecordProvider());
  }

  public static c<DownloadRecord.DownloadRecordProvider> create(a.b_2<DownloadRecord.DownloadRecordProvider> membersInjector) {
    return new DownloadRecordProviderFactory(membersInjector);
  }
}
