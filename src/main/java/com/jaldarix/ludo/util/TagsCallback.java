package com.jaldarix.ludo.util;

import java.util.Set;

/**
 * Receives a set of string keys.
 */
public interface TagsCallback
{
    void onKeysReceived(Set<String> keys);
}
