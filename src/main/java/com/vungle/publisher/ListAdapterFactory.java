/*
 * Builds a new ListAdapter on every get() call. It returns the result of a.a.d.a applied to the
 * stored members injector and that object; create only wraps the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class ListAdapterFactory implements c<ListAdapter> {
  private final a.b_2<ListAdapter> membersInjector;

  public ListAdapterFactory(a.b_2<ListAdapter> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ListAdapter get() {
    return a.a.d.a(membersInjector, new ListAdapter());
  }

  public static c<ListAdapter> create(a.b_2<ListAdapter> membersInjector) {
    return new ListAdapterFactory(membersInjector);
  }
}
