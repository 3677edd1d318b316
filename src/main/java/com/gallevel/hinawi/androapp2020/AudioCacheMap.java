package com.gallevel.hinawi.androapp2020;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map from a track uri to its cache entry; status changes go to statusListener.
 */
public class AudioCacheMap
{
    /**
     * Told when a cached file was deleted, or failed to be.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared empty map; it must not be given listeners or entries. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap refuses null keys, so getCacheItem and isAvailable check for null first.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public volatile StatusListener statusListener;

    public volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry for the key, adding a new one when missing.
     */
    private CacheItem item(String key)
    {
        // putIfAbsent stops two threads from adding separate entries for one key. The thread that
        // loses takes the winner's entry.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(key, item);
            if (old != null) item = old;
        }
        return item;
    }

    /**
     * Copies all entries of the other map over this one's; the other map's entries win.
     */
    public void merge(AudioCacheMap other)
    {
        // Entries are shared by reference, so later field changes through either map show in both.
        items.putAll(other.items);
    }

    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        item(key).state = status;
        // Read once, so a listener cleared on another thread is not called after the null check.
        StatusListener listener = statusListener;
        if (listener != null) listener.setStatus(key, status);
    }

    public CacheItem.Status getStatus(String key)
    {
        return getCacheItem(key).state;
    }

    /**
     * Returns the entry for the key, or the shared empty item when there is none.
     */
    public CacheItem getCacheItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        // Never returns null. Writes go through item(), which adds a real entry.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isAvailable(String key)
    {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key)
    {
        return getCacheItem(key).cached;
    }

    public String getLocalPath(String key)
    {
        return getCacheItem(key).localPath;
    }

    public void setLocalPath(String key, String path)
    {
        CacheItem item = item(key);
        item.localPath = path;
        // path must not be null, because new File throws on null.
        item.fileName = new File(path).getName();
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        item(key).cached = downloaded;
    }

    /**
     * The cache folder, on external storage.
     */
    public String getDirectoryPath()
    {
        // Needs no context, so the static EMPTY map can compute paths too.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.gallevel.hinawi.androapp2020/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder named after the uri's file name, prefixed by the uri's hash so
     * that two uris ending in the same name get different files.
     */
    public String createLocalPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri without a path segment gets the name audio. Other characters become underscores,
        // so "my song.mp3" turns into "my_song.mp3".
        name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Negative hashes print as eight hex digits; a hash of -1 gives "ffffffff_audio".
        return new File(getDirectoryPath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Writes the entries to the file as JSON; the lock keeps services on other threads from
     * writing or reading a file at the same time.
     */
    void writeTo(File file) throws IOException
    {
        try
        {
            // The JSON is built outside the lock, so only the file access is serialized.
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.state.name())
                        .put("cached", item.cached).put("path", item.localPath).put("progress", item.progress));
            }
            // The lock is on the class, so it covers every map and every file, not just this one.
            synchronized (AudioCacheMap.class)
            {
                OutputStream out = new FileOutputStream(file);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries of a file written by writeTo; FileNotFoundException when it is missing.
     */
    void readFrom(File file) throws IOException
    {
        // The file is read whole under the lock and parsed after it, so parsing never holds the
        // lock.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (AudioCacheMap.class)
        {
            InputStream in = new FileInputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
            }
            finally
            {
                in.close();
            }
        }
        try
        {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // Entries already in the map are overwritten field by field. Keys that are not in
                // the file stay as they are.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = item(key);
                item.state = CacheItem.Status.valueOf(entry.getString("status"));
                item.cached = entry.getBoolean("cached");
                item.progress = entry.getInt("progress");
                // Goes through setLocalPath so that fileName is derived from the path as well.
                setLocalPath(key, entry.getString("path"));
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // An unknown status name makes valueOf throw IllegalArgumentException. Both that and
            // bad JSON surface as IOException. Entries read before the failure stay in the map.
            throw new IOException(e);
        }
    }
}
