/*
 * Background task that reads metadata for the first URI it is given through MediaMetadataRetriever
 * and delivers the TrackMetadata, or null, to a MetadataCallback on the main thread.
 */
package com.galladex.umahkhoir;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track by its URI: a remote file or a file path.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    private final MetadataCallback callback;

    FileMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; this overload takes network URLs, and the empty map adds no
            // request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // nothing to read: read() answers null
        }
        return TrackMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
