/*
 * Builds a new ViewAdapter on every get() call. It returns the result of a.a.d.a applied to the
 * stored members injector and that object; create only wraps the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class ViewAdapterFactory implements c<ViewAdapter> {
  private final a.b_2<ViewAdapter> membersInjector;

  public ViewAdapterFactory(a.b_2<ViewAdapter> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ViewAdapter get() {
    return a.a.d.a(membersInjector, new ViewAdapter());
  }

  public static c<ViewAdapter> create(a.b_2<ViewAdapter> membersInjector) {
    return new ViewAdapterFactory(membersInjector);
  }
}
