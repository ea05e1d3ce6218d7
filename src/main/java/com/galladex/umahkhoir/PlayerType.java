/*
 * Has a single constant, which is also the default PodcastPreferences falls back to.
 */
package com.galladex.umahkhoir;

/**
 * How the player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
