/*
 * Extracts artist, album and year tags from a media retriever in one pass and always releases the
 * retriever, so callers must not use it afterwards.
 */
package com.galladex.umahkhoir;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tagged in an audio file.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's source and releases it; null when the source could not be
     * read or has none.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any single tag may be null; the result is null only when all three are missing.
            return artist == null && album == null && year == null ? null : new TrackMetadata(artist, album, year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // released anyway
            }
        }
    }
}
