/*
 * Produces ListAdapter.ListAdapterProvider objects: every get() constructs a new one and returns
 * a.a.d.a applied to the stored injector and it.
 */
package com.vungle.publisher;

import a.a.c;

public final class ListAdapterProviderFactory implements c<ListAdapter.ListAdapterProvider> {
  private final a.b_2<ListAdapter.ListAdapterProvider> membersInjector;

  public ListAdapterProviderFactory(a.b_2<ListAdapter.ListAdapterProvider> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ListAdapter.ListAdapterProvider get() {
    return a.a.d.a(membersInjector, new ListAdapter.ListAdapterProvider());
  }

  public static c<ListAdapter.ListAdapterProvider> create(a.b_2<ListAdapter.ListAdapterProvider> membersInjector) {
    return new ListAdapterProviderFactory(membersInjector);
  }
}
