/*
 * The tests cover the track info dialog that context-menu group 6 opens: a ProgressDialog shows
 * while a background task gathers metadata, and an AlertDialog then takes its place. Asset tracks
 * get their metadata from ShadowMediaMetadataRetriever entries; stream tracks get theirs from a
 * status page on a local HttpServer, which stopServer shuts after each test. Because the tasks
 * finish off the test thread, await pumps the main looper until a result shows. A malformed page
 * must give ItemResult.empty(), and cancelling the progress dialog must cancel the queued task and
 * clear the activity's task and pending item.
 */
package com.gallevel.hinawi.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends CleanSandbox
{
    /**
     * Set only by serve; tests that never call it leave it null, hence the check in stopServer.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null) server.stop(0);
    }

    /** Serves one status page on 127.0.0.1 and returns the server's base URL. */
    private String serve(final String page) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered, yet the tests pass the base URL or base plus /live, so the
        // code under test forms the page path.
        server.createContext("/7.html", exchange -> {
            // The length is taken from the UTF-8 bytes, so the declared content length matches
            // what is written.
            byte[] bytes = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the background task's result has come through. */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // At most 500 rounds of 10 ms, about five seconds; on timeout it returns without failing,
        // and the caller's next assertion reports it.
        for (int i = 0; i < 500 && ! done.getAsBoolean(); i++)
        {
            // Idling delivers results the background thread has posted to the main looper; the
            // sleep gives that thread time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Dialog trackInfoOf(Audio590965 activity, int index) throws InterruptedException
    {
        // The item id is the track index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The progress dialog must already be showing when the menu call returns, before any
        // result.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void assetTrackInfoShowsItsOwnMetadata() throws Exception
    {
        Audio590965 activity = (Audio590965) AppStart.launch();
        // the screen opens the asset itself: every descriptor stands for the registered source
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A4");
        // The expected text shows 705 for 705600, i.e. 705600 / 1000 with the fraction dropped.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");

        Dialog info = trackInfoOf(activity, 0);

        // The track's own title, a blank line, then the title from the file's metadata.
        assertEquals("Morning Tone\n\nTone A4", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(activity.getString(R.string.metadata_bitrate, 705)));
        assertEquals("A short tone at 440 Hz.", text(info, R.id.description_text));
        // Headings with no data behind them are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void liveStreamInfoShowsTheStatusPageNumbers() throws Exception
    {
        // In the expected output 1 becomes the online status, 12 and 9 fill the current listeners
        // line, 40 the peak, 500 the maximum and 128 the bitrate; everything from the seventh
        // field on is the title, commas included.
        String url = serve("<html><body>12,1,40,500,9,128,Band - Song, Part 2</body></html>") + "/live";
        Audio590965 activity = (Audio590965) AppStart.launch();
        // Replaces the shared playlist with one stream track and sends the playlist-loaded action;
        // idling delivers that local broadcast before the menu is used.
        Audio590965_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("live", null).expandTracks(
                new String[] { url }, new String[] { "Radio" }, new String[] { "" }, new String[] { "stream" }).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog info = trackInfoOf(activity, 0);

        assertEquals("Radio\n\nBand - Song, Part 2", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + "\n"
                + activity.getString(R.string.metadata_peak_listeners, 40) + "\n"
                + activity.getString(R.string.metadata_max_listeners, 500) + "\n"
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // The stream has an empty description, so its heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.description_heading).getVisibility());
    }

    @Test
    public void badStatusPageGivesTheEmptyResult() throws Exception
    {
        final ItemResult[] result = new ItemResult[1];
        // The task runs without an activity; the one-element array lets the anonymous listener
        // store its result.
        new ShoutcastInfoTask(new RequestListener()
        {
            public void onResult(ItemResult r) { result[0] = r; }

            public void onCancel() { }
        }).execute(serve("<html><body>12,1,many,500,9,128,Song</body></html>"));

        await(() -> result[0] != null);

        // The check is on identity, so the task must hand back the very ItemResult.empty()
        // instance, not just an equal one.
        assertSame(ItemResult.empty(), result[0]);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception
    {
        Audio590965 activity = (Audio590965) AppStart.launch();
        // the task stays queued, so the cancel comes first
        List<Runnable> queued = new ArrayList<>();
        // queued::add only collects the work and never runs it.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Read before cancelling, since the activity clears this field afterward.
        TrackInfoTask task = activity.infoTask;
        assertEquals(1, queued.size());

        ShadowDialog.getLatestDialog().cancel();
        // Idling lets the cancel's main-thread effects complete.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertNull(activity.infoTask);
        assertNull(activity.pendingItem);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The latest dialog is still the dismissed progress dialog, so no info dialog was opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
