/*
 * Produces ViewAdapter.ViewAdapterProvider objects: every get() constructs a new one and returns
 * a.a.d.a applied to the stored injector and it.
 */
package com.vungle.publisher;

import a.a.c;

public final class ViewAdapterProviderFactory implements c<ViewAdapter.ViewAdapterProvider> {
  private final a.b_2<ViewAdapter.ViewAdapterProvider> membersInjector;

  public ViewAdapterProviderFactory(a.b_2<ViewAdapter.ViewAdapterProvider> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ViewAdapter.ViewAdapterProvider get() {
    return a.a.d.a(membersInjector, new ViewAdapter.ViewAdapterProvider());
  }

  public static c<ViewAdapter.ViewAdapterProvider> create(a.b_2<ViewAdapter.ViewAdapterProvider> membersInjector) {
    return new ViewAdapterProviderFactory(membersInjector);
  }
}
