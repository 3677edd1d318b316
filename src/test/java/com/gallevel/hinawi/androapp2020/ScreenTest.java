/*
 * Robolectric UI tests launch the app through AppStart and check the main screen: the action bar
 * title, the three track rows, the player controls' layout and tints, the share intent and a row's
 * context menu. Helpers read row text from the RecyclerView, read saved modes from the activity's
 * shared preferences, and click the share item to return the text sent. Each shuffle and repeat
 * click is checked against the saved value, the toast and the icon's color filter, so the step
 * tables fix the order of each cycle.
 */
package com.gallevel.hinawi.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends CleanSandbox
{
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        activity = AppStart.launch();
    }

    private View row(int index)
    {
        // getChildAt only reaches laid-out rows, so the index is a position among the rows on
        // screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String row(int index, int id)
    {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private String mode(String key)
    {
        // The file name must match the one the activity saves its modes under, or getString
        // returns the null default.
        return activity.getSharedPreferences("com.gallevel.hinawi.androapp2020.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private String share()
    {
        shadowOf(activity).clickMenuItem(R.id.share);
        // getNextStartedActivity consumes the intent, so each call checks the newest share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTitleTracksAndNoTrack()
    {
        assertEquals("Audio", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // All three tracks are laid out as rows.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Morning Tone", row(0, R.id.title));
        assertEquals("A short tone at 660 Hz.", row(2, R.id.description));
        assertEquals("No track", AppStart.text(activity, R.id.track_title));
    }

    private ColorFilter tint(int id)
    {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void indicatorsCycleSaveAndToastModes()
    {
        // all five controls get room on a narrow screen
        View controls = (View) activity.findViewById(R.id.indicator_repeat).getParent();
        for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat })
        {
            View control = activity.findViewById(id);
            // Each control must have some width and end inside its parent, so none is pushed off
            // or squeezed to nothing.
            assertTrue("control " + id, control.getWidth() > 0 && control.getRight() <= controls.getWidth());
        }

        // the toolbar theme's two colours tell an indicator's off from on
        ColorFilter off = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // PorterDuffColorFilter equality compares color and mode, so these two filters can be
        // checked against the icons' filters.
        ColorFilter on = new PorterDuffColorFilter(0xFFFFD740, PorterDuff.Mode.SRC_IN);
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(off, tint(R.id.indicator_repeat));

        // Each step holds the saved mode, the toast text and the icon tint expected after one
        // click; two clicks turn shuffle on, then off.
        Object[][] shuffle = { { "SHUFFLE", "Shuffle is on", on }, { "SEQUENTIAL", "Shuffle is off", off } };
        for (Object[] step : shuffle)
        {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(step[0], mode("PLAYLIST_MODE"));
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[2], tint(R.id.indicator_shuffle));
        }

        // Three clicks cycle repeat from ONE_TRACK through ALL_TRACKS to OFF, ending on the off
        // tint where it began.
        Object[][] repeat = { { "ONE_TRACK", "Repeating current song", on }, { "ALL_TRACKS", "Repeating all songs", on },
                { "OFF", "Repeat is off", off } };
        for (Object[] step : repeat)
        {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(step[0], mode("REPEAT_MODE"));
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[2], tint(R.id.indicator_repeat));
        }
    }

    @Test
    public void shareSendsTheAppWithoutTrackAndTheTappedTrack()
    {
        // With no track chosen, the text names only the app.
        assertEquals("Listening to AndroApp 2020", share());

        // a tapped row becomes the playlist's current track
        row(1).performClick();
        // Idling lets main-thread work queued by the click finish before share reads the current
        // track.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Listening to Quiet Interval", share());
    }

    @Test
    public void rowContextMenuOffersTheTrackActions() throws Exception
    {
        // the framework's own context menu, as a long press builds it
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(2).createContextMenu(menu);

        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++)
        {
            // Every item carries the row index, 2, as its item id, and the group id picks the
            // action.
            assertEquals(2, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        // Groups 6 and 1 to 3 are the track info and sound type actions the other tests use; group
        // 4 is only checked for presence.
        for (int group : new int[] { 6, 1, 2, 3, 4 })
            assertTrue("group " + group, groups.contains(group));
    }
}
