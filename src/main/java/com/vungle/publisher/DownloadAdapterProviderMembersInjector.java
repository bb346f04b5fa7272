/*
 * Sets the adapter field of a DownloadAdapter.DownloadAdapterProvider from a
 * Provider<DownloadAdapter>. The provider is resolved once per injection, so the target's
 * getAdapter later returns that stored object without asking the provider again.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class DownloadAdapterProviderMembersInjector implements a.b_2<DownloadAdapter.DownloadAdapterProvider> {
    private final Provider<DownloadAdapter> provider;

    public DownloadAdapterProviderMembersInjector(Provider<DownloadAdapter> provider) {
        assert provider != null;
        this.provider = provider;
    }

    public static a.b_2<DownloadAdapter.DownloadAdapterProvider> create(Provider<DownloadAdapter> provider) {
        return new DownloadAdapterProviderMembersInjector(provider);
    }

    /**
     * A null target throws NullPointerException before the provider is called.
     */
    public void a(DownloadAdapter.DownloadAdapterProvider instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {

            instance.adapter = this.provider.get();
        }
    }
}
