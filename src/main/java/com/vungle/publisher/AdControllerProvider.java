/*
 * Produces an AdController on each get call by handing a newly constructed one and the stored
 * injector to a.a.d.a. c returns that same result to callers that use the untyped interface.
 */
package com.vungle.publisher;

import a.a.c;

public final class AdControllerProvider implements c {

   private final a.b_2<AdController> $membersInjector;

   public AdController get() {
      return a.a.d.a($membersInjector, new AdController());
   }

   public static c<AdController> create(a.b_2<AdController> membersInjector) {
      return new AdControllerProvider(membersInjector);
   }

   @Override
   public Object c() {
      return get();
   }

   public AdControllerProvider(a.b_2<AdController> membersInjector) {
      assert membersInjector != null;
      $membersInjector = membersInjector;
   }
}
