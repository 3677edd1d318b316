/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, starts
 * downloads into it, and persists it through separate loader, saver, updater and downloader
 * services. Those services report back by local broadcasts, which four inner receivers registered
 * in onCreate turn into item status changes, download-counter updates and this service's own local
 * broadcasts to the UI. Maps reach the helper services through a static registry keyed by cache
 * file name. Each status change stamps lastChangeTime and each confirmed save stamps lastSaveTime,
 * and comparing the two decides whether a save is due. The service runs in the foreground while
 * downloads it started are counted, and saves and leaves the foreground when the count returns to
 * zero.
 */
package com.gallevel.hinawi.androapp2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Action of the local broadcast sent on each item status change; it carries EXTRA_STATUS with
     * the status enum's name and the FILE extra with the item key.
     */
    private static final String STATUS_CHANGE_BROADCAST = "com.example.androapp2020.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Holds CacheItem.Status.name(), so the status travels as a plain string.
     */
    private static final String EXTRA_STATUS = "com.example.androapp2020.extra.STATUS";

    /**
     * Private preferences file holding the "notfound_" flags that markNotFound writes and preload
     * reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Sends and receives every broadcast used here within this process; set in onCreate before any
     * receiver is registered.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static registry shared by every instance, mapping a cache file name to its in-memory map. It
     * is created by the first putCache with a non-empty name, and until then getCache returns
     * null.
     */
    private static Map<String, AudioCacheMap> caches;

    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and reused, so the start notice and later progress
     * updates come from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file that the map in cache belongs to; empty until openCache sets it.
     * Downloads carry it, so their reports can be matched against this map.
     */
    private String currentFileName = "";
    /**
     * A load waiting for the running save to report; startLoader clears it once it starts that
     * same file.
     */
    private String nextFileName = "";
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save of the same name
     * until the saver receiver clears it.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty; startLoader skips a repeat of it, and the loader
     * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR reports against it.
     */
    private String loadingFileName;

    // Time of the most recent change to the cache.
    private long lastChangeTime;

    // Time of the most recent save of the cache.
    private long lastSaveTime;

    // Number of active downloads we are working on
    private int activeDownloads;

    /**
     * Source URIs of downloads started here or reported as running. It is null rather than empty,
     * since each removal sets it to null once the last entry goes.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives each status change after the local broadcast, when it is non-null.
     */
    private StatusListener externalListener;

    /**
     * Turns a map's deletion report into a DELETED broadcast, or into an ERROR broadcast carrying
     * the unable_to_delete_file message with the path. It is declared above cache because field
     * initializers run in textual order and cache's initializer needs it non-null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with deleteListener only; statusListener is declared further down and
     * is still null at this point, so onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Registers cache under fileName, or removes the entry when cache is null. Null or empty names
     * are ignored, so no entry is stored under an empty name.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return caches != null ? caches.get(fileName) : null;
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFileName only when a status change came after
     * the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // lastSaveTime is set only when the saver reports SAVED, so a failed save keeps
            // hasChangedSinceSave true and the next call retries.
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Flags fileName in the private preferences as having no usable cache file, so preload skips
     * it later; apply writes the change without blocking the caller. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one getNotificationBuilder uses. Low importance with no lock-screen display, badge,
        // lights or vibration keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so this service does not record
        // status changes into EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // All five downloader actions go to the one FileDownloaderReceiver, which tells them
            // apart by action.
            IntentFilter intentFilter = new IntentFilter("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.androapp2020.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Empty means no save is in flight; startSaver compares requested names against
                // it.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.androapp2020.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Empty means no plain load is in flight; startLoader and the loader receiver
                // compare names against it.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Reports from AudioCacheUpdater, which records downloads in a cache file other than
            // the current one.
            IntentFilter intentFilter = new IntentFilter("com.example.androapp2020.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set; startSaver registers the map under currentFileName,
        // so it stays reachable by name after cache is nulled below.
        saveIfChanged();

        // Clearing both listeners keeps the map, which may still be registered, from calling back
        // into this destroyed service.
        if (cache != null) {
            cache.statusListener  = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.example.androapp2020.AudioCache.action.START")) {
            if (action.equals("com.example.androapp2020.AudioCache.action.SAVE_CACHE")) {
                // Without a FILENAME extra the current file name is used, so a bare SAVE_CACHE
                // saves the map under its own name.
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                // With ONLY_IF_CHANGED set, the save runs only if a status change came after the
                // last confirmed save; without it the save runs subject only to startSaver's own
                // checks.
                if (!intent.getBooleanExtra("com.example.androapp2020.extra.ONLY_IF_CHANGED", false) ||
                        hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.example.androapp2020.AudioCache.action.LOAD_CACHE")) {
                // Same fallback as for saving: a bare LOAD_CACHE reloads the current file, unless
                // that load is already in flight.
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                startLoader(filename);
            } else if (action.equals("com.example.androapp2020.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action.
            } else if (action.equals("com.example.androapp2020.AudioCache.action.DOWNLOAD")) {
                // The optional PendingIntent is fired by a receiver once the file is in place and
                // the AUTOPLAY flag is set.
                startDownload(intent.getStringExtra("com.example.androapp2020.extra.FROM_URI"),
                        intent.getBooleanExtra("com.example.androapp2020.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false),
                        (PendingIntent)intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.example.androapp2020.AudioCache.action.DELETE")) {
                // Removes the local file for the given source URI; the boolean result is not used
                // here.
                deleteCached(intent.getStringExtra("com.example.androapp2020.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Lazily builds the one download notification builder; callers set the content text each time,
     * empty when a download starts and the file name on progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps each progress update from alerting again, and setOngoing
            // keeps the notice from being dismissed while the service is in the foreground.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Time to save our cache again?
    private boolean hasChangedSinceSave() {
        // Both times start at 0, so no save is due until the first status change; lastSaveTime
        // moves only when the saver reports SAVED.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String fileName) {
        // Saves the current map under fileName, which may differ from currentFileName;
        // setCurrentFile uses this to save under the old name just before switching.
        startSaver(fileName, cache);
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // Skips a null or empty name, a null map, or a name already being saved. The intent
        // carries only the name, so the map is registered under it first, and the saver is started
        // as a foreground service.
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra("com.example.androapp2020.extra.FILENAME", fileName);
            savingFileName = fileName;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String fileName) {
        // Starts a plain load of fileName unless that name is already loading; the LOADED report
        // is applied only if fileName is then the current file.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.androapp2020.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // The queued load for this file is now running, so the saver receiver does not start
            // it a second time.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    private void addPendingDownload(String fileName) {
        // The set is created on first use and dropped again by the receivers once emptied.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Makes fileName current. With no map registered under it, a fresh empty map is registered and
     * a load is started to fill it from the file; otherwise the registered map is reused and given
     * this service's listeners.
     */
    private void openCache(String fileName, boolean loadOld) {
        AudioCacheMap other = getCache(fileName);
        if (other == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            startLoader(fileName);
        } else {
            other.deleteListener = deleteListener;
            other.statusListener = statusListener;
            // With loadOld, the map held until now is merged into the reused one so its entries
            // survive the switch; a map is never merged into itself.
            if (loadOld && cache != null && other != cache) {
                other.merge(cache);
            }
            cache = other;
        }
        // Set even while the load is still running, so the loader receiver accepts that load's
        // LOADED report.
        currentFileName = fileName;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Tells listeners that fromUri now has its local file at toPath.
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Tells listeners that the local file at toPath for fromUri was removed.
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Tells listeners that the named cache file's entries are now in the current map.
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Sent when a load or save of the named file was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // The FILE extra is empty, so listeners get no item or file name with this error;
        // broadcastErrorFor sends both a name and a message.
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fileName, String message) {
        // Same action as broadcastError, naming the file or item key and adding a readable
        // message.
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.androapp2020.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change from the current map passes through here: it stamps lastChangeTime, which
     * makes hasChangedSinceSave true, tells the UI, then forwards to externalListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void setStatus(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast brief info about cache state to the UI.
            Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra("com.example.androapp2020.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.setStatus(key, status);
            }
        }
    };

    /**
     * Forwards to the current map and does nothing once onDestroy has nulled it.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Goes through the map, whose statusListener stamps the change time and sends
     * STATUS_CHANGE_BROADCAST.
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Three cases: the same name returns at once; with no current name the file is opened with
     * merging, so items added before any file was chosen carry over; otherwise the old map is
     * registered and saved under the old name, then the new file is opened without merging. For
     * example, switching from "a" to "b" stores the map under "a", starts its save, then opens
     * "b". With no map only the open runs.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    openCache(fileName, true);
                    return;
                }
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            openCache(fileName, false);
        }
    }

    /**
     * Asks the loader to read another cache file for folding into the current map, skipping the
     * current file and names flagged by markNotFound. MERGE_AND_DELETE tells the loader receiver
     * to merge the result and delete that file.
     */
    public final void preload(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.androapp2020.extra.FILENAME", fileName);
                intent.putExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final CacheItem getCacheItem(String key) {
        // Without a map this returns CacheItem.empty() rather than null.
        return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean isAvailable(String key) {
        return cache != null ? cache.isAvailable(key) : false;
    }

    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * The path of the named file in the cache folder.
     */
    public final String getCacheFilePath(String fileName) {
        // Uses the EMPTY map's directory, so the result does not depend on which map is current or
        // whether one exists.
        return new File(AudioCacheMap.EMPTY.getDirectoryPath(), fileName).getPath();
    }

    public final String getLocalPath(String key) {
        // Returns an empty string rather than null when no map is held.
        return cache != null ? cache.getLocalPath(key) : "";
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the downloader's CANCELLED report
     * then sets the status and releases the counter in FileDownloaderReceiver. currentFileName
     * travels along so that report matches this map.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Cancel.
                Intent intent = new Intent("com.example.androapp2020.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.androapp2020.extra.FROM_URI", key);
                intent.putExtra("com.example.androapp2020.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the local file of a cached item in the background and marks the item not downloaded
     * and READY. Returns true once the key is non-empty, the device is online and the item is
     * cached, even when the path is empty or before the delete finishes; returns false otherwise.
     */
    public final boolean deleteCached(final String key) {
        if (cache != null && key != null && !key.isEmpty() &&
                NetworkUtils.isOnline() && cache.isCached(key)) {
            final String filePath = cache.getLocalPath(key);
            if (filePath != null && !filePath.isEmpty()) {
                File f = new File(filePath);
                if (f.exists()) {
                    // The map is held here, since onDestroy may clear the field before the delete
                    // reports.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    // A file already gone needs no delete task: the item is reset at once and no
                    // DELETED broadcast is sent.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean queueDownload(String httpsUri) {
        // Queues a plain download with no overwrite, autoplay or callback, returning what
        // startDownload returns.
        return startDownload(httpsUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, a download was started, or the file is already
     * cached; returns false for a null map, an empty URI, or an offline device when a download is
     * needed.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A download is needed when overwrite is asked, the item is not cached, or its
            // recorded file is missing; a cached item whose file was deleted is downloaded again.
            if (overwrite || !cache.isCached(fromUri) ||
                    !new File(cache.getLocalPath(fromUri)).exists()) {
                if (NetworkUtils.isOnline()) {
                    // The counter rises and the service goes foreground only for a download that
                    // starts; the downloader's and updater's receivers bring it down.
                    Notification notification = getNotificationBuilder().
                            setContentText("").build();
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, notification);

                    // Setting QUEUED goes through statusListener, so the change time is stamped
                    // and the new local path is saved later.
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // Make sure the directory exists.
                    (new File(cache.getDirectoryPath())).mkdirs();

                    // The local path is created and stored before the intent is built, because
                    // TO_PATH reads it back from the map.
                    String filePath = cache.createLocalPath(fromUri);
                    cache.setLocalPath(fromUri, filePath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.androapp2020.extra.TO_PATH", cache.getLocalPath(fromUri));
                    intent.putExtra("com.example.androapp2020.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.androapp2020.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.androapp2020.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decided above whether to download at all.
                    intent.putExtra("com.example.androapp2020.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.example.androapp2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(intent);

                    // Recorded as pending so a repeat request returns at once through isPending
                    // and the receivers release the counter for it.
                    addPendingDownload(fromUri);
                    return true;
                }
            } else {
                // Already cached with its file present: the status goes back to READY and
                // listeners are told where the file is, without starting a download.
                cache.setStatus(fromUri, CacheItem.Status.READY);

                // Broadcast that we are already downloaded...
                Intent intent = new Intent();
                intent.setAction("com.example.androapp2020.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.androapp2020.extra.TO_PATH", cache.getLocalPath(fromUri));
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }

    final boolean isPending(String fromUri) {
        // True only for a non-null URI currently in the pending set; false whenever the set is
        // null.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles AudioCacheUpdater's reports for downloads recorded in another cache file. SAVED
     * always sends DOWNLOADED for a non-empty key, while the counter falls only for keys still
     * pending; CANCELLED and ERROR only release pending keys and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.androapp2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra("com.example.androapp2020.extra.PATH");
                    // The autoplay callback fires before the pending bookkeeping; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = (PendingIntent)intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean isPending = isPending(key);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);

                        // At zero the counter is clamped, so extra reports never drive it
                        // negative; the map is saved if changed, then the foreground notification
                        // is removed (true).
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.androapp2020.extra.KEY");
                // Non-pending keys are ignored, so a cancel for a download this service never
                // counted leaves the counter alone.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.androapp2020.extra.KEY");
                // Same release as for CANCELLED; the error itself is not rebroadcast here.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies the loader's reports. A plain load replaces the current map only if its file is
     * still current; a preload, marked MERGE_AND_DELETE, is folded into the current map and its
     * file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", false);
                    // Preload result: only applied for a file other than the current one and only
                    // when a map is registered under its name.
                    if (mergeAndDelete) {
                        // Fold into current cache and update it.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap other = getCache(fileName);
                            if (other != null) {
                                if (other != null) {
                                    other.deleteListener = deleteListener;
                                    other.statusListener = statusListener;
                                    if (other != cache && cache != null) {
                                        other.merge(cache);
                                    }
                                    // The preloaded map takes in the current entries, becomes the
                                    // current map, and is registered under the current name, so
                                    // that name now points at the combined map.
                                    cache = other;
                                    putCache(currentFileName, cache);
                                }

                                // The preloaded file lives in the app's private files directory;
                                // it is deleted once merged, and the delete result is ignored.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Don't care.
                                        }
                                    }).execute(path);
                                }
                                // Flagged so preload does not load it again, and dropped from the
                                // registry since its entries now live under currentFileName.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                // Stamping the change time makes the next saveIfChanged write the
                                // merged map to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one;
                        // results for a file switched away from meanwhile are dropped, but its
                        // name is cleared so that a later load of it runs.
                        if (fileName.equals(currentFileName)) {
                            // Reopening with loadOld merges entries set while the load ran into
                            // the loaded map.
                            openCache(fileName, true);

                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                // A cancel counts only for the load in flight; reports for other names are
                // ignored.
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                // For a preload, a missing file is flagged so preload stops asking for it; for the
                // plain load in flight, a generic error is sent and the name cleared so a later
                // load of it can run.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped without flagging the file, so a later preload may try
                // it again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Counts a report only when it names the save in flight. SAVED stamps lastSaveTime, so no save
     * is due until the next change; CANCELLED and ERROR leave it, so the change stays pending and
     * saveIfChanged retries. Each case then starts a queued nextFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.androapp2020.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.androapp2020.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies the downloader's reports to the current map and releases the download counter. A
     * report is applied when its download was started for the current file, or when the current
     * map answers isAvailable for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME");
            // A download started while another cache file was current carries that file's name, so
            // isCurrentCache is false for it.
            boolean isCurrentCache = audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName);

            if ("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                // Marks the item DOWNLOADING and records it pending, so a repeat startDownload for
                // it returns at once.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.isAvailable(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    broadcastManager.sendBroadcast(new Intent("com.example.androapp2020.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.androapp2020.extra.FROM_URI", fromUri)
                        .putExtra("com.example.androapp2020.extra.TO_PATH", toPath));
                }
            }
            if ("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The map is updated only when the download belongs to it, but a download for
                    // another file is still recorded below.
                    final boolean cacheIsPresent = isCurrentCache || cache.isAvailable(fromUri);
                    if (cacheIsPresent) {
                        final String toPath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // For the current file the counter falls even if the URI already left the
                        // pending set; for other files only when it was pending.
                        boolean isPending = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is also recorded in that file by
                    // AudioCacheUpdater, which gets all of the downloader's extras plus the file
                    // name, key and path; its reply reaches AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        final String toPath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            // Record the download in the cache file it belongs to.
                            Intent updaterIntent = new Intent("com.example.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.example.androapp2020.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.androapp2020.extra.PATH", toPath);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.isAvailable(fromUri))) {
                    long progress = intent.getLongExtra("com.example.androapp2020.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.androapp2020.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                    // Takes the text after the last '/', or after the last backslash if there is
                    // none, for example "song.mp3" from "/cache/song.mp3"; a path with neither is
                    // used whole.
                    String displayName = "";
                    if (filePath != null) {
                        int pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = filePath.substring(pos + 1);
                        } else {
                            displayName = filePath;
                        }
                    }

                    // Uses the same id as startForeground, so this updates the foreground
                    // notification's text and bar; the byte counts are cast to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder().
                        setContentText(displayName).
                        setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.isAvailable(fromUri))) {
                    // Only the counter is released here; no cancel broadcast is sent, the status
                    // change broadcast being the signal.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean isPending = isCurrentCache || isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.isAvailable(fromUri))) {
                    // Sets the ERROR status, sends an error broadcast with or without the
                    // downloader's message, then releases the counter like a cancel.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.example.androapp2020.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // When the downloader gives a message, it is sent as in broadcastErrorFor.
                        broadcastManager.sendBroadcast(new Intent("com.example.androapp2020.AudioCache.broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.androapp2020.extra.ERROR_MESSAGE", message)
                            .putExtra("com.example.androapp2020.extra.FILE", fromUri));
                    } else {
                        // Without a message the generic error is sent, with an empty FILE extra.
                        broadcastError();
                    }
                    boolean isPending = isCurrentCache || isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
