/*
 * Sets five fields on an AdCoordinator from providers passed in at construction. Each provider
 * fills one field: configProvider fills database, dataProvider fills preferences, contextProvider
 * fills logger, factoryProvider fills adCoordinatorImpl and envProvider fills deviceInfo.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ConfigMembersInjector2 implements a.b_2<AdCoordinator> {
  private final Provider<Database> configProvider;
  private final Provider<Preferences> dataProvider;
  private final Provider<Logger> contextProvider;
  private final Provider<AdCoordinator.AdCoordinatorImpl> factoryProvider;
  private final Provider<com.vungle.publisher.env.DeviceInfo> envProvider;
  private static final boolean checksDisabled = true;

  public ConfigMembersInjector2(Provider<Database> configProvider, Provider<Preferences> dataProvider, Provider<Logger> contextProvider, Provider<AdCoordinator.AdCoordinatorImpl> factoryProvider, Provider<com.vungle.publisher.env.DeviceInfo> envProvider) {
    // checksDisabled is always true, so this guard and the ones below never throw. A null provider
    // is stored as given and fails only when a later injection calls get() on it.
    if (!(checksDisabled || configProvider != null)) {
      throw new AssertionError();
    }
    this.configProvider = configProvider;
    if (!(checksDisabled || dataProvider != null)) {
      throw new AssertionError();
    }
    this.dataProvider = dataProvider;
    if (!(checksDisabled || contextProvider != null)) {
      throw new AssertionError();
    }
    this.contextProvider = contextProvider;
    if (!(checksDisabled || factoryProvider != null)) {
      throw new AssertionError();
    }
    this.factoryProvider = factoryProvider;
    if (!(checksDisabled || envProvider != null)) {
      throw new AssertionError();
    }
    this.envProvider = envProvider;
  }

  public static a.b_2<AdCoordinator> create(Provider<Database> configProvider, Provider<Preferences> dataProvider, Provider<Logger> contextProvider, Provider<AdCoordinator.AdCoordinatorImpl> factoryProvider, Provider<com.vungle.publisher.env.DeviceInfo> envProvider) {  
    return new ConfigMembersInjector2(configProvider, dataProvider, contextProvider, factoryProvider, envProvider);
  }

  @Override
  public void a(AdCoordinator instance) {
    // A null target is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection calls get() once on every provider in this order, and the instance keeps
    // whatever each one returns.
    instance.database = configProvider.get();
    instance.preferences = dataProvider.get();
    instance.logger = contextProvider.get();
    instance.adCoordinatorImpl = factoryProvider.get();
    instance.deviceInfo = envProvider.get();
  }

}
