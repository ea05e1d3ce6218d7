/*
 * Downloads with a plain HttpURLConnection, checking the status and the content type before any
 * byte is written, then streams into a sibling .part file and renames it onto the target. The
 * listener drives the copy: it receives the expected length, chooses the buffer size, and after
 * each chunk can stop the copy. Everything runs on the caller's thread and blocks until done.
 */
package com.galladex.umahkhoir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file with an HTTP GET. The file appears only once it is whole: a refused,
 * failed or cancelled download leaves nothing behind.
 */
final class Downloader {

    interface Listener {
        /**
         * Called after each read with the bytes read so far; returns true to cancel.
         */
        boolean onProgress(long progressBytes);

        int bufferSize();

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Throws an IOException for an answer other than 200 or of a content type that starts with one
     * of unacceptableTypes.
     */
    static void download(String url, File file, String accept, Collection<String> unacceptableTypes,
                         Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            for (String unacceptable : unacceptableTypes) {
                // Matching is a prefix test on the lower-cased header, so an entry such as
                // text/html also rejects "Text/HTML; charset=utf-8". Entries must themselves be
                // lower case to match anything, and a missing header always passes.
                if (type != null && type.toLowerCase(Locale.US).startsWith(unacceptable)) {
                    throw new IOException(url + ": unacceptable content type " + type);
                }
            }
            // getContentLength answers -1 when the server sends no length, so setTotalBytes must
            // accept -1.
            listener.setTotalBytes(connection.getContentLength());
            file.getParentFile().mkdirs();
            // The bytes go to file.part first, so the target name never holds a partial download.
            File part = new File(file.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean whole = false;
            try {
                byte[] buffer = new byte[listener.bufferSize()];
                long total = 0;
                // Reads until read returns -1 at end of stream; total is the count written so far,
                // the value handed to onProgress.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // A cancel returns quietly: whole stays false, so the finally block deletes
                    // the part file, the rename is skipped and the caller sees no exception.
                    if (listener.onProgress(total)) {
                        return;
                    }
                }
                whole = true;
            } finally {
                in.close();
                out.close();
                if (!whole) {
                    part.delete();
                }
            }
            // Only a complete part file gets here; if it can't be renamed onto file it is removed
            // and the failure is raised.
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
