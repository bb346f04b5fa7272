/*
 * Produces ContentAdapter.ContentAdapterProvider objects through get(); create is a static
 * shortcut for the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class ContentAdapterProviderFactory implements c<ContentAdapter.ContentAdapterProvider> {
  private final a.b_2<ContentAdapter.ContentAdapterProvider> membersInjector;

  public ContentAdapterProviderFactory(a.b_2<ContentAdapter.ContentAdapterProvider> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ContentAdapter.ContentAdapterProvider get() {
    // No instance is cached, so every call constructs a fresh provider object before passing it,
    // with the stored injector, to a.a.d.a.
    return a.a.d.a(membersInjector, new ContentAdapter.ContentAdapterProvider());
  }

  public static c<ContentAdapter.ContentAdapterProvider> create(a.b_2<ContentAdapter.ContentAdapterProvider> membersInjector) {
    return new ContentAdapterProviderFactory(membersInjector);
  }
}
