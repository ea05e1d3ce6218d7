/*
 * Reads track metadata from the first asset descriptor it is given and passes the TrackMetadata
 * built from the retriever to the callback given at construction.
 */
package com.galladex.umahkhoir;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final MetadataCallback callback;

    AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select the asset's bytes inside the larger file that the
            // descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            // nothing to read: read() answers null
        } finally {
            // The descriptor is closed in every case, before the metadata is read, whether or not
            // setDataSource failed.
            try {
                files[0].close();
            } catch (IOException e) {
                // the descriptor is gone either way
            }
        }
        return TrackMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
