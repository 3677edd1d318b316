package com.gallevel.hinawi.androapp2020;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of tracks with a current track and a play order that follows the shuffle mode.
 */
public class Playlist
{
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * All fields may be null, including those of a loaded playlist whose keys were absent.
     */
    public String id, sourceUrl, title, author, description, flag, folder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items;
    // Track indexes in shuffled play order.
    private final List<Integer> order = new ArrayList<>();
    // Set by shuffle(); SHUFFLE mode may be set directly, so the order is shuffled on first use.
    private boolean shuffled;
    /**
     * -1 means no current track.
     */
    private int trackIndex = -1;

    Playlist(List<AudioItem> items)
    {
        // The list is kept as given, not copied. The order below covers only its size at this
        // point, so items must not be added or removed afterwards.
        this.items = items;
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getTrackIndex()
    {
        return trackIndex;
    }

    /** Sets the current track; an invalid index means no track. */
    public void setTrackIndex(int index)
    {
        trackIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentTrack(int index)
    {
        // The -1 guard means no index counts as current while no track is set.
        return index != -1 && index == trackIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(trackIndex);
    }

    /** The item's uri, which is its audio cache key. */
    public String getTrackKey(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSame(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri never matches, so indexOfUri(null) returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    // Position of the current track in the play order of the current mode.
    private int position()
    {
        // SHUFFLE may be set without shuffle() being called, so the first use builds the order
        // here.
        if (playlistMode == PlaylistMode.SHUFFLE && !shuffled) shuffle();
        // With no current track both branches give -1, so next() starts at position 0 and
        // previous() at the last position.
        return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(trackIndex) : trackIndex;
    }

    // Track index at a position of the play order.
    private int trackAt(int position)
    {
        return playlistMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track and returns it. AUTOMATIC: ONE_TRACK stays, ALL_TRACKS wraps, OFF
     * returns null at the end. MANUAL always moves and wraps.
     */
    public AudioItem next(AdvanceMode advanceMode)
    {
        if (items.isEmpty()) return null;
        // ONE_TRACK repeats only automatic advances, and only while a track is current.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && trackIndex != -1)
        {
            return getCurrentItem();
        }
        int position = position() + 1;
        // With 3 items at position 2, the next position is 3: an automatic advance with repeat OFF
        // returns null and keeps the current track; otherwise it wraps to 0.
        if (position >= items.size())
        {
            if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) return null;
            position = 0;
        }
        trackIndex = trackAt(position);
        return getCurrentItem();
    }

    /** Moves to the previous track, wrapping to the last, and returns it. */
    public AudioItem previous()
    {
        if (items.isEmpty()) return null;
        int position = position() - 1;
        // This wraps whatever the repeat mode is. From position 0 it moves to the last position.
        trackIndex = trackAt(position < 0 ? items.size() - 1 : position);
        return getCurrentItem();
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle()
    {
        // The current track is moved to the front, so next() continues through the rest: order
        // [2,0,1] with current track 1 becomes [1,2,0].
        Collections.shuffle(order);
        shuffled = true;
        if (trackIndex != -1)
        {
            // Integer.valueOf makes remove() take out the value; remove(int) would remove by
            // position.
            order.remove(Integer.valueOf(trackIndex));
            order.add(0, trackIndex);
        }
    }

    /** True when the other playlist has the same id and the same track uris. */
    public boolean matches(Playlist other)
    {
        // Two null ids count as equal.
        if (other == null || (id == null ? other.id != null : !id.equals(other.id)) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++)
        {
            String uri = getTrackKey(i);
            if (uri == null ? other.getTrackKey(i) != null : !uri.equals(other.getTrackKey(i))) return false;
        }
        return true;
    }

    /** Called before a loaded playlist is merged into the service's; playlists keep no shared state, so nothing is needed. */
    public static void prepareMerge()
    {
    }

    /** True when any track type is "playlist" and has a file, so the tracks have to be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++)
        {
            // The files array may be shorter than the types array, so only "playlist" entries that
            // have a non-empty file count.
            if ("playlist".equals(types[i]) && i < files.length && files[i].length() > 0) return true;
        }
        return false;
    }

    private static String get(String[] values, int index)
    {
        // An index past the end, or a null array, gives null; the index must not be negative.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, and loads one back.
     */
    public static class PlaylistLoader
    {
        public enum State { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        public volatile State state = State.READY;
        /** When the loaded file was saved (ms since the epoch). */
        public long fileTimestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing, IOException when it is damaged. */
        public void load(Context context, String fileName) throws IOException
        {
            state = State.LOADING;
            try
            {
                File file = context.getFileStreamPath(fileName);
                // For a missing file the length is 0, and the FileNotFoundException comes from the
                // stream on the next line.
                byte[] bytes = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try
                {
                    in.readFully(bytes);
                }
                finally
                {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    // Keys that are absent come back as null, matching save(), which writes
                    // nothing for null fields.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    list.add(item);
                }
                Playlist p = new Playlist(list);
                p.id = json.optString("id", null);
                p.sourceUrl = json.optString("sourceUrl", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.flag = json.optString("flag", null);
                p.folder = json.optString("folder", null);
                // An out-of-range saved index becomes -1, meaning no current track.
                p.setTrackIndex(json.getInt("trackIndex"));
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A file without "saved" fails the whole load.
                fileTimestamp = json.getLong("saved");
                // The playlist is replaced only after everything has parsed, so a failed load
                // keeps the earlier one.
                playlist = p;
                // A cancel made during the load is kept, although the playlist is still stored.
                if (state != State.CANCELLED) state = State.LOADED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Unknown enum names and bad JSON both count as a damaged file.
                state = State.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist and the current time as JSON. */
        public void save(Context context, String fileName) throws IOException
        {
            state = State.SAVING;
            try
            {
                JSONObject out = new JSONObject();
                // This time is what load() later returns as fileTimestamp.
                out.put("saved", System.currentTimeMillis());
                // Putting a null value removes the key, so null fields are absent from the file.
                out.put("id", playlist.id).put("sourceUrl", playlist.sourceUrl).put("title", playlist.title);
                out.put("author", playlist.author).put("description", playlist.description);
                out.put("flag", playlist.flag).put("folder", playlist.folder);
                out.put("trackIndex", playlist.trackIndex).put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", array);
                // Any earlier save under the same name is overwritten.
                FileOutputStream stream = new FileOutputStream(context.getFileStreamPath(fileName));
                try
                {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                finally
                {
                    stream.close();
                }
                // A cancel made during the save is kept, although the file was written.
                if (state != State.CANCELLED) state = State.SAVED;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        /** The loaded playlist (or the one given to the constructor). */
        public Playlist build(Context context)
        {
            // With the no-argument constructor this is null until a load succeeds; the context is
            // not used.
            return playlist;
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isSaving()
        {
            return state == State.SAVING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from the track arrays, fetching the tracks of "playlist" entries (.m3u, .pls).
     */
    public static class PlaylistExpander
    {
        private enum State { QUEUED, EXPANDING, DONE, CANCELLED }

        public String path, id, title, author, description, flag;
        private String sourceUrl;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The state is volatile so that a cancel from another thread is seen between entries.
         */
        private volatile State state = State.QUEUED;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String sourceUrl)
        {
            this.id = id;
            this.sourceUrl = sourceUrl;
        }

        /** Adds one track for each entry of the resource arrays, as they are. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
            {
                // "playlist" entries are added as they are, without being fetched. The files array
                // sets the count, and shorter arrays give null values.
                items.add(new AudioItem(files[i], get(titles, i), get(descriptions, i), AudioItem.Type.fromString(get(types, i))));
            }
            return this;
        }

        /** Adds the tracks, replacing each "playlist" entry by the tracks of the fetched file; a failed fetch skips it. */
        public PlaylistExpander expandTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only QUEUED moves to EXPANDING; after a cancel the loop below adds nothing.
            if (state == State.QUEUED) state = State.EXPANDING;
            // The cancel check runs between entries, so a fetch already under way finishes and its
            // tracks are added.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++)
            {
                AudioItem.Type type = AudioItem.Type.fromString(get(types, i));
                if (type != AudioItem.Type.PLAYLIST)
                {
                    items.add(new AudioItem(files[i], get(titles, i), get(descriptions, i), type));
                    continue;
                }
                try
                {
                    fetch(files[i], get(titles, i), get(descriptions, i));
                }
                catch (IOException e)
                {
                    // A failed fetch adds nothing for that entry, and the remaining entries still
                    // go on.
                    e.printStackTrace();
                }
            }
            // A cancelled expansion stays CANCELLED and keeps the tracks added so far.
            if (state == State.EXPANDING) state = State.DONE;
            return this;
        }

        // Reads an .m3u or .pls file and adds its entries as URL tracks.
        private void fetch(String url, String defaultTitle, String description) throws IOException
        {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Each connect and each read waits at most 15 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<>();
            try
            {
                // Only exactly 200 is accepted; other 2xx codes fail too.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; )
                {
                    // Lines are trimmed and blank lines dropped, so the checks below never see
                    // leading spaces.
                    if (line.trim().length() > 0) lines.add(line.trim());
                }
                reader.close();
            }
            finally
            {
                connection.disconnect();
            }
            List<AudioItem> found = new ArrayList<>();
            // A file counts as .pls when its path ends in .pls or its first line is "[playlist]"
            // in any case; anything else is read as .m3u.
            if (base.getPath().toLowerCase().endsWith(".pls") || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")))
            {
                // FileN=uri and TitleN=title, in the order of the File lines.
                Map<String, String> uris = new LinkedHashMap<>();
                Map<String, String> names = new LinkedHashMap<>();
                for (String line : lines)
                {
                    int equals = line.indexOf('=');
                    // Keys are lowercased, so "File1" and "file1" match. A line without '=', or
                    // starting with it, gets key "" and is ignored.
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                    // The rest of the key is the entry number: "File2=a.mp3" stores "a.mp3" under
                    // "2". A repeated number keeps its first position but the last uri.
                    if (key.startsWith("file")) uris.put(key.substring(4), line.substring(equals + 1).trim());
                    else if (key.startsWith("title")) names.put(key.substring(5), line.substring(equals + 1).trim());
                }
                for (Map.Entry<String, String> entry : uris.entrySet())
                {
                    String name = names.get(entry.getKey());
                    // Relative entries resolve against the playlist's URL, so "a.mp3" in
                    // .../dir/list.pls becomes .../dir/a.mp3.
                    found.add(new AudioItem(new URL(base, entry.getValue()).toString(), name != null ? name : defaultTitle, description, AudioItem.Type.URL));
                }
            }
            else
            {
                // Lines that are not #comments; an #EXTINF line gives the next entry's title.
                String name = null;
                for (String line : lines)
                {
                    if (line.startsWith("#EXTINF"))
                    {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Some Title" gives "Some Title". Without a comma no title is
                        // set; it applies only to the next entry.
                        name = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (!line.startsWith("#"))
                    {
                        found.add(new AudioItem(new URL(base, line).toString(), name != null ? name : defaultTitle, description, AudioItem.Type.URL));
                        name = null;
                    }
                }
            }
            // Tracks are added only after the whole file has parsed, so a malformed entry URL
            // drops every track of this file.
            items.addAll(found);
        }

        /** The playlist of the tracks added so far. */
        public Playlist build()
        {
            // The copy keeps later additions out of this playlist. No current track is set, so the
            // index stays -1.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.sourceUrl = sourceUrl;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.flag = flag;
            // The expander's path becomes the playlist's folder.
            playlist.folder = path;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops the expansion before its next entry. */
        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isQueued()
        {
            return state == State.QUEUED;
        }

        public boolean isExpanding()
        {
            return state == State.EXPANDING;
        }
    }
}
