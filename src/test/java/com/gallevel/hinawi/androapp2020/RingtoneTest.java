/*
 * Robolectric tests run the ringtone flow from end to end. A context-menu choice on the first
 * track starts SetRingtoneService, the test calls that service's intent handler directly, and it
 * then checks the media store row that the matching RingtoneManager default points to, along with
 * the broadcast the service sent. setUp mounts storage, listens for the service's two broadcast
 * actions and clears services started during launch. Other tests serve remote tracks from a local
 * HttpServer or from the audio cache, refuse the storage permission, or point at a missing file.
 */
package com.gallevel.hinawi.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends CleanSandbox
{
    /**
     * Every action and extra the tests exchange with the service is this prefix plus a suffix such
     * as RINGTONE_SET, ERROR, RINGTONE_TYPE, AUDIO_ITEM or MESSAGE.
     */
    private static final String PREFIX = "com.gallevel.hinawi.androapp2020.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read this list by arrival order, so entry i is the broadcast from the i-th service
     * run in a test.
     */
    private List<Intent> broadcasts;
    private Audio590965 activity;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcasts = DownloaderTest.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        activity = (Audio590965) AppStart.launch();
        // Clears services started during launch, so the next started service that select reads is
        // the one the menu choice caused.
        shadowOf(app).clearStartedServices();
    }

    /** Picks a context menu group for the first track; returns the service intent it started. */
    private Intent select(int group)
    {
        // Item id 0 is the first track and the group id picks the action: groups 1, 2 and 3 give
        // the ringtone, notification and alarm types.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Yields null when the choice started no service, which the refused-permission test relies
        // on.
        return shadowOf(app).getNextStartedService();
    }

    private void run(Intent intent)
    {
        // Calls onHandleIntent on the test thread, so the copy is done when it returns; idling the
        // main looper then lets queued main-thread work such as broadcast delivery finish.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachSoundTypeBecomesTheCopiedTrack() throws Exception
    {
        // With the permission granted, the menu choice starts the service instead of asking for
        // permission first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The three arrays run in parallel: index i holds the type, the media store flag column
        // and the folder for menu group i + 1.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        // The descriptor is opened only for its length, which stays readable after close and is
        // compared with the size of each copy.
        AssetFileDescriptor asset = app.getAssets().openFd("Audio590965/playlist_1030297_886711_590965/track_1.wav");
        asset.close();

        for (int i = 0; i < 3; i++)
        {
            Intent intent = select(i + 1);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // The -1 default makes a missing extra fail the check instead of matching a real type.
            assertEquals(types[i], intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
            run(intent);

            // the default is a media store row of that type holding a copy of the track
            Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                    null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
            assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME)));
            assertEquals("Morning Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // An equal byte count shows that the file at the row's DATA path is a full copy of the
            // asset.
            assertEquals(asset.getLength(), new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length());
            row.close();
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i).getAction());
        }

        // setting a type again replaces its copy
        run(select(1));
        // The selection value carries a trailing slash to match RELATIVE_PATH's stored form; a
        // count of 1 after the second ringtone run means the old copy was replaced, not joined by
        // another.
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { Environment.DIRECTORY_RINGTONES + "/" }, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    /** Sets a remote track as the alarm; returns the size of the copy. */
    private long alarmFrom(String url)
    {
        // Builds by hand the intent the menu would send; Type.URL marks the item as remote.
        run(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(url, "Web", "", AudioItem.Type.URL))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        // Reads the last broadcast, because an earlier call in the same test has already added
        // one.
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
        Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM),
                null, null, null, null);
        row.moveToFirst();
        // The copy's size tells which source fed it.
        long length = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length();
        row.close();
        return length;
    }

    @Test
    public void remoteTrackComesFromTheCacheOrTheNetwork() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            // 4 is the byte count the server sends for a.wav.
            assertEquals(4, alarmFrom(base + "/a.wav"));
            // b.wav is not served, but the audio cache holds it
            File cached = new File(AudioCacheMap.EMPTY.createLocalPath(base + "/b.wav"));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[6]);
            assertEquals(6, alarmFrom(base + "/b.wav"));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void refusedStoragePermissionStartsNothing()
    {
        // Without the permission, group 2 starts nothing and instead requests it with request code
        // 2.
        assertNull(select(2));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The denial comes back with the same request code; after it, still no service may start.
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unreadableTrackEndsInTheErrorBroadcast()
    {
        // Points at a path in the files folder that is never created.
        AudioItem item = new AudioItem(new File(app.getFilesDir(), "gone.wav").getPath(), "Gone", "", AudioItem.Type.FILE);

        run(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));

        // Index 0 because this is the only run; the error must carry a message and must leave the
        // alarm default unset.
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(PREFIX + "MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
