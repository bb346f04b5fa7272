/*
 * Returns a new EventDao from get by passing a freshly constructed one and the stored injector to
 * a.a.d.a. c forwards to get.
 */
package com.vungle.publisher;

import a.a.c;

public final class EventDaoProvider implements c {

   private final a.b_2<EventDao> $membersInjector;

   public EventDao get() {
      return a.a.d.a($membersInjector, new EventDao());
   }

   public static c<EventDao> create(a.b_2<EventDao> membersInjector) {
      return new EventDaoProvider(membersInjector);
   }

   @Override
   public Object c() {
      return get();
   }

   public EventDaoProvider(a.b_2<EventDao> membersInjector) {
      assert membersInjector != null;
      $membersInjector = membersInjector;
   }
}
