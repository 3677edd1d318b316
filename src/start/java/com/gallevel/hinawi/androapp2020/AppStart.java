package com.gallevel.hinawi.androapp2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Starts the app as a device does: the system's part (services, their binders, the audio decoder)
 * is done here, then the manifest's launcher activity is opened and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    /** Opens the launcher activity the way a device's system does, and lets its start finish. */
    static Activity launch() throws Exception
    {
        // Services are registered before the activity starts, because it binds to them while
        // starting.
        Application app = RuntimeEnvironment.getApplication();

        // the services the screen binds to, as the system would create them: the audio service
        // for any intent, the cache service for its START intent
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                binder(app, AudioService.class));
        // The binder is handed out only for an intent equal to this one, so the screen's bind
        // intent must match it.
        Intent cacheStart = new Intent("com.example.androapp2020.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(),
                binder(app, AudioCacheService.class));

        // the decoder: a track handed over as a file descriptor is read for its WAV duration
        DataSource.setFileDescriptorTransform((fd, offset) ->
        {
            // A canonical WAV header is 44 little-endian bytes, with the byte rate at offset 28
            // and the data size at offset 40.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            try
            {
                // A positional read leaves the descriptor's own position unchanged for the player.
                new FileInputStream(fd).getChannel().read(header, offset);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            // data size * 1000 / byte rate
            int millis = (int) (header.getInt(40) * 1000L / header.getInt(28));
            // Tracks with the same duration share one key and one registered media info.
            String key = "wav:" + millis;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(millis, 0));
            return key;
        });

        // the launcher activity from the manifest
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity matching MAIN and LAUNCHER in this package is used.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setup runs create, start, postCreate, resume and visible, as a device launch would.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        // Runs posted work, such as service connections and playlist callbacks, before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static IBinder binder(Application app, Class<? extends Service> type)
    {
        // Each call creates a new service instance and returns its binder.
        return Robolectric.buildService(type).create().get().onBind(new Intent(app, type));
    }

    /**
     * The view with this id must be a TextView.
     */
    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception
    {
        Activity activity = launch();

        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows laid out as children are printed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()
                    + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.description)).getText());
        }
        System.out.println("Now: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
    }
}
