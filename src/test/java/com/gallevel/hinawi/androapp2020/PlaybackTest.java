/*
 * Drives the playback screen Audio590965 together with AudioService under Robolectric. setUp makes
 * every asset descriptor look like one known 2-second media source. It creates the cache and audio
 * services and registers their binders, so the activity's bind calls connect to those instances.
 * Robolectric only records the start intents the screen sends. deliver() pops them and passes the
 * audio service's ones to onStartCommand, then idles the main looper, where the shadow media
 * player runs its prepare and completion callbacks. Tests check the service state, the playlist's
 * track index and the text on the screen after clicks, menu items or direct service intents.
 */
package com.gallevel.hinawi.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends CleanSandbox
{
    /**
     * Prefix of the extras AudioService reads, such as TRACK_INDEX, TITLE and PLAYLIST_ID.
     */
    private static final String EXTRA = "com.gallevel.hinawi.androapp2020.extra.";

    private Application app;
    private AudioService service;
    private Audio590965 activity;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // each openFd gives a new descriptor: let every asset track be one known source of 2 s
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
        {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset)
            {
                // Every descriptor and offset maps to the same key, so all tracks resolve to the
                // one registered media info below.
                return "asset";
            }
        });
        // Duration 2000 ms and no preparation delay. The duration is why the total time reads
        // "0:02".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // the services the screen binds to, as the system would create them (the last one set
        // without an intent answers every other bind)
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Action plus explicit component; the screen's cache bind must use an equal intent to
        // reach this binder.
        Intent cacheIntent = new Intent("com.example.androapp2020.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                cache.onBind(cacheIntent));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // setup() runs the activity through create, start and resume, which makes its bind calls;
        // idle() delivers the connection callbacks.
        activity = Robolectric.buildActivity(Audio590965.class).setup().get();
        idle();
    }

    @After
    public void tearDown()
    {
        DataSource.reset();
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the screen's recorded start intents for the audio service to the service. */
    private void deliver()
    {
        Intent intent;
        // Pops recorded start intents in order until none remain. Intents for other services are
        // read and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        deliver();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void play(int index)
    {
        // Sends a play request straight to the service, bypassing the screen, then lets
        // preparation finish.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        idle();
    }

    @Test
    public void screenPlaysPausesMovesAndStops()
    {
        // Selecting list item 0 makes the screen send a start intent, which deliver() passes to
        // the service.
        activity.onItemSelected(0);
        deliver();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));

        // Seeking to 1000 ms is expected to show "0:01" once the main looper runs.
        service.seekTo(1000);
        idle();
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        // the paused time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        // next moves from track 0 to track 1 and keeps playing.
        assertEquals(1, service.getPlaylist().getTrackIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Quiet Interval", text(R.id.track_title));

        click(R.id.prev);
        assertEquals("Morning Tone", service.getNowPlayingText());

        // Stop comes from the options menu rather than a button, so the menu item is clicked on
        // the shadow activity.
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
        // After a stop the service is expected to report -1 as the duration.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void lastTrackEndStopsWhenRepeatIsOff()
    {
        // Index 2 is the last track here; 2100 ms is past its 2000 ms duration, so the completion
        // callback runs.
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, service.getPlaylist().getTrackIndex());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void pauseWhilePreparingHoldsAndTheTitledIndexIsPreferred()
    {
        // two tracks with one title: the index decides
        service.getPlaylist().getItem(1).title = "Morning Tone";
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "TITLE", "Morning Tone"), 0, 1);
        // The pause is sent before idle(), while the track is still preparing. The test expects
        // preparation to finish but playback to stay Paused.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        idle();
        assertEquals(1, service.getPlaylist().getTrackIndex());
        assertTrue(service.isPrepared());
        assertEquals(AudioService.State.Paused, service.getState());

        // resumed before it is prepared: preparing goes on, then it plays
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2), 0, 1);
        assertEquals(AudioService.State.Preparing, service.getState());
        idle();
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void missingAssetEndsInErrorShownInTitleLine()
    {
        // A folder that holds no assets makes the track fail to open. The test expects a stop and
        // an error text in the title line.
        service.getPlaylist().folder = "missing";
        activity.onItemSelected(1);
        deliver();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Quiet Interval", text(R.id.track_title));
    }

    @Test
    public void playForAnUnloadedPlaylistLoadsItThenPlaysTheTitledTrack()
    {
        // Wrapped as a service PendingIntent so AudioService can fire it; the test then looks for
        // its "LOAD" action among the started services.
        Intent load = new Intent("LOAD", null, app, Audio590965_PlaylistManager.class);
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "TITLE", "Evening Tone")
                .putExtra(EXTRA + "PLAYLIST_ID", "other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent sent;
        do
        {
            sent = shadowOf(app).getNextStartedService();
        }
        while (!"LOAD".equals(sent.getAction()));
        // Until a playlist arrives the service is expected to stay stopped.
        assertEquals(AudioService.State.Stopped, service.getState());

        Playlist loaded = screenTracks("other");
        // After loading, the service is expected to adopt this playlist and pick index 2 by the
        // title "Evening Tone", although TRACK_INDEX asked for 0.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(2, loaded.getTrackIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    /** A playlist of the screen's tracks under the given id. */
    private Playlist screenTracks(String id)
    {
        // Built from the screen's four resource arrays: files, titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app,
                R.array.Audio590965_track_files, R.array.Audio590965_track_titles,
                R.array.Audio590965_track_descriptions, R.array.Audio590965_track_types);
        expander.path = "Audio590965/playlist_1030297_886711_590965";
        expander.id = id;
        return expander.build();
    }
}
