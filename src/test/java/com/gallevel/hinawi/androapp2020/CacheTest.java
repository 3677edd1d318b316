package com.gallevel.hinawi.androapp2020;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.gallevel.hinawi.androapp2020.DownloaderTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test gets a new cache service, which tearDown destroys.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest extends CleanSandbox
{
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    HttpServer server;

    @After
    public void tearDown()
    {
        // Receivers and the server are dropped, so later tests get no broadcasts or ports from
        // this one.
        controller.destroy();
        DownloaderTest.receivers.clear();
        if (server != null) server.stop(0);
    }

    /** Takes the next started service intent, checks its class and hands it to onHandleIntent. */
    Intent run(Class<? extends Service> type)
    {
        // Fails when no service was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called through reflection, which works whatever its access, on a new
        // service instance.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(type).create().get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Runs the broadcasts and callbacks the handler posted before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** The group ids of the screen's context menu for a track. */
    static Set<Integer> menuGroups(Audio590965 activity, int index) throws Exception
    {
        // The menu is built through reflection from the platform's own ContextMenu implementation.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        activity.onCreateItemContextMenu(menu, index);
        Set<Integer> groups = new HashSet<>();
        // Group ids identify the menu actions whose numbers the tests check.
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    @Test
    public void cacheSavedLoadedAndMerged() throws Exception
    {
        String a = "http://127.0.0.1/a.wav";
        String b = "http://127.0.0.1/b.wav";
        service.setCurrentFile("cache_test.dat");
        // Loading must cope with a missing cache file.
        run(AudioCacheLoader.class); // no file yet
        service.setDownloaded(a, true);
        service.setStatus(a, CacheItem.Status.READY);

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("cache_test.dat").exists());

        // Loading reads the file into a new map, which becomes the current one.
        AudioCacheMap before = service.cache;
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
        run(AudioCacheLoader.class);
        // getCache gives the map registered under that file name, and the service now holds that
        // map.
        assertSame(AudioCacheService.getCache("cache_test.dat"), service.cache);
        assertTrue(service.cache != before && service.isCached(a));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(a).state);

        // A preload folds another cache file into the current cache and deletes that file; for a
        // key in both, the current cache's newer entry wins.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded(b, true);
        old.setStatus(a, CacheItem.Status.ERROR);
        final File oldFile = app.getFileStreamPath("old_test.dat");
        old.writeTo(oldFile);
        service.preload("old_test.dat");
        // The loader is told to merge the file and then delete it.
        assertTrue(run(AudioCacheLoader.class).getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        assertTrue(service.isCached(a) && service.isCached(b));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(a).state);
        // The file is deleted asynchronously, so it is polled.
        DownloaderTest.until(() -> !oldFile.exists());
        assertNull(AudioCacheService.getCache("old_test.dat"));

        // A download that ends after the screen switched cache files is recorded in its own file.
        server = DownloaderTest.serve();
        String c = DownloaderTest.url(server, "c.wav");
        // The download starts while cache_test.dat is current, and the switch below comes before
        // it finishes.
        service.startDownload(c, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFile("other_test.dat");
        // Drops the intents the switch queued, so run below takes the updater's intent.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        run(AudioCacheUpdater.class);
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFrom(app.getFileStreamPath("cache_test.dat"));
        assertTrue(saved.isCached(c) && saved.isCached(a) && !service.isCached(c));
    }

    @Test
    public void screenSyncsCacheStatesAndAddsCacheMenuGroups() throws Exception
    {
        // External storage must read as mounted before the cache folder is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File kept = new File(service.getCacheFilePath("kept.wav"));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), DownloaderTest.BODY);
        // The screen's cache file lists the first track as cached (its file is gone) and the second as downloaded.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded("track_1.wav", true);
        // The file named here is never created, so the sync has to drop the entry.
        map.setLocalPath("track_1.wav", service.getCacheFilePath("gone.wav"));
        map.setStatus("track_2.wav", CacheItem.Status.DOWNLOADED);
        map.setLocalPath("track_2.wav", kept.getPath());
        AudioCacheService.putCache("audio_cache.dat", map);

        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Audio590965 activity = Robolectric.buildActivity(Audio590965.class).setup().get();
        // The sync with the screen is asynchronous, so it is polled.
        DownloaderTest.until(() -> service.isCached("track_2.wav") && !service.isCached("track_1.wav"));
        // The service adopts the screen's registered map itself, not a copy.
        assertSame(map, service.cache);

        // An asset track the cache does not hold offers no cache items, though the cache is bound.
        Set<Integer> groups = menuGroups(activity, 0);
        // Groups 11, 12, 13 and 19 are the cache items.
        assertFalse(groups.contains(11) || groups.contains(12) || groups.contains(13) || groups.contains(19));
    }

    @Test
    public void screenDownloadsPlaysAndDeletesARemoteTrack() throws Exception
    {
        server = DownloaderTest.serve();
        final String uri = DownloaderTest.url(server, "song.wav");
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Audio590965 activity = Robolectric.buildActivity(Audio590965.class).setup().get();
        // the screen is handed a playlist with a remote file and a live stream
        Audio590965_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("remote", null).expandTracks(
                new String[] { uri, uri + "?live" }, new String[] { "Song", "Live" }, new String[] { "", "" },
                new String[] { "url", "stream" }).build());
        // The action string must match the playlist manager's broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Drops services started during setup, so later getNextStartedService calls see only what
        // the menu triggers.
        shadowOf(app).clearStartedServices();

        // A url track not yet downloaded can be downloaded (12), or downloaded and played (11); not
        // being the current track it offers play (14) and, with both services bound, reset (18),
        // but not 15-17, nor cancel (13) or delete (19). A live stream offers no cache items.
        Set<Integer> groups = menuGroups(activity, 0);
        assertTrue(groups.containsAll(Arrays.asList(11, 12, 14, 18)));
        assertFalse(groups.contains(13) || groups.contains(15) || groups.contains(16) || groups.contains(17) || groups.contains(19));
        groups = menuGroups(activity, 1);
        assertFalse(groups.contains(11) || groups.contains(12) || groups.contains(13) || groups.contains(19));

        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(11);
        assertTrue(activity.onContextItemSelected(item));
        // Selecting the item queues the download at once.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).state);
        // While it downloads it can only be cancelled (13).
        groups = menuGroups(activity, 0);
        assertTrue(groups.contains(13) && !groups.contains(11) && !groups.contains(12) && !groups.contains(19));
        run(FileDownloader.class);

        // The map marks the track cached with its file in the cache folder.
        CacheItem cached = service.getCacheItem(uri);
        assertTrue(cached.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, cached.state);
        File file = new File(service.getCacheFilePath(cached.fileName));
        assertEquals(file.getPath(), service.getLocalPath(uri));
        assertArrayEquals(DownloaderTest.BODY, Files.readAllBytes(file.toPath()));
        // The duration is registered for the cached path so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The cache sends the screen's play intent: the audio service plays the cached file.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(audio.getPlayAction(), play.getAction());
        assertEquals(0, play.getIntExtra("com.gallevel.hinawi.androapp2020.extra.TRACK_INDEX", -1));

        // A second request finds it in the cache and starts nothing.
        List<Intent> got = DownloaderTest.listen(P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED");
        shadowOf(app).clearStartedServices(); // a cache save may be queued
        service.startDownload(uri, false, false, null);
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The play intent sent by the cache is delivered to the audio service.
        audio.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(uri, audio.getCurrentItem().uri);
        // A local file is played, not streamed.
        assertFalse(audio.isStreaming());

        // Once downloaded it offers delete (19) alone, which removes the cached file.
        groups = menuGroups(activity, 0);
        assertTrue(groups.contains(19) && !groups.contains(11) && !groups.contains(12) && !groups.contains(13));
        item.setGroupId(19);
        assertTrue(activity.onContextItemSelected(item));
        // The service goes before the delete reports; the delete still updates its map.
        AudioCacheMap map = service.cache;
        // The map is captured first because destroying the service ends its use of it.
        controller.destroy();
        // Two broadcasts are expected: ALREADY_IN_CACHE from the second request and DELETED.
        DownloaderTest.until(() -> got.size() == 2);
        assertFalse(file.exists() || map.isCached(uri));
        assertEquals(P + "AudioCache.broadcast.DELETED", DownloaderTest.last(got).getAction());
    }
}
