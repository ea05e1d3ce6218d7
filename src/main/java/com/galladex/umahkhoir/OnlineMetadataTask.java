/*
 * Background task that turns a stream URL into TrackInfo: it asks the same host and port for
 * /7.html, strips the tags from the page and hands the text to TrackInfo.parse. The failure kind
 * goes into errorCode during doInBackground and is read with the uri field in onPostExecute on the
 * main thread. A failure delivers onError and then empty information, so the callback gets
 * onTrackInfo exactly once either way.
 */
package com.galladex.umahkhoir;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a stream's status from its server's status page, 7.html on the stream's host.
 */
final class OnlineMetadataTask extends TrackInfoTask<String, TrackInfo> {

    interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * code is -1 when the host answered with an error, -3 when its page was not a status line,
         * and -2 when the host could not be reached.
         */
        void onError(String uri, int code);
    }

    private final Callback callback;
    /**
     * Kept for onPostExecute; it is the stream URL, not the status page URL.
     */
    private String uri;
    private int errorCode;

    OnlineMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // A timeout is an IOException and so ends as code -2, as does a malformed URL.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            InputStream in = connection.getInputStream();
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // throws NoSuchElementException, a RuntimeException, and so gives -3.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            // Every tag is removed before parsing, so <body>x</body> reaches parse as x; a parse
            // that throws a RuntimeException gives -3.
            return TrackInfo.parse(page.replaceAll("<[^>]*>", ""));
        } catch (IOException e) {
            errorCode = -2;
        } catch (RuntimeException e) {
            errorCode = -3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Without information the error is reported first, then the empty information.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo == null) {
            callback.onError(uri, errorCode);
            trackInfo = TrackInfo.empty();
        }
        callback.onTrackInfo(trackInfo);
    }
}
