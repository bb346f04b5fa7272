/*
 * get() builds a Scheduler.SchedulerFactory with its no-argument constructor, passes it with the
 * stored injector to a.a.d.a, and returns the result. c() returns the same value as Object, and
 * create wraps the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class SchedulerFactoryProvider implements c {
  private final a.b_2<Scheduler.SchedulerFactory> schedulerFactoryProvider;
  private static final boolean checksDisabled = true;

  public SchedulerFactoryProvider(a.b_2<Scheduler.SchedulerFactory> schedulerFactoryProvider) {
    // checksDisabled is true, so this condition is always false and nothing is thrown.
    if (!(checksDisabled || schedulerFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.schedulerFactoryProvider = schedulerFactoryProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public Scheduler.SchedulerFactory get() {
    return a.a.d.a(schedulerFactoryProvider, new Scheduler.SchedulerFactory());
  }

  public static c<Scheduler.SchedulerFactory> create(a.b_2<Scheduler.SchedulerFactory> schedulerFactoryProvider) {  
    return new SchedulerFactoryProvider(schedulerFactoryProvider);
  }

}
