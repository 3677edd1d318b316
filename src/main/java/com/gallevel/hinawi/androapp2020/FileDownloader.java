package com.gallevel.hinawi.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast that copies the request's extras. Cancel requests arrive in onStartCommand on
 * the main thread, hence the volatile fields.
 */
public class FileDownloader extends IntentService {
    ProgressReporter progressReporter;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    private volatile long requestTimestamp;
    private volatile String sourceUri;

    /**
     * Turns DownloadHelper callbacks into PROGRESS broadcasts; its cancelled flag is set from the
     * main thread by onDestroy or a matching cancel.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {
        volatile boolean cancelled;
        private String sourceUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressReporter(String str, Intent requestIntent) {
            this.sourceUri = str;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long j) {
            this.totalBytes = j;
        }

        @Override
        public final boolean reportProgress(long j) {
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.example.androapp2020.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                if (this.requestIntent != null) {
                    intent.putExtras(this.requestIntent.getExtras());
                }
                intent.putExtra("com.example.androapp2020.extra.FROM_URI", this.sourceUri);
                intent.putExtra("com.example.androapp2020.extra.PROGRESS_BYTES", j);
                intent.putExtra("com.example.androapp2020.extra.TOTAL_BYTES", this.totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, never below 2 MiB: 100 MB gives 5 MB, while 10 MB
            // gives 2 MiB, as does an unknown total of 0.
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
        // Stops any running download at its next progress callback.
        this.cancelled = true;
        if (this.progressReporter != null) {
            this.progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns null when the source or target is missing, or when the download throws IOException
     * (after an ERROR broadcast). A directory target gets a file name guessed from the URL;
     * without overwrite, an existing file is returned untouched.
     */
    private File downloadFile(String str, String str2, String str3, Collection<String> collection, boolean z, Intent intent) {
        if (str == null || str2 == null) {
            return null;
        }
        File file = new File(str2);
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(str, null, null);
            if (guessFileName != null) {
                file = new File(file, guessFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        if (!z && file.exists()) {
            return file;
        }
        WifiManager.WifiLock createWifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Andromo-FileDownloader");
        // Every exit path below releases the lock, including rethrown errors.
        try {
            if (createWifiLock != null) {
                // Not reference counted, so the single release frees it however often it was
                // acquired.
                createWifiLock.setReferenceCounted(false);
                try {
                    createWifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = file.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING");
            intent2.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.example.androapp2020.extra.FROM_URI", str);
            intent2.putExtra("com.example.androapp2020.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(intent2);
            this.progressReporter = new ProgressReporter(str, new Intent(intent));
            DownloadHelper.download(str, file, str3, collection, this.progressReporter);
            if (createWifiLock != null && createWifiLock.isHeld()) {
                createWifiLock.release();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(str, e.getMessage(), intent);
            if (createWifiLock != null && createWifiLock.isHeld()) {
                createWifiLock.release();
            }
            return null;
        } catch (Throwable th) {
            if (createWifiLock != null && createWifiLock.isHeld()) {
                createWifiLock.release();
            }
            throw th;
        }
    }

    private void broadcastCancelled(String str, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", str);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String str, String str2, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", str);
        intent.putExtra("com.example.androapp2020.extra.ERROR_MESSAGE", str2);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops
        // in turn.
        if ("com.example.androapp2020.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Recorded before downloading so onStartCommand can match cancel requests against the
        // running one.
        this.sourceUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
        this.requestTimestamp = intent.getLongExtra("com.example.androapp2020.extra.TIMESTAMP", 0);
        String stringExtra = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
        String stringExtra2 = intent.getStringExtra("com.example.androapp2020.extra.ACCEPT_HEADER");
        ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("com.example.androapp2020.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean booleanExtra = intent.getBooleanExtra("com.example.androapp2020.extra.OVERWRITE", true);
        if (this.sourceUri == null || stringExtra == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadFile = downloadFile(this.sourceUri, stringExtra, stringExtra2, stringArrayListExtra, booleanExtra, intent);
        // Cancellation is reported instead of success; a null result was already reported as an
        // error.
        if (this.cancelled) {
            broadcastCancelled(this.sourceUri, intent);
        } else if (downloadFile != null) {
            String str = this.sourceUri;
            String absolutePath = downloadFile.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.example.androapp2020.extra.FROM_URI", str);
            intent2.putExtra("com.example.androapp2020.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(intent2);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.androapp2020.FileDownloader.action.CANCEL")) {
                String stringExtra = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                long longExtra = intent.getLongExtra("com.example.androapp2020.extra.TIMESTAMP", 0);
                boolean z = true;
                // A cancel request older than the running download does not apply to it.
                if (!(longExtra == 0 || this.requestTimestamp == 0 || longExtra >= this.requestTimestamp)) {
                    z = false;
                }
                // A cancel without FROM_URI stops whatever is running; otherwise the URI must be
                // non-empty and match the current download.
                if (stringExtra == null || (stringExtra.length() > 0 && stringExtra.equals(this.sourceUri) && z)) {
                    this.cancelled = true;
                    // onHandleIntent reports CANCELLED once the download has stopped.
                    if (this.progressReporter != null) {
                        this.progressReporter.cancelled = true;
                    }
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, i, i2);
    }
}
