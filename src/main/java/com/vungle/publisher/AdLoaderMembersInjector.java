/*
 * Sets an AdLoader's clock and device fields from two Providers kept since construction. a is the
 * untyped entry point: it casts its argument and delegates to injectMembers, which rejects a null
 * target before touching any field.
 */
package com.vungle.publisher;

import com.vungle.publisher.env.Clock;
import com.vungle.publisher.env.DeviceInfo;

import javax.inject.Provider;

public final class AdLoaderMembersInjector implements a.b_2 {

    private final Provider<Clock> $clockProvider;
    private final Provider<DeviceInfo> $deviceProvider;

    public static a.b_2<AdLoader> create(Provider<Clock> provider, Provider<DeviceInfo> provider1) {
        return new AdLoaderMembersInjector(provider, provider1);
    }

    @Override
    public void a(Object obj) {
        injectMembers((AdLoader) obj);
    }

    public void injectMembers(AdLoader adloader) {
        if (adloader == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Unlike the builder injector, concrete values are fetched here. Each injection makes one
        // get call per Provider, so every AdLoader receives whatever instance the Provider returns
        // at that moment.
        adloader.clock = $clockProvider.get();
        adloader.device = $deviceProvider.get();
    }

    public AdLoaderMembersInjector(Provider<Clock> provider, Provider<DeviceInfo> provider1) {
        assert provider != null;
        $clockProvider = provider;
        assert provider1 != null;
        $deviceProvider = provider1;
    }
}
