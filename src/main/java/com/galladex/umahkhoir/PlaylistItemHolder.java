/*
 * Declares only the nested StatusListener, whose callback gets an item's key and its new CacheItem
 * state.
 */
package com.galladex.umahkhoir;

/**
 * Holds the cache state of playlist items and tells a listener when an item's state changes.
 */
public interface PlaylistItemHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
