/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast carrying the request's own extras. onHandleIntent reads the request,
 * downloadFile holds a Wi-Fi lock around DownloadHelper.download, and a ProgressReporter
 * broadcasts progress and hands the cancel flag back to the helper. Cancel intents are acted on in
 * onStartCommand on the main thread, which sets the volatile cancelled flags shared with the
 * worker. The outcome is sent as DOWNLOADED, CANCELLED or ERROR.
 */
package com.gallevel.hinawi.androapp2020;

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
     * Reporter for the current download, kept so that a cancel or onDestroy can flag it while the
     * worker is inside DownloadHelper.download.
     */
    ProgressReporter progressReporter;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Timestamp and source of the running request, written by the worker and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile long requestTimestamp;
    private volatile String sourceUri;

    /**
     * Progress callback for one download; it carries the source URI and request intent so every
     * progress broadcast can be matched to its request.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {
        volatile boolean cancelled;
        private String sourceUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressReporter(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.example.androapp2020.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.requestIntent != null) {
                    intent.putExtras(this.requestIntent.getExtras());
                }
                intent.putExtra("com.example.androapp2020.extra.FROM_URI", this.sourceUri);
                intent.putExtra("com.example.androapp2020.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.example.androapp2020.extra.TOTAL_BYTES", this.totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Read buffer is 5% of the total size with a floor of 2097152 bytes: a 104857600-byte
            // file gives 5242880, a 10485760-byte file gives 524288 and so uses 2097152, as does a
            // total of 0.
            return Math.max((int) (((double) this.totalBytes) * 0.05d), 2097152);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so that the worker reports CANCELLED and the running reporter returns
        // true at its next progress call.
        this.cancelled = true;
        if (this.progressReporter != null) {
            this.progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the target file, or null for missing arguments or an IOException after broadcasting
     * ERROR; an existing file is returned untouched when overwrite is false, and
     * IllegalArgumentException escapes if no name can be guessed for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI, for example a file named from
        // the URI's last path segment.
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessFileName != null) {
                file = new File(file, guessFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // Skipping here sends no DOWNLOADING broadcast, but the caller still reports DOWNLOADED
        // for the existing file.
        if (!overwrite && file.exists()) {
            return file;
        }
        // The lock keeps Wi-Fi on during the transfer; because it is not reference counted, a
        // single release frees it however often acquire ran.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A refused acquire is only logged and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.example.androapp2020.extra.TO_PATH", file.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadingIntent);
            // The request intent is copied and the reporter stored in the field before the
            // download starts, so a cancel arriving mid-transfer can reach it.
            this.progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressReporter);
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            return null;
        } catch (Throwable th) {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            throw th;
        }
    }

    /**
     * Copies the request extras so receivers can tell which request was cancelled.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message may be null when the exception carried none.
     */
    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops
        // in turn.
        if ("com.example.androapp2020.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in volatile fields because onStartCommand compares incoming cancel requests
        // against them from another thread.
        this.sourceUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
        this.requestTimestamp = intent.getLongExtra("com.example.androapp2020.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.androapp2020.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.androapp2020.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.example.androapp2020.extra.OVERWRITE", true);
        if (this.sourceUri == null || toPath == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked first, so a cancelled request reports CANCELLED even if a
        // file came back; a null file otherwise means ERROR was already broadcast.
        if (this.cancelled) {
            broadcastCancelled(this.sourceUri, intent);
        } else if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.example.androapp2020.extra.FROM_URI", this.sourceUri);
            downloadedIntent.putExtra("com.example.androapp2020.extra.TO_PATH", file.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy downloading.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.androapp2020.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.androapp2020.extra.TIMESTAMP", 0);
                // A cancel request older than the running download does not apply to it.
                boolean notOlder = timestamp == 0 || this.requestTimestamp == 0 || timestamp >= this.requestTimestamp;
                // A null URI cancels whatever is running, an empty one cancels nothing, and
                // otherwise the URI must match; for example, with a running timestamp of 1000, a
                // cancel stamped 900 is ignored, while 1000, 1200 or 0 cancels it.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && notOlder)) {
                    this.cancelled = true;
                    // onHandleIntent reports CANCELLED once the download has stopped.
                    if (this.progressReporter != null) {
                        this.progressReporter.cancelled = true;
                    }
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
