/*
 * Builds a new ContentAdapter on every get() call. It returns the result of a.a.d.a applied to the
 * stored members injector and that object; create only wraps the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class ContentAdapterFactory implements c<ContentAdapter> {
  private final a.b_2<ContentAdapter> membersInjector;

  public ContentAdapterFactory(a.b_2<ContentAdapter> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ContentAdapter get() {
    return a.a.d.a(membersInjector, new ContentAdapter());
  }

  public static c<ContentAdapter> create(a.b_2<ContentAdapter> membersInjector) {
    return new ContentAdapterFactory(membersInjector);
  }
}
