/*
 * FileMetadataTask calls it on the main thread once reading ends.
 */
package com.galladex.umahkhoir;

/**
 * Receives a local track's metadata, or null when none could be read.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
