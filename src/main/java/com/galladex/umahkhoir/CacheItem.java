/*
 * A serializable record of one track's cache entry, held by AudioCacheMap and written into its
 * saved files.
 */
package com.galladex.umahkhoir;

import java.io.Serializable;

/**
 * The cache entry of one track: whether its file is downloaded (pinned), the file's name in the
 * cache directory, its state and the stored playback progress.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so saved files are not rejected over a computed version id after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public String fileName = "";
    public State state = State.NONE;
    public int progress;

    public static CacheItem empty() {
        // A new object on each call, so changing it never affects another caller's item or a
        // stored entry.
        return new CacheItem();
    }
}
