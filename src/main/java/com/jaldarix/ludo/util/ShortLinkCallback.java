package com.jaldarix.ludo.util;

/**
 * Result of shortening a share link: the short link, or the error that stopped it.
 */
public interface ShortLinkCallback {
    void onSuccess(String shortLink);

    void onError(Exception e);
}
