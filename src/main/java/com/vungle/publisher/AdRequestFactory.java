/*
 * Produces AdCoordinator objects. get() constructs a new one on every call and returns the result
 * of a.a.d.a applied to the stored members injector and that object; create is a static shortcut
 * for the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdRequestFactory implements c<AdCoordinator> {
  private final a.b_2<AdCoordinator> membersInjector;

  public AdRequestFactory(a.b_2<AdCoordinator> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public AdCoordinator get() {
    return a.a.d.a(membersInjector, new AdCoordinator());
  }

  public static c<AdCoordinator> create(a.b_2<AdCoordinator> membersInjector) {
    return new AdRequestFactory(membersInjector);
  }
}
