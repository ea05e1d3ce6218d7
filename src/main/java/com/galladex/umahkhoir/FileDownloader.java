/*
 * Downloads one file per queued intent on the service's worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent reads the URL,
 * target path and options, calls downloadFile, then sends DOWNLOADED or CANCELLED. downloadFile
 * resolves the target file, holds a wifi lock, sends DOWNLOADING and hands the transfer to
 * Downloader with a DownloadProgress listener that sends PROGRESS broadcasts. A CANCEL action is
 * examined in onStartCommand on the main thread, and both it and onDestroy stop work by setting
 * the cancelled flags that the download path reads.
 */
package com.galladex.umahkhoir;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, and every broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Listener of the latest download, replaced on each one; kept as a field so the cancel paths
     * on the main thread can flag it.
     */
    DownloadProgress progressListener;

    /**
     * Volatile because it is written on the main thread and read on the worker thread. It is only
     * ever set to true, so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * URL and TIMESTAMP extra of the request now being handled, so that onStartCommand can match
     * cancel requests against them.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file untouched when overwriteFlag is false. It
     * returns null if the URL or path is null, or after an IOException that has been reported by
     * an ERROR broadcast. A filename that cannot be guessed throws IllegalArgumentException.
     */
    private File downloadFile(String sourceUrl, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteFlag, Intent originalIntent) {
        File targetFile = null;

        if (sourceUrl != null && targetPath != null) {
            targetFile = new File(targetPath);

            // A directory target gets a name derived from the URL, e.g. a URL ending in
            // /files/song.mp3 with target /sdcard/Music gives /sdcard/Music/song.mp3.
            if (targetFile.isDirectory()) {
                // targetPath is a directory so determine target filename
                String targetFileName = URLUtil.guessFileName(sourceUrl, null, null);
                if (targetFileName != null) {
                    targetFile = new File(targetFile, targetFileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // When the file exists and overwriting is off, nothing is downloaded and no
            // DOWNLOADING or PROGRESS broadcast is sent.
            if (overwriteFlag || !targetFile.exists()) {
                WifiManager.WifiLock wifiLock = null;

                // Hold a wifi lock while downloading.
                WifiManager wifi = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Do nothing - we'll just download without the wifi wakelock
                            e.printStackTrace();
                        }
                    }

                    String targetFilePath = targetFile.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction("com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (originalIntent != null) {
                        // The caller's extras are copied first so that FROM_URI and TO_PATH put
                        // afterwards override them; the resolved file path replaces a requested
                        // directory.
                        intent.putExtras(originalIntent.getExtras());
                    }

                    intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", sourceUrl);
                    intent.putExtra("com.galladex.umahkhoir.extra.TO_PATH", targetFilePath);

                    broadcastManager.sendBroadcast(intent);

                    // Stored in the field before the transfer starts so a cancel arriving during
                    // the download can reach this listener.
                    progressListener = new DownloadProgress(sourceUrl, new Intent(originalIntent));

                    Downloader.download(sourceUrl, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(sourceUrl, e.getMessage(), originalIntent);
                    // Null keeps onHandleIntent from sending DOWNLOADED, since ERROR was already
                    // broadcast for this request.
                    targetFile = null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return targetFile;
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and reports the service's cancel request
     * back through onProgress's return value.
     */
    final class DownloadProgress implements Downloader.Listener  {
        private Intent originalIntent;
        private String sourceUrl;
        private long totalBytes;
        /**
         * Set by onStartCommand and onDestroy.
         */
        boolean cancelled;

        DownloadProgress(String sourceUrl, Intent originalIntent) {
            this.sourceUrl = sourceUrl;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no further PROGRESS broadcasts are sent, and true is returned
            // from then on.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(sourceUrl, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * For a 100,000,000-byte file, 5% is 5,000,000 bytes, above the 2,097,152 minimum. Until
         * setTotalBytes is called totalBytes is 0, which gives the minimum.
         */
        @Override
        public final int bufferSize() {
            // Allow 1<<21 = 2MB buffer size as a minimum
            // Allow larger buffers, about 5% of total size, if needed
            return Math.max((int)(totalBytes * 0.05), 1<<21);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String sourceUrl, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galladex.umahkhoir.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.galladex.umahkhoir.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.galladex.umahkhoir.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String sourceUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galladex.umahkhoir.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", sourceUrl);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * message comes from an exception's getMessage or a string resource and may be null in the
     * first case.
     */
    private void broadcastError(String sourceUrl, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galladex.umahkhoir.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.galladex.umahkhoir.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running listener, so an in-progress transfer stops
        // sending PROGRESS and onHandleIntent reports CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields rather than locals so cancel requests handled on the main thread can
        // compare against the running request. A missing TIMESTAMP becomes 0, which turns off the
        // timestamp check.
        sourceUrl = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.galladex.umahkhoir.extra.TIMESTAMP", 0);
        final String targetPath = intent.getStringExtra("com.galladex.umahkhoir.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.galladex.umahkhoir.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galladex.umahkhoir.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwriteFlag = intent.getBooleanExtra("com.galladex.umahkhoir.extra.OVERWRITE", true);

        if (sourceUrl != null && targetPath != null) {
            File downloadedFile = downloadFile(sourceUrl, targetPath, acceptHeader, unacceptableMimeTypes, overwriteFlag, intent);
            // Cancellation is checked before the result, so a cancelled run reports CANCELLED even
            // if a file came back. A null result without cancellation sends nothing more here.
            if (cancelled) {
                broadcastCancelled(sourceUrl, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(sourceUrl, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing URL or path is reported as ERROR, possibly with a null FROM_URI.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Handled here because onStartCommand runs on the main thread while onHandleIntent
                // may be busy downloading; the intent still reaches super afterwards, which queues
                // it like any other.
                if (action.equals("com.galladex.umahkhoir.FileDownloader.action.CANCEL")) {
                    final String sourceUrl = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
                    final long intentTimestamp = intent.getLongExtra("com.galladex.umahkhoir.extra.TIMESTAMP", 0);

                    boolean timestampValid = true;
                    // Compared only when both are non-zero. E.g. a cancel stamped 100 against a
                    // download stamped 200 is ignored, while a cancel stamped 300 or an unstamped
                    // one passes.
                    if (intentTimestamp != 0 && timestamp != 0) {
                        if (intentTimestamp < timestamp) {
                            // Outdated cancel request - discard it
                            timestampValid = false;
                        }
                    }

                    // A cancel without FROM_URI cancels whatever is running; otherwise the URL
                    // must be non-empty and equal the current one, and the timestamp check must
                    // pass.
                    if (sourceUrl == null || (sourceUrl.length() > 0 && sourceUrl.equals(this.sourceUrl) && timestampValid)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // CANCELLED is sent at once; if a download is running, onHandleIntent
                        // sends it again when downloadFile returns.
                        broadcastCancelled(this.sourceUrl, intent);
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String sourceUrl, String targetPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.galladex.umahkhoir.extra.TO_PATH", targetPath);

        broadcastManager.sendBroadcast(intent);
    }
}
