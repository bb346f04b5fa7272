/*
 * Creates an EventDao.EventDaoFactory on each get call and passes it, with the injector held since
 * construction, to a.a.d.a. c exposes the same result through the untyped interface.
 */
package com.vungle.publisher;

import a.a.c;

public final class EventDaoFactoryProvider implements c {

    private final a.b_2<EventDao.EventDaoFactory> $membersInjector;

    public EventDao.EventDaoFactory get() {
        return a.a.d.a($membersInjector, new EventDao.EventDaoFactory());
    }

    public static c<EventDao.EventDaoFactory> create(a.b_2<EventDao.EventDaoFactory> membersInjector) {
        return new EventDaoFactoryProvider(membersInjector);
    }

    @Override
    public Object c() {
        return get();
    }

    public EventDaoFactoryProvider(a.b_2<EventDao.EventDaoFactory> membersInjector) {
        assert membersInjector != null;
        $membersInjector = membersInjector;
    }
}
