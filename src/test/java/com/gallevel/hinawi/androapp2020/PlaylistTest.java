/*
 * Tests two playlist manager services and the Playlist class. Each manager takes action intents
 * under its own prefix (A or B) with extras under X, and does its work synchronously in
 * onHandleIntent. Its results go out as local broadcasts, which setUp collects into received.
 * Tests then read the managers' static playlist and stored status. The nested Manager swaps in
 * resource string arrays chosen by the test, and serve() runs a local server of .m3u and .pls
 * bodies, one of which blocks so a cancel can land during expansion. The last test steps
 * Playlist's next and previous through repeat and shuffle modes directly.
 */
package com.gallevel.hinawi.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends CleanSandbox
{
    private static final String A = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.";
    private static final String B = "com.gallevel.hinawi.androapp2020.Audio591500.PlaylistManager.";
    private static final String X = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.";
    /**
     * Name of the file that expanding for the screen saves, which the later load reads back.
     */
    private static final String FILE = "Audio590965_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    /**
     * Per test instance: requested signals that the slow request has reached the server, and
     * release lets it answer.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /** A manager whose track arrays (ids 1 to 4) are given by the test. */
    public static class Manager extends Audio590965_PlaylistManager
    {
        /**
         * Static because Robolectric constructs the service itself, so the test cannot pass the
         * arrays in.
         */
        static String[][] arrays;

        @Override
        public Resources getResources()
        {
            Resources r = super.getResources();
            // Keeps the real assets, metrics and configuration; only string-array lookups are
            // replaced.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    // Ids 1 to 4 map to arrays[0] to arrays[3], which are the ids expandIntent()
                    // sends.
                    return arrays[id - 1];
                }
            };
        }
    }

    @Before
    public void setUp()
    {
        List<String> actions = new ArrayList<>();
        // Two prefixes times five broadcast names gives the ten actions collected.
        for (String p : new String[] { A, B })
        {
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
            {
                actions.add(p + "broadcast." + b);
            }
        }
        // Reuses the downloader test's listener, so each receiver also lands in
        // DownloaderTest.receivers.
        received = DownloaderTest.listen(actions.toArray(new String[0]));
    }

    /** Starts the 127.0.0.1 server of .m3u/.pls files for the tests that fetch. */
    private void serve() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                String body = null;
                // Header line, an EXTINF entry titled One with an absolute URL, a comment, a blank
                // line, and a relative entry. The expected result has two items, the second
                // resolved against base.
                if (path.equals("/list.m3u")) body = "#EXTM3U\n#EXTINF:-1,One\n" + base + "one.mp3\n# note\n\ntwo.mp3\n";
                // A single PLS entry with a relative file and its own title, expected back as base
                // + "three.mp3" titled Three.
                if (path.equals("/list.pls")) body = "[playlist]\nFile1=three.mp3\nTitle1=Three\nNumberOfEntries=1\n";
                if (path.equals("/slow.m3u"))
                {
                    // Tells the test thread the request is in flight before the handler blocks for
                    // up to 10 s.
                    requested.countDown();
                    try
                    {
                        release.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                    body = "slow.mp3\n";
                }
                byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
                // Unknown paths such as missing.m3u get 404, and a length of -1 means no body;
                // expansion is expected to skip them.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        if (server != null) server.stop(0);
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last()
    {
        return received.get(received.size() - 1);
    }

    private Intent load(String prefix, String file, long maxAge)
    {
        // MAX_AGE_MILLISECS is the largest age a saved file may have and still load.
        return new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private void handle(Audio590965_PlaylistManager manager, Intent intent)
    {
        manager.onHandleIntent(intent);
        idle();
    }

    private Intent expandIntent()
    {
        // Resource ids 1 to 4 for files, titles, descriptions and types, which Manager resolves
        // from its static arrays.
        return new Intent(A + "action.EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4);
    }

    private static Playlist tracks(String... uris)
    {
        // Each uri also serves as its title; all are assets and there are no descriptions.
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        return expander.expandTracks(uris, uris, new String[0], types).build();
    }

    private void bind(Class<? extends Service> type, String action)
    {
        Service service = Robolectric.buildService(type).create().get();
        // Ties the binder to this exact action and component, so only an equal bind intent reaches
        // it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    @Test
    public void refreshExpandsShowsAndSavesThenLoads() throws IOException
    {
        // the services the screen binds, each behind its own bind intent
        bind(AudioService.class, "com.gallevel.hinawi.androapp2020.audio.action.START");
        bind(AudioCacheService.class, "com.example.androapp2020.AudioCache.action.START");
        Audio590965 activity = Robolectric.buildActivity(Audio590965.class).setup().get();
        idle();
        // The refresh item makes the screen start an EXPAND intent; the loop skips other recorded
        // starts until it finds that one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent expand;
        do
        {
            expand = shadowOf(app).getNextStartedService();
        }
        while (!(A + "action.EXPAND").equals(expand.getAction()));

        // Robolectric does not run started services, so a manager built here handles the recorded
        // intent.
        Audio590965_PlaylistManager manager = Robolectric.buildService(Audio590965_PlaylistManager.class).create().get();
        handle(manager, expand);

        assertEquals(A + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        // the screen now lists the expanded playlist's own tracks
        Playlist expanded = Audio590965_PlaylistManager.getSharedPlaylist();
        AudioItemViewHolderFactory adapter = (AudioItemViewHolderFactory) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // assertSame: the screen's adapter must hold the very item objects of the shared playlist,
        // not copies.
        assertSame(expanded.getItem(2), adapter.getItem(2));
        // Expanding also saves, so the status reads SAVED and the file exists.
        assertEquals(PlaylistStatus.SAVED, Audio590965_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Changes the index and repeat mode, then saves again so the file carries them.
        expanded.setTrackIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        handle(manager, new Intent(A + "action.SAVE").putExtra(X + "FILENAME", FILE));
        // Cleared so the following LOAD must read the file.
        Audio590965_PlaylistManager.setSharedPlaylist(null);
        // 86,400,000 ms is 24 hours.
        handle(manager, load(A, FILE, 86400000L));
        assertEquals(A + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Audio590965_PlaylistManager.getSharedPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(2, loaded.getTrackIndex());
        assertEquals("Evening Tone", loaded.getItem(2).title);
        assertEquals("Audio590965/playlist_1030297_886711_590965", loaded.folder);
        // A successful load sets the status to FRESH, stored as the string "FRESH" under "STATUS"
        // in the manager's preferences.
        assertEquals(PlaylistStatus.FRESH, Audio590965_PlaylistManager.readStatus(app));
        assertEquals("FRESH", app.getSharedPreferences(Audio590965_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
        // the screen puts its saved modes on what it loads, so the file's mode is read directly
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // Expects ALL_TRACKS, the mode saved after it was set above.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loader.build(app).repeatMode);
    }

    @Test
    public void loadRejectsStaleMissingAndDamagedFiles() throws Exception
    {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(tracks("a.mp3"));
        saver.save(app, "old.json");
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("old.json").toPath()), "UTF-8"));
        // 90,000,000 ms is 25 hours ago, older than the 24-hour max age, so this file is expected
        // to load as STALE.
        json.put("saved", System.currentTimeMillis() - 90000000L);
        write("old.json", json.toString());
        // Truncated JSON, expected to give ERROR_LOADING. none.json is never written and gives
        // NOT_FOUND.
        write("bad.json", "{\"items\": [");

        Audio590965_PlaylistManager manager = Robolectric.buildService(Audio590965_PlaylistManager.class).create().get();
        String[][] cases = { { "old.json", "STALE" }, { "none.json", "NOT_FOUND" }, { "bad.json", "ERROR_LOADING" } };
        for (String[] c : cases)
        {
            handle(manager, load(A, c[0], 86400000L));
            assertEquals(A + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals(c[1], last().getStringExtra(X + "STATUS"));
        }
    }

    private void write(String name, String text) throws IOException
    {
        FileOutputStream out = new FileOutputStream(app.getFileStreamPath(name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandFetchesPlaylistEntriesAndSkipsFailures() throws IOException
    {
        serve();
        // Rows are files, titles, descriptions and types. Two playlist URLs resolve, one is
        // missing, and the last row is a plain asset.
        Manager.arrays = new String[][] {
                { base + "list.m3u", base + "missing.m3u", base + "list.pls", "a.mp3" },
                { "Radio", "Gone", "Pls", "Asset" }, { "d1", "d2", "d3", "d4" },
                { "playlist", "playlist", "playlist", "asset" } };
        // Starts from an empty shared playlist with id "x", so any items afterwards come from the
        // expansion.
        Audio590965_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("x", null).build());
        Manager manager = Robolectric.buildService(Manager.class).create().get();
        handle(manager, expandIntent());

        assertEquals(A + "broadcast.PLAYLIST_EXPANDED", last().getAction());
        Playlist playlist = Audio590965_PlaylistManager.getSharedPlaylist();
        // The m3u entry with EXTINF keeps "One", while the bare entry takes the array title
        // "Radio". missing.m3u contributes nothing, the pls gives "Three", and the asset keeps its
        // own title with type ASSET.
        String[][] expected = { { base + "one.mp3", "One", "URL" }, { base + "two.mp3", "Radio", "URL" },
                { base + "three.mp3", "Three", "URL" }, { "a.mp3", "Asset", "ASSET" } };
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++)
        {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i][0], item.uri);
            assertEquals(expected[i][1], item.title);
            assertEquals(expected[i][2], item.type.name());
        }
    }

    @Test
    public void cancelDuringExpandEndsCancelled() throws Exception
    {
        serve();
        Manager.arrays = new String[][] { { base + "slow.m3u", "b.mp3" }, { "S", "B" }, { "", "" }, { "playlist", "asset" } };
        Audio590965_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("x", null).build());
        final Manager manager = Robolectric.buildService(Manager.class).create().get();
        // onHandleIntent blocks on the slow server, so it runs on another thread while this one
        // sends the cancel.
        Thread worker = new Thread()
        {
            @Override
            public void run()
            {
                manager.onHandleIntent(expandIntent());
            }
        };
        worker.start();
        // Cancelling only after the request is in flight makes the cancel land mid-expansion.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(A + "action.CANCEL"), 0, 2);
        release.countDown();
        // Waits at most 10 s for the expansion to end.
        worker.join(10000);
        idle();

        // A cancel during expansion is expected to end as an ERROR broadcast with status
        // CANCELLED_EXPANDING, which is also stored.
        assertEquals(A + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio590965_PlaylistManager.readStatus(app));
    }

    @Test
    public void otherManagerSavesAndLoadsUnderItsPrefix()
    {
        Playlist playlist = tracks("a.mp3", "b.mp3");
        // This manager keeps its playlist through the loaded-playlist accessors rather than the
        // shared ones.
        Audio591500_PlaylistManager.setLoadedPlaylist(playlist);
        Audio591500_PlaylistManager manager = Robolectric.buildService(Audio591500_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(B + "action.SAVE").putExtra(X + "FILENAME", "other.json"));
        idle();
        assertEquals(B + "broadcast.PLAYLIST_SAVED", last().getAction());

        Audio591500_PlaylistManager.setLoadedPlaylist(null);
        // The manager's own factory builds the LOAD intent, with the B prefix and the file name.
        manager.onHandleIntent(Audio591500_PlaylistManager.createLoadIntent(app, "other.json"));
        idle();
        assertEquals(B + "broadcast.PLAYLIST_LOADED", last().getAction());
        // matches compares content, since the loaded playlist is a new object read from the file.
        assertTrue(playlist.matches(Audio591500_PlaylistManager.getLoadedPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio591500_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandHandsTheExpandedPlaylistToThePlayingService()
    {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Resources r = app.getResources();
        int[] ids = { R.array.Audio590965_track_files, R.array.Audio590965_track_titles,
                R.array.Audio590965_track_descriptions, R.array.Audio590965_track_types };
        audio.setPlaylist(new Playlist.PlaylistExpander("id", null).expandTracks(r.getStringArray(ids[0]),
                r.getStringArray(ids[1]), r.getStringArray(ids[2]), r.getStringArray(ids[3])).build());
        // The service plays track 1, so expansion must keep index 1 on the new playlist.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.gallevel.hinawi.androapp2020.extra.TRACK_INDEX", 1), 0, 1);
        // the screen has gone: only the managers tell the service, each in turn
        List<Class<? extends Service>> managers = java.util.Arrays.asList(Audio590965_PlaylistManager.class, Audio591500_PlaylistManager.class);
        for (Class<? extends Service> type : managers)
        {
            String prefix = type == Audio590965_PlaylistManager.class ? A : B;
            Intent expand = new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", ids[0])
                    .putExtra(X + "TITLES_RES_ID", ids[1]).putExtra(X + "DESCRIPTIONS_RES_ID", ids[2]).putExtra(X + "TRACK_TYPES_RES_ID", ids[3]);
            Playlist before = audio.getPlaylist();
            // Both managers start from the service's current playlist, so either one's expansion
            // replaces it.
            Audio590965_PlaylistManager.setSharedPlaylist(before);
            Audio591500_PlaylistManager.setLoadedPlaylist(before);
            Service manager = Robolectric.buildService(type).create().get();
            // Called by reflection because onHandleIntent cannot be reached through a Service
            // reference.
            ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, expand));
            idle();
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", last().getAction());
            // A new playlist object reaches the service, yet track 1 stays selected.
            assertTrue(audio.getPlaylist() != before);
            assertEquals(1, audio.getPlaylist().getTrackIndex());
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle()
    {
        Playlist p = tracks("0", "1", "2");
        // With repeat off: MANUAL gives "0", then AUTOMATIC gives "1" and "2". The next AUTOMATIC
        // returns null at the end, MANUAL wraps to "0", and previous wraps back to "2".
        assertEquals("0", p.next(Playlist.AdvanceMode.MANUAL).uri);
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals("2", p.next(Playlist.AdvanceMode.AUTOMATIC).uri);
        assertNull(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("0", p.next(Playlist.AdvanceMode.MANUAL).uri);
        assertEquals("2", p.previous().uri);

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK: AUTOMATIC repeats "2", but MANUAL still moves on, wrapping to "0".
        assertEquals("2", p.next(Playlist.AdvanceMode.AUTOMATIC).uri);
        assertEquals("0", p.next(Playlist.AdvanceMode.MANUAL).uri);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setTrackIndex(2);
        // ALL_TRACKS: an AUTOMATIC step from index 2 wraps to "0".
        assertEquals("0", p.next(Playlist.AdvanceMode.AUTOMATIC).uri);

        // Shuffle, set without shuffle(), starts its order at the current track and visits every track once.
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.setTrackIndex(1);
        assertEquals(1, p.getTrackIndex());
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++)
        {
            seen.add(p.next(Playlist.AdvanceMode.AUTOMATIC).uri);
        }
        // Three AUTOMATIC steps with ALL_TRACKS visit all three tracks and return to index 1.
        assertEquals(3, seen.size());
        assertEquals(1, p.getTrackIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        String afterFirst = p.next(Playlist.AdvanceMode.AUTOMATIC).uri;
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        // With repeat off, the order from index 1 gives two more tracks, then null.
        assertNull(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(afterFirst, p.previous().uri);
        // previous walks the shuffled order back: first to the track after index 1, then to "1".
        assertEquals("1", p.previous().uri);
    }
}
