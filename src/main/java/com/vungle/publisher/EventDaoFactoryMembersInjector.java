/*
 * Fills an EventDao.EventDaoFactory with an Environment config and the EventDao Provider. a casts
 * its Object argument and calls injectMembers, which throws on a null target.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class EventDaoFactoryMembersInjector implements a.b_2 {

    private final Provider<Environment> $configProvider;
    private final Provider<EventDao> $daoProvider;

    public static a.b_2<EventDao.EventDaoFactory> create(
            Provider<Environment> provider, Provider<EventDao> provider1) {
        return new EventDaoFactoryMembersInjector(provider, provider1);
    }

    @Override
    public void a(Object obj) {
        injectMembers((EventDao.EventDaoFactory) obj);
    }

    public void injectMembers(EventDao.EventDaoFactory eventdaofactory) {
        if (eventdaofactory == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        eventdaofactory.config = $configProvider.get();
        // The Provider is kept rather than called, so createDao asks it again for each DAO instead
        // of reusing one fetched at injection.
        eventdaofactory.daoProvider = $daoProvider;
    }

    public EventDaoFactoryMembersInjector(Provider<Environment> provider, Provider<EventDao> provider1) {
        assert provider != null;
        $configProvider = provider;
        assert provider1 != null;
        $daoProvider = provider1;
    }
}
