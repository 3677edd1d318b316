/*
 * Runs the screen that lists one fixed playlist of audio tracks and drives playback through a
 * bound AudioService. onStart binds the audio service and the cache service and registers three
 * local broadcast receivers, and onStop saves the playlist and undoes each of those steps. The
 * playlist is either built straight from string-array resources or, when it needs expanding,
 * arrives later from Audio590965_PlaylistManager. In that case the manager leaves it in a static
 * shared slot and sends a broadcast, and mergePlaylist then reconciles it with whatever the
 * service already plays. Button clicks, list taps and context-menu choices become intents or calls
 * to the two services, while broadcasts from the audio service move the seek bar, time labels,
 * title and play/pause buttons. Context-menu actions also cover setting ringtone, notification and
 * alarm sounds behind a write-settings and storage permission chain, sharing, cache downloads and
 * a track-info dialog filled by background metadata tasks.
 */
package com.gallevel.hinawi.androapp2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays the playlist and player.
 */
public class Audio590965 extends AndromoActivity implements View.OnClickListener,
        AudioItemViewHolderFactory.OnItemSelectedListener, AudioItemViewHolderFactory.OnItemContextMenuListener
{
    private static boolean enabledFlag = true;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. GET_TRACK_INFO
     * is the progress dialog whose preparation starts a metadata task. TRACK_INFO_DIALOG is the
     * result dialog that showTrackInfo opens once that task reports.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from 1, 2 and 3, which are reused as runtime-permission request codes and carry the
     * pending sound type.
     */
    private static final int CHANGE_SOUND_PERMISSION_CHECK = 50;

    /**
     * Background colour last reported by onToolbarSwatchReady. It is applied to the player
     * controls layout only when that call passes something other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives recreation through the instance state, and it
     * is compared with the no_track string to decide whether the service's now-playing text may
     * replace the shown title.
     */
    private String statusText;
    /**
     * Set by audioServiceConnection and cleared in onDestroy. Until the bind completes it is null,
     * and most handlers that touch playback then return early or skip their service step.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and set again by the connection callback.
     * onStop uses it to decide whether cacheServiceConnection must be unbound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciliation task started each time the cache service connects. onStop cancels it, so its
     * loop stops checking items once the screen is stopped.
     */
    private AudioMetadataTask metadataTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it, so a recreated dialog reopens at the same place. showTrackInfo resets it to 0
     * for each new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text rows of the track-info dialog. setTrackInfo fills them,
     * onPrepareDialog shows each non-empty one and hides its heading and divider otherwise, and
     * all of them travel through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set by the context-menu request and cleared by
     * showTrackInfo or a cancel. It is saved as a parcelable, so onCreate can treat the fetch as
     * still pending after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. The result callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata was fetched. isNewHtml compares against it, so
     * asking again for the same stream skips the fetch and shows the item with ItemResult.empty().
     * It is written inside the result listener and kept in the instance state.
     */
    volatile String lastHtml;
    /**
     * True when the track resources call for expansion by the playlist manager. In that case the
     * playlist arrives by broadcast, the refresh action is offered, onRestart may reload or
     * re-expand, and onStop saves the playlist to file.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView act on it and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the busy indicator. It is null while the
     * menu has not been built or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps its refresh item. onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen. The dialog's OK button and cancel
     * clear it. onCreate reads the restored value and then passes a max age of 0 to
     * loadPlaylistFile.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. onServiceConnected may swap it for the service's own instance,
     * and a load or expand broadcast may swap it for the manager's shared playlist, so a reference
     * to it should not be held across those events.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme colour index passed to AppInfo.getAppName for the fallback share text. A value of -1
     * means it has not been read yet, and onCreate fills it from AppInfo.
     */
    int themeColorIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-sound request that
     * is waiting on a permission prompt. A value of -1 in either field means nothing is pending.
     * The permission flows reset both fields when they finish or are refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toast created by showToast on first use and then reused, so repeated messages replace its
     * text instead of stacking up.
     */
    private Toast toast = null;
    /**
     * Colours for the player controls and for the shuffle and repeat indicators. They keep these
     * initial values until applyToolbarColor assigns theme-derived or swatch colours.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks that a bind call has
     * already been made. onStop unbinds when either one is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the optional context-menu entries and the share action. All of them start as
     * true, and onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Visibility state that the blink runnable applies next to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that builds the activity. Task callbacks use it to move dialog
     * work back onto that thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both the service and the playlist
     * ready plays it, and then it is reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it syncs the playlist in both directions, runs any
     * requested auto-play, and refreshes the controls and the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // prepare playlist and status
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service reference taken from the binder may be null, and the checks below guard
            // against that. The flag records the connection either way, and updateControls runs
            // next against the playlist as it stood before the sync.
            serviceBound = true;

            // update UI
            updateControls();

            // start blinking if we're paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                // A paused track of this playlist makes its time blink, the same effect the Paused
                // broadcast produces.
                startBlinking();
            }

            // update the service with currently running playlist
            if (playlist != null && audioService != null)
            {
                // The service's playlist is adopted when it holds matching tracks, and ours is
                // given to the service when it has none. A non-empty service playlist that does
                // not match is left alone, so another screen's playback keeps going.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Taking over the service's instance makes the list show the service's current
                    // track, modes and state, and later changes then apply to one shared object.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // As in playTrackAt, lastItemIndex goes back to 0 and auto-resume is
                        // switched off whenever this screen hands the service its playlist here.
                        audioService.lastItemIndex = 0;
                        audioService.setAutoResume(false);

                        // update playlist view
                        AudioItemViewHolderFactory adapter = (AudioItemViewHolderFactory) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // if there's no service playlist set, set it.
                    audioService.setPlaylist(playlist);
                    // The service had no playlist, so ours becomes its playlist with the same
                    // reset of lastItemIndex and auto-resume.
                    audioService.lastItemIndex = 0;
                    audioService.setAutoResume(false);
                }

                // start playing a track after the service starts and we've connected
                if (autoPlayTrack >= 0)
                {
                    // An explicit index from the launch intent wins over a plain auto-play
                    // request. Both are cleared here, so refreshPlaylistView will not play the
                    // track a second time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // no track index passed in. use track 0.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // get and initialize saved modes
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes. audioService keeps its last value and bindRequested stays
            // set, so onStart will not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the service at its cache file,
     * preloads this screen's cached entries, and starts an AudioMetadataTask to reconcile cache
     * states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // set to our cache file name
            audioCacheService.setCurrentFile("audio_cache.dat");

            // preload cached items
            audioCacheService.preload("Audio590965_cache.dat");

            // sync the playlist's cache states with the cache
            metadataTask = new AudioMetadataTask();
            // A new task is built on every connection because an AsyncTask instance can execute
            // only once. It starts after setCurrentFile and preload have been called, and the
            // activity reference is set before execute so doInBackground can read it.
            metadataTask.activity = Audio590965.this;
            metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing cacheBound lets a later onStart bind again. audioCacheService itself keeps
            // its last value.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /** Handler used to blink the time text when paused */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the current-time label between visible and invisible. BlinkHandler
            // decides when runs happen, and stopBlinking leaves the label visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and time text based on current position */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // There is nothing to update before the service binds or after onStop has cleared
            // seekBar.
            if (audioService == null) return;
            if (seekBar == null) return;

            int progress = audioService.getPosition();

            // A position of -1 means the service reports none, and the label then reads 0:00.
            if (progress != -1)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else
            {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            // The runnable reposts itself once a second, but only while the service is playing, so
            // pausing or stopping ends the loop. updateControls starts it again.
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000L);
        }
    };

    /**
     * Returns a message describing the supplied item that can be used as a
     * tweet, text message, notification, email or the like.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            // The title comes first, then album, artist and year in parentheses, joined by commas
            // with empty ones skipped. For title Song, album Hits and year 1999 with no artist,
            // the text is Song (Hits, 1999). With no title the URI is used alone, and with neither
            // the empty text is still wrapped by listening_to.
            if (item.title != null && item.title.length() > 0)
            {
                // build attributes string
                String attributes = "";

                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    attributes += "(";

                    if (hasAlbum)
                    {
                        attributes += item.album;

                        if (hasArtist)
                            attributes += ", " + item.artist;

                        if (hasYear)
                            attributes += ", " + item.year;
                    }
                    else if (hasArtist)
                    {
                        attributes += item.artist;
                        if (hasYear)
                            attributes += ", " + item.year;
                    }
                    else if (hasYear)
                    {
                        attributes += item.year;
                    }

                    attributes += ")";
                }

                // setup result
                result += item.title;
                // The attributes follow the title after a space only when at least one was
                // present. For items that allow it, the URI comes last after another space.
                if (attributes.length() > 0) result += " " + attributes;

                // add the track URI if it's to be shared
                if (item.includesUriInShare()) result += (result.length() > 0 ? " " : "") + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                result = item.uri;
            }
        }

        // return resulting message
        return getString(R.string.listening_to, result);
    }

    /**
     * Checks if the storage permission is enabled. If not it requests it.
     *
     * @param type
     *            Indicates if we're changing ringtone (1), notification (2) or alarm
     *            sound (3)
     * @param index
     *            Index of currently selected track
     */
    private void requestStoragePermission(final int type, final int index)
    {
        // store ringtone/soundType for when permission is granted or denied
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Without the storage permission, the request is handed to the system and finished in
        // onRequestPermissionsResult. That method maps the request code back to a sound type and
        // reads pendingTrackIndex, because the type itself is used as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // permission is not granted. ask for it.
            // check if we should show a dialog explaining why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // yup. show a message
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:

                                // OK requests the permission with the pending type as the request
                                // code. Cancel, the default case and the cancel listener below
                                // drop the pending request.
                                ActivityCompat.requestPermissions(Audio590965.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);

                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:

                                // relinquish control of the pending set ringtone/alarm request
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // relinquish control of the pending set ringtone/alarm request
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // The pending fields stay set here because the permission result, not this method,
                // finishes the request.
                return;
            }

            // no need to show a message, just request the permission
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // permission is already granted.
        // set the ringtone/sound/alarm
        switch (type)
        {
            // The permission is already held, so the sound is set at once: 1 maps to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value does
            // nothing, and the pending fields are cleared afterwards.
            case 1:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // relinquish control of the pending set ringtone/soundType request
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio590965_PlaylistManager to load the saved playlist JSON, passing the max age as an
     * extra for the manager to judge. onCreate passes a day, or 0 while track info is shown or
     * pending, and onRestart passes a day. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeInMillis)
    {
        // create intent
        Intent intent = new Intent("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.action.LOAD", null, this,
                Audio590965_PlaylistManager.class);

        // set parameters
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.FILENAME", "Audio590965_playlist.json");
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        // start service
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, ItemResult result)
    {
        // Any result other than ItemResult.empty() puts the stream title under the item title
        // after two line separators, and builds a status block with one fact per line. A
        // streamStatus of 0 reads as offline and anything else as online. Then come current and
        // unique listeners, peak, maximum and bitrate. For title Radio One and stream title Song
        // A, the dialog title becomes Radio One, a blank line, then Song A.
        String shoutcast;

        if (result != null && result != ItemResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // append stream title, if non-empty
            trackInfoTitle = result.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getTitle() : item.title;

            // set shoutcast info
            shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows.
        // Only the title, status and description rows can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch bookkeeping at once, then on the main handler removes the progress dialog,
     * fills the fields and opens the result dialog. The progress dialog is removed rather than
     * dismissed, so the next request creates a new one through onCreateDialog.
     */
    private void showTrackInfo(final AudioItem item, final ItemResult result)
    {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GET_TRACK_INFO);

                    setTrackInfo(item, result);

                    // reset scroll position (will show description)
                    trackInfoScrollY = 0;

                    // show the track info dialog
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator for the given mode.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        // SEQUENTIAL shows the shuffle icon in the indicator colour. SHUFFLE keeps the current
        // icon in the accent colour. Any other mode resets the icon and tints it the same way as
        // sequential.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color = 0;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, saves it, and shows the
     * optional message. Switching to SHUFFLE reorders the tracks through shuffle(), while
     * switching back only changes the mode field.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // update the service playlist too
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;

            // don't shuffle it again if it's our own playlist
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.equals(playlist) : true))
            {
                // If both references point at the same object, it was already shuffled above and
                // is not shuffled again. A different service playlist gets its own shuffle.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // save the mode
        SharedPreferences prefs = getPrefs();
        // The mode is stored by name in getPrefs, which getSavedShuffleMode reads back for the
        // indicators, the menus and the playlist builders. commit writes synchronously.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator for the given mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in the indicator colour. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both in the accent colour. An unknown mode is drawn
        // like OFF.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color = 0;

            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to this playlist, updates the icon, saves
     * the name under REPEAT_MODE, and shows the optional message. The options-menu actions pass
     * null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and outside touches, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * At most one of play and pause is visible. Pause appears only when the caller asks for it and
     * the service is playing this playlist, so playback of any other playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean displayPauseButton)
    {
        displayPauseButton = displayPauseButton && isPlayingThisPlaylist();

        // Both buttons are looked up lazily and then cached in their fields.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (displayPauseButton) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (displayPauseButton) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // Returns false when there is no cache service or no file name. Otherwise it checks that
        // the path the service gives for the name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Compares a stream URI with lastHtml. A null URI never counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Like requestStoragePermission, it parks the type and index in the pending fields. OK opens
     * the system screen for granting this package the right to modify settings, and
     * onActivityResult then continues with the storage step. Any other answer drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // store ringtone/soundType for when permission is granted or denied
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // ask user for confirmation
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gallevel.hinawi.androapp2020"));
                        startActivityForResult(intent, CHANGE_SOUND_PERMISSION_CHECK);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // relinquish control of pending ringtone/soundType request
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // relinquish control of pending ringtone/soundType request
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Folds a newly loaded or expanded playlist into the service. If the service plays some other
     * playlist object, the merge goes ahead only when that playlist matches the new one, and the
     * new one then takes over the service's current track. The player state is copied across, and
     * the new playlist becomes the service's with lastItemIndex reset, because the old position
     * may not exist in it.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // get the currently running service playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already plays this screen's own playlist object, the track
                // lookup below is skipped. A mismatching service playlist returns before
                // setPlaylist, so the service keeps it.
                Playlist.prepareMerge();

                // only merge playlists if we're not playing the service playlist.
                if (! servicePlaylist.equals(playlist))
                {
                    // we don't merge unless the service playlist has the same files
                    if (! servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // current track playing in the service
                    int currentTrackIndex = servicePlaylist.getTrackIndex();

                    // if track at current track index is not currently playing,
                    // try to find track in loaded playlist.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        // The service playlist's index is trusted only if the item at that index
                        // is the one actually playing. Otherwise the playing item is searched for
                        // in the new list, first as an item and then by URI. For example, if index
                        // 3 no longer holds the playing item and the new list has it at 5, then 5
                        // is used.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOfItem(currentItem);

                            if (currentTrackIndex == -1) currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own track index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setTrackIndex(currentTrackIndex);
                    }
                }

                // pass player state to new playlist
                newPlaylist.playerState = audioService.getState();
            }

            // set new playlist as the one used by the service
            audioService.setPlaylist(newPlaylist);

            // reset last-played item in case it's removed from the playlist
            audioService.lastItemIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages. The shared Toast has its text replaced, so quick repeats
     * update one message instead of queuing several.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means the accent is derived from the toolbar theme's text colour, and without
     * that theme the accent keeps its previous value. The indicator colour starts as the accent
     * and is replaced by ThemeUtils.getPrimaryColor when the theme exists. Play, pause, previous,
     * next, the title and both time labels use the accent, while shuffle and repeat use the
     * indicator colour.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == -1)
        {
            // derive the accent color from the toolbar theme
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resId));
                accentColor = swatchColor;
            }
        }
        else
        {
            // use passed-in swatch color
            accentColor = swatchColor;
        }

        // set indicator color
        indicatorColor = accentColor;

        // The theme attribute is looked up again here, whichever branch ran above, so the swatch
        // case gets a theme-based indicator colour too.
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            indicatorColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, resId), accentColor);
        }

        // apply for shuffle, repeat, play/pause and play time
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index holding an item, an
     * item that is not a live stream, and, for ringtones, a device with a phone. Each failure
     * shows a long toast, and only an item that passes every check goes to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        AudioItem item = null;

        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            // don't change ringtone/alarm
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null) {
                // Live streams cannot become sounds. A device that reports no phone type refuses
                // only TYPE_RINGTONE, so notification and alarm sounds still go through there.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    // a device without a phone type can't use ringtones
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // start SetRingtoneService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item itself, the playlist folder it is stored
                    // relative to, and the RingtoneManager type.
                    intent.putExtra("com.gallevel.hinawi.androapp2020.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.gallevel.hinawi.androapp2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gallevel.hinawi.androapp2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String formattedTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(formattedTime);
    }

    /**
     * Marks the track as current in the playlist, then, if the adapter has an item at that index
     * and the service reference exists, hands the service this playlist and starts its play
     * action. When the reference exists but the connection is down, a bind is made and
     * onServiceConnected refreshes the controls instead.
     */
    private void playTrackAt(int index) {
        // update current track of playlist
        if (playlist != null)
            playlist.setTrackIndex(index);

        // start playing the selected track - stop the previous track, if any
        AudioItemViewHolderFactory adapter = (AudioItemViewHolderFactory) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // prepare service
            audioService.setPlaylist(playlist);
            audioService.lastItemIndex = 0;
            audioService.setAutoResume(false);

            // The play intent targets the service's own class and play action, with the index as
            // TRACK_INDEX. startService also delivers it when the service is already running.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gallevel.hinawi.androapp2020.extra.TRACK_INDEX", index);
            startService(intent);

            // Forgetting the cached title view makes updateControls treat the title as unset and
            // fill it with the service's now-playing text.
            trackTitleView = null;

            // The same intent doubles as the bind intent. bindRequested stops onStart from binding
            // a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void setCurrentTimeText(String formattedTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(formattedTime);
    }

    /**
     * The text is fixed, so each call returns audio_event.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Records the text in statusText before touching the view, so the saved state and the no_track
     * comparisons stay current even when the view cannot be found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. A bare expander with
     * path, load mode, saved modes and this class name as id goes into the static shared slot,
     * while the resource array ids travel in the intent. The manager answers with
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both stop the refresh animation started
     * here.
     */
    private void expandPlaylist()
    {
        // create intent
        Intent intent = new Intent("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590965_PlaylistManager.class);

        // create expander
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // This path and this class name as id are the same values onCreate uses when it builds the
        // playlist directly.
        playlistExpander.path = "Audio590965/playlist_1030297_886711_590965";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playlistMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.id = this.getClass().getName();

        // set shared playlist to our playlist
        Audio590965_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        // set intent parameters
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590965_track_files);
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590965_track_titles);
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590965_track_descriptions);
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590965_track_types);
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.FILENAME", "Audio590965_playlist.json");
        // The manager is asked to save after expanding, under the same file name that
        // loadPlaylistFile reads.
        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start service
        startService(intent);

        // start refresh animation
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the existing one the current playlist. It then
     * scrolls to the saved top row and runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        // create adapter, if necessary
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioItemViewHolderFactory(this, this, this, playlist, R.layout.audio_list_row_audio590965));
        }
        else
        {
            AudioItemViewHolderFactory adapter = (AudioItemViewHolderFactory) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore top item if we have one saved
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // The top row is kept in the activity's own preferences under listIndex, written by
        // savePlaybackState. With nothing saved, the list scrolls to row 0.
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }

        // start or resume playing a track after expanding
        if (playlist != null && audioService != null)
        {
            // Auto-play starts a track only if the service is stopped, or is paused on a playlist
            // that does not match this one. A paused service on a matching playlist is left to
            // resume, and a playing one is not interrupted. The index is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean updateService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! updateService))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With neither an index nor a pending request there is nothing to play, and
                // autoPlayPending is already false.
                if (! autoPlayPending) return;

                boolean updateService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! updateService))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE. They are separate from the
     * getPreferences file that holds list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.gallevel.hinawi.androapp2020.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf either returns a constant or throws for
     * an unknown name, so the fallbacks below run only when getPrefs gives null. In that case the
     * playlist, then the service, then OFF decide.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getSavedShuffleMode()
    {
        Playlist.PlaylistMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            result = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                result = audioService.getPlaylistMode();
            }
            else
            {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its track index. Nothing
     * is stored without a layout manager. For a list scrolled so that row 7 is the first complete
     * row, listIndex becomes 7 and refreshPlaylistView later scrolls back there.
     */
    private void savePlaybackState()
    {
        // save the index of the item at the top of the list
        if (layoutManager != null)
        {
            // A list with no fully visible row, such as one taller rows fill completely, stores
            // row 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
            {
                // if there is no first completely visible item, then we select the first item in the list
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getTrackIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service reference whose playlist matches ours. Most broadcast handling and
     * the play/pause display depend on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks if the system allows us to change ringtone and alarm settings.
     *
     * @return True if we're authorized to change system settings.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no runtime write-settings grant, so the permission is
        // assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * reports no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as the busy indicator. If the menu item does not exist yet,
     * the request is recorded in refreshProgressActive, and onCreateOptionsMenu calls back here
     * once the item exists, which then clears the flag.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else
        {
            // start it once the refresh menu item has been created
            refreshProgressActive = true;
        }
    }

    /**
     * Puts the seek bar at 0 and the label at 0:00. The bar is looked up again because onStop
     * clears the field.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view if one exists, and clears the deferred-start flag in every case,
     * so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressActive = false;
    }

    /**
     * Updates the seek bar, time label, track name and player state.
     */
    private void updateControls()
    {
        // The seek bar is looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls go live only when the service plays this playlist. Every other case
            // falls through to the reset block below.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Before the service is prepared there is no duration, so only the progress is
                // zeroed.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // set new track title if we don't show one
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // The service's now-playing text replaces the title only when no title
                        // view is cached, no text has been set, or the title still reads no_track.
                        // An error message set by the ERROR broadcast therefore stays.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // set progress
                    String progressText;

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        progressText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }

                    setCurrentTimeText(progressText);

                    // set total time
                    int duration = audioService.getDuration();
                    // A duration of -1 from getDuration shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // start timer if we're playing
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressRunnable loop, which keeps running
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // seek bar listener handles user scrubbing
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A new listener is set on every updateControls call. It reacts only to
                        // user drags, seeks only while this playlist is playing, and updates the
                        // label for any drag.
                        if (fromUser && audioService != null)
                        {
                            // only seek if we're playing this playlist
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // playing a different playlist than this one, or none at all.
            seekBar.setEnabled(false);
            // The bar is disabled and zeroed, play is shown, both times and the title reset to
            // no_track, blinking stops, and the list redraws so no row stays marked.
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // refresh recycler view - clears selected track
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the playlist to its JSON file through the manager, which reports PLAYLIST_SAVED or an
     * ERROR_SAVING status.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.action.SAVE", null, this,
                Audio590965_PlaylistManager.class);

        intent.putExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.FILENAME", "Audio590965_playlist.json");

        // set the static shared playlist with ours. avoids serialization.
        Audio590965_PlaylistManager.setSharedPlaylist(playlist);

        // The playlist goes to the manager through the static shared slot set just above, not
        // inside the intent, so it is not serialized.
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    private void stopBlinking()
    {
        // Blinking stops only when the label exists, and the label is then left visible whatever
        // phase the blink was in.
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws both indicators from the saved modes rather than from the playlist or the service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onItemSelected(int index) {
        // Negative indices from the list are ignored, and a valid tap plays that track.
        if (index < 0)
            return;

        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index, and the group id picks the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11-19 the cache and player items.
     * onContextItemSelected decodes the same scheme.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added for a missing playlist or an out-of-range index.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        // Track info is offered only when the row has an item, which also supplies the header
        // title.
        if (item != null) {
            // set the context menu title
            menu.setHeaderTitle(item.title);

            // add track info menu item
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            // set the context menu title (default)
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add set ringtone menu item
        if (showRingtoneOption && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        // add set notification sound menu item
        if (this.showNotificationOption)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        // add set alarm sound menu item
        if (this.showAlarmOption)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        // add share context menu item
        if (this.showShareOption)
            menu.add(4, index, 0, R.string.audio_context_menu_share);

        // add the cache and player items that onContextItemSelected handles, where the cache
        // entry's state lets the service act on them
        CacheItem.Status status = item != null && audioCacheService != null ? audioCacheService.getCacheItem(item.uri).state : CacheItem.Status.NONE;
        // Cache status decides the download entries. An item that is cacheable, not live, not
        // cached, and not queued or downloading offers download and download-and-play, while a
        // queued or downloading one offers cancel. A missing item or cache service counts as
        // status NONE.
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        boolean cached = item != null && audioCacheService != null && audioCacheService.isCached(item.uri);
        if (item != null && item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading)
        {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

        // Play again, pause and stop appear for the row that is current in the playlist the
        // service plays. Every other row gets plain play.
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index);
        menu.add(current ? 15 : 14, index, 0, current ? R.string.audio_context_menu_play_again : R.string.audio_context_menu_play);
        if (current)
        {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Reset is offered for the current row, or for any row when both services are present,
        // because onContextItemSelected can then zero the stored progress.
        if (current || (audioService != null && audioCacheService != null))
            menu.add(18, index, 0, R.string.audio_context_menu_reset);
        // Delete download appears only for items that the cache reports as cached.
        if (cached)
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of possible parent activities, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Reachability is decided by the shared static ParentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the grant is now present and a request is
        // pending, the flow goes on to the storage permission. Without the grant the request is
        // dropped.
        if (requestCode == CHANGE_SOUND_PERMISSION_CHECK)
        {
            if (canWriteSettings())
            {
                // permission is granted
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    // request storage permission.
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // permission is not granted - relinquish control of pending set
                // ringtone/alarm/soundType request
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Routes the player buttons and mode indicators by view id. Play, pause and stop go
        // straight to the service and need its reference. Previous and next move the service when
        // it plays this playlist, and otherwise only move this playlist's cursor.
        if (v == null) return;

        // get view id
        int id = v.getId();

        // handle play
        if (id == R.id.play)
        {
            if (audioService == null) { return; }

            // prepare service
            audioService.setPlaylist(playlist);
            // Play hands this playlist to the service first. Pressing it while another screen's
            // playlist is loaded therefore switches the service over.
            audioService.lastItemIndex = 0;

            // tell service to start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Playback starts at this playlist's current index, or at 0 when there is no playlist.
            // The player type is sent as 0.
            intent.putExtra("com.gallevel.hinawi.androapp2020.extra.TRACK_INDEX", (playlist != null ? playlist.getTrackIndex() : 0));
            intent.putExtra("com.gallevel.hinawi.androapp2020.extra.PLAYER_TYPE", 0);
            startService(intent);

            buildEventName();
            getActivityTitleForAnalytics();

            return;
        }

        // handle pause
        if (id == R.id.pause)
        {
            if (audioService == null) { return; }

            // tell service to pause
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

            return;
        }

        // handle stop
        if (id == R.id.stop)
        {
            if (audioService == null) { return; }

            // tell service to stop
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            return;
        }

        // handle prev
        if (id == R.id.prev)
        {
            // Previous and next act on the service only while it plays this playlist, so they
            // cannot skip tracks of another screen's playback.
            if (isPlayingThisPlaylist())
            {
                // tell the service to move to the previous track
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // move to the previous track in the list
                playlist.previous();
                // When not playing this playlist, only the local track index moves, and the redraw
                // shows the new selection without starting playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                // tell the service to move to the next track
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // move to the next track in the list
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // toggle shuffle mode
            Playlist.PlaylistMode mode = getSavedShuffleMode();
            // The toggle reads the saved mode, not the playlist field, so it works before any
            // playlist exists.
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // cycle through the repeat modes
            Playlist.RepeatMode mode = getSavedRepeatMode();

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming each step.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get item id
        int id = item.getItemId();
        // The menu item id carries the track index and the group id the action, as built in
        // onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass.
        if (id == -1)
            return super.onContextItemSelected(item);

        // get group id
        int groupId = item.getGroupId();

        // handle item
        switch (groupId)
        {
            // Sound entries: on API 23 and later the write-settings grant comes first, then the
            // storage permission. The type number travels with the request to the permission
            // result.
            case 1: // set ringtone

                // A disabled option is not acted on, even when a menu built earlier offered it.
                if (! showRingtoneOption) break;

                // canWriteSettings is checked at the moment of selection, so a grant given since
                // the menu was built skips the settings prompt.
                if (canWriteSettings())
                    requestStoragePermission(1, id);
                else
                    requestWriteSettingsPermission(1, id);

                return true;

            case 2: // set notification sound

                if (! showNotificationOption) break;

                if (canWriteSettings())
                    requestStoragePermission(2, id);
                else
                    requestWriteSettingsPermission(2, id);

                return true;

            case 3: // set alarm

                if (! showAlarmOption) break;

                if (canWriteSettings())
                    requestStoragePermission(3, id);
                else
                    requestWriteSettingsPermission(3, id);

                return true;

            case 4: // share
            {
                if (! showShareOption) break;

                // Builds a text/plain share from the item's description, with listening_to and the
                // app name as the fallback when that text is empty. Without a playlist or an item
                // it shows an error toast instead.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // create the message text
                        String shareText = describeNowPlaying(audioItem);

                        // provide generic message if we don't have a better one
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // share now playing info
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }

                break;
            }

            case 6: // show track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Only the item is recorded here. Showing GET_TRACK_INFO runs
                        // onPrepareDialog, which starts the metadata task for it.
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }

                return true;
            }

            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Builds a PendingIntent that plays this track in AudioService once the
                    // download completes. It carries the track index, player type 0, playlist id,
                    // manager preference prefix, the title when there is one, and another
                    // PendingIntent that reloads the playlist file.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent takes its own code from RequestCodes.next(), so it is
                        // not matched with an earlier one built from a similar intent.
                        int requestCode = RequestCodes.next();
                        String trackTitle = audioItem.title;

                        // create intent to play item after it's cached
                        Intent playIntent = new Intent("com.gallevel.hinawi.androapp2020.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.gallevel.hinawi.androapp2020.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.gallevel.hinawi.androapp2020.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.gallevel.hinawi.androapp2020.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.gallevel.hinawi.androapp2020.extra.PLAYLIST_MANAGER_PREFIX", Audio590965_PlaylistManager.getPreferencesName());

                        if (trackTitle != null && ! trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.gallevel.hinawi.androapp2020.extra.TITLE", trackTitle);
                        }

                        // create load playlist intent
                        Intent loadIntent = Audio590965_PlaylistManager.createLoadIntent(this, "Audio590965_playlist.json");
                        playIntent.putExtra("com.gallevel.hinawi.androapp2020.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // If no PendingIntent comes back, the user is told the audio service
                        // cannot start and no download begins.
                        if (pendingPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // start download
                        if (audioCacheService != null)
                        {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent goes to the cache service with AUTOPLAY set and the
                            // play PendingIntent attached.
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                            // start a download and pass in pending play intent
                            Intent downloadIntent = new Intent("com.example.androapp2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.androapp2020.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.androapp2020.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;
            }

            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A plain download is queued directly when the cache service is bound, or
                        // otherwise sent as an intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        // create download intent
                        Intent downloadIntent = new Intent("com.example.androapp2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.androapp2020.extra.FROM_URI", audioItem.uri);

                        // download only, don't play after download
                        downloadIntent.putExtra("com.example.androapp2020.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                        return true;
                    }
                }

                break;
            }

            case 13: // remove from queue (cancel download)
            {
                // Cancelling needs the bound cache service. Without it the case breaks out of the
                // switch.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;
            }

            // Play and play again both go through playTrackAt, which restarts the chosen track
            // from the service's play action.
            case 14: // play track
            case 15:

                playTrackAt(id);

                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause selected track

                // Pause and stop act only on the row that is current in the playlist the service
                // plays, the same condition under which the menu offered them.
                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(id)))
                {
                    audioService.lastItemIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;

            case 17: // stop track

                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(id)))
                {
                    audioService.lastItemIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;

            case 18: // reset track

                // Reset seeks the current track to 0 and zeroes its stored cache progress. For any
                // other row only the stored progress is zeroed, which needs the cache service.
                // Resetting a track other than the current one at its halfway point sets that
                // track key's progress to 0 without touching playback, and the list redraws to
                // show it.
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(id))
                    {
                        audioService.lastItemIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackKey(id), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackKey(id), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            case 19: // delete cached item
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        // Deletion goes to the bound cache service, or, when it is not bound, to a
                        // DELETE intent for the same URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        // create delete intent
                        Intent deleteIntent = new Intent("com.example.androapp2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.androapp2020.extra.FROM_URI", audioItem.uri);

                        startService(deleteIntent);
                        return true;
                    }
                }

                break;
            }

            default:

                // let the super class handle request
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch also end here, so the item counts as handled even
        // when nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the clicks, sets up the list, restores dialog and refresh
        // state, and then obtains a playlist. It asks the manager when the tracks need expansion
        // and builds the playlist from resources otherwise. Volume stream, ads, rotation and
        // colours follow.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio590965_activity_title);

        // inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls come from a ViewStub inflated with music_controls. NO_ID lets the
        // inflated root keep its own id, and a failed inflate hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // set up button listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1)
        {
            themeColorIndex = AppInfo.getThemeColorIndex(this);
        }

        // restore state
        boolean trackInfoPending;
        // Restores the dialog and refresh state written by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was under way, so the pending flag is
            // raised even if the info dialog itself was not showing.
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // get track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack extra is read when the activity is created, and -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made. The screen
        // waits for that broadcast and shows the animation only during an expansion.
        if (! Audio590965_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590965_track_types,
                    R.array.Audio590965_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the menu. A max age of one day is
                // passed, or 0 while track info is showing or pending.
                needRefreshAction = true;

                // load max once per day unless track info is being shown
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Without expansion, the playlist is built synchronously from the four resource
                // arrays with the saved modes and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio590965/playlist_1030297_886711_590965";
                Playlist.PlaylistExpander expanderWithTracks = playlistExpander.addTracks(this, R.array.Audio590965_track_files,
                        R.array.Audio590965_track_titles,
                        R.array.Audio590965_track_descriptions,
                        R.array.Audio590965_track_types);
                expanderWithTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                expanderWithTracks.playlistMode = getSavedShuffleMode();
                expanderWithTracks.repeatMode = getSavedRepeatMode();
                expanderWithTracks.id = getClass().getName();
                playlist = expanderWithTracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here. After recreation it was
            // already restored from the saved state.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio590965_track_types,
                        R.array.Audio590965_track_files);
            }

            if (Audio590965_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display ads
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in displayRotation.
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // An argument of -1 makes applyToolbarColor take colours from the toolbar theme.
        // onToolbarSwatchReady calls it again with swatch colours.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is created once per id. onPrepareDialog then fills it every time it is
        // shown.
        switch (id)
        {
            case GET_TRACK_INFO:

                // create progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // set cancel listener
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request starts with a new one. Without a running
                        // task the cancel only closes it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });

                return dialog;

            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case TRACK_INFO_DIALOG:

                // create view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // build dialog and return it
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so the dialog
                                // is not brought back after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // define menu
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, pins share as an always-visible icon or removes it, and keeps
        // or removes the refresh item. A deferred refresh animation starts here once its item
        // exists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // configure share menu item
        if (this.showShareMenuItem)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // remove it
            menu.removeItem(R.id.share);
        }

        // set up for the possibility of refreshing
        if (this.needRefreshAction)
        {
            // The refresh item is kept in a field because start and stop of the animation expand
            // and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // display ads
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // cancel any get track info tasks
        if (infoTask != null)
        {
            // Any running track-info task is cancelled and the service reference dropped before
            // the superclass tears down.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // This screen has no jump to the current track, so the item only shows no_current_track.
        if (item.getItemId() == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        }

        // The top row and current track are saved before expanding, then the expansion runs with
        // the refresh animation.
        if (item.getItemId() == R.id.refresh)
        {
            // save current track index and player state
            savePlaybackState();

            // expand the current playlist while refresh animation is active
            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();

            return true;
        }

        if (item.getItemId() == R.id.repeat_mode_all)
        {
            // The repeat items need a playlist. Without one they fall through to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        }
        else if (item.getItemId() == R.id.share)
        {
            // The share text prefers what the service is playing, with the URI when that item
            // allows it. Next comes the current track of this playlist, and last listening_to with
            // the app name.
            String messageText = "";

            if (audioService != null && audioService.isPrepared())
            {
                // get title of whatever the service is currently playing
                String svcTitle = audioService.getNowPlayingText();

                if (svcTitle != null && svcTitle.length() > 0 && !svcTitle.equals(getString(R.string.no_track)))
                {
                    messageText = getString(R.string.listening_to, svcTitle);
                }

                // include the track URI if it's to be shared
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.includesUriInShare())
                {
                    if (messageText.length() > 0) messageText += " ";
                    messageText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getTrackIndex() != -1)
            {
                messageText = describeNowPlaying(playlist.getCurrentItem());
            }

            // if we weren't able to get a better message use the default
            if (messageText.length() == 0)
            {
                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);

            return true;
        }
        else if (item.getItemId() == R.id.shuffle_mode_off)
        {
            // The shuffle items do not return here. They fall through to the superclass, whose
            // answer becomes the result.
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        }
        else if (item.getItemId() == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        }
        else if (item.getItemId() == R.id.stop)
        {
            if (audioService != null)
            {
                // tell service to stop
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            return true;
        }

        if (super.onOptionsItemSelected(item)) return true;

        return false;
    }

    /** Called when another activity is taking focus. */
    @Override
    protected void onPause()
    {
        // The list position and playback state are saved on each pause.
        super.onPause();

        // save playback state
        savePlaybackState();

        // no longer retaining instance
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the track-info dialog from the trackInfo fields, or, for the progress dialog,
        // starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The title shows track_has_no_title when empty. Each optional row is shown with
                // its heading and divider when its text is non-empty, and hidden with them
                // otherwise.
                if (this.showingTrackInfo && trackInfoView != null)
                {
                    // title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist heading and text
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // album heading and text
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // year heading and text
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // shoutcast heading and text
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null){ heading.setVisibility(View.VISIBLE);}
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // description heading and text
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // seek to the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO:
                // Starts the fetch for pendingItem. Live streams read stream metadata unless the
                // URI matches lastHtml, asset files read through an asset descriptor, and other
                // files by URI. Each path ends in showTrackInfo on the main handler.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // live stream. parse shoutcast/icecast metadata
                        if (! isNewHtml(item.uri))
                        {
                            // show track info without new metadata
                            showTrackInfo(item, ItemResult.empty());
                        }
                        else
                        {
                            // A repeated stream URI was handled just above. Only a new one reaches
                            // this point and starts a background metadata task.
                            pendingItem = item;

                            // create listener
                            RequestListener requestListener = new RequestListener()
                            {
                                public void onResult(final ItemResult result)
                                {
                                    infoTask = null;

                                    // The result is shown on the main handler, and the URI is
                                    // remembered in lastHtml. The next request for this stream
                                    // then skips the fetch and shows the item without new
                                    // metadata.
                                    if (mainHandler != null)
                                    {
                                        mainHandler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                showTrackInfo(item, result);
                                            }
                                        });

                                        // prevent next attempts to parse the same HTML
                                        lastHtml = item.uri;
                                    }
                                }

                                @Override
                                public void onCancel()
                                {
                                    pendingItem = null;
                                }
                            };

                            // read the stream metadata in the background
                            ShoutcastInfoTask task = new ShoutcastInfoTask(requestListener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                    else
                    {
                        // not a live stream. read the file's metadata
                        pendingItem = item;

                        // create listener
                        RequestListener requestListener = new RequestListener()
                        {
                            public void onResult(final ItemResult result)
                            {
                                infoTask = null;

                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(item, result);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancel()
                            {
                                pendingItem = null;
                            }
                        };

                        // determine if we're reading from assets or local file
                        if (item.isAsset())
                        {
                            // Assets are read through a file descriptor opened from the app's
                            // assets, and the task is recorded so a cancel can stop it.
                            AssetInfoTask task = new AssetInfoTask(requestListener);
                            infoTask = task;

                            try
                            {
                                // create path for asset file location
                                String itemPath = item.uri;
                                // The asset is opened relative to the playlist folder when the
                                // playlist has one: folder music and URI a.mp3 give music/a.mp3.
                                String path = playlist.folder;
                                if (path != null && ! "".equals(path))
                                    itemPath = path + "/" + itemPath;

                                // start reading the file in a background task
                                task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(itemPath) });
                            }
                            catch (IOException ex)
                            {
                                // An asset that cannot be opened still shows the dialog, with the
                                // item's own fields and no metadata.
                                ex.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            // show track info with empty results
                                            showTrackInfo(item, ItemResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // local file. dispatch local file reading task
                            FileInfoTask task = new FileInfoTask(requestListener);
                            // Items that are neither live streams nor assets are read from their
                            // URI as local files.
                            infoTask = task;

                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch, so the progress dialog is
                    // removed. Posting defers that until the current showDialog call has returned.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(GET_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // init shuffle/repeat modes submenus
        MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);

        // Each time the menu is shown, the submenu entries matching the saved shuffle and repeat
        // modes are checked.
        if (shuffleSubMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                MenuItem item = shuffleSubMenu
                        .findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                {
                    // check the appropriate item
                    item.setChecked(true);
                }
            }
        }

        // find repeat submenu
        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatSubMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(id);

                if (item != null)
                {
                    // check the appropriate item
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types passed by requestStoragePermission. A grant
        // sets that sound for pendingTrackIndex, while a denial does nothing. Other codes go to
        // the superclass, and the pending fields are cleared in every case.
        switch (requestCode)
        {
            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // relinquish control of pending set ringtone/alarm request
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /** Called when the activity had been stopped, but is now again being displayed to the user. */
    @Override
    protected void onRestart()
    {
        // For expandable playlists, returning to the screen reads the manager's status. EXPANDED
        // triggers a new expansion, and SAVED triggers a reload with a max age of one day.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // see if we need to reload or reexpand file
            PlaylistStatus status = Audio590965_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // load max once per day
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping this instance. onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track-info fetch, the dialog text and scroll position, the refresh flags and
        // the title, so onCreate can rebuild them.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is showing. Otherwise the key is
        // not written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the audio and cache services, registers the three local receivers and refreshes
        // the controls. Each step is guarded, so a repeated onStart before onStop neither binds
        // nor registers twice.
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (! serviceBound && ! bindRequested)
        {
            // bindRequested blocks a second bind before the first connection arrives. onStop
            // unbinds and resets both flags, whether or not the bind had completed.
            bindRequested = true;

            // The START action with player type 0 is the bind intent. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.gallevel.hinawi.androapp2020.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gallevel.hinawi.androapp2020.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // start the audio cache service, so its downloads outlive this screen, and bind to it
        if (! cacheBound)
        {
            Intent cacheIntent = new Intent("com.example.androapp2020.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's result, so a bind that fails is tried again on the
            // next onStart.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // broadcast receiver for AudioService messages
        if (audioServiceReceiver == null)
        {
            // Audio service state, text, position, track and error broadcasts. The receiver
            // ignores them unless this playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.gallevel.hinawi.androapp2020.broadcast.STATE_CHANGED");
            filter.addAction("com.gallevel.hinawi.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallevel.hinawi.androapp2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallevel.hinawi.androapp2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallevel.hinawi.androapp2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // broadcast receiver for SetRingtoneService broadcast messages
        if (setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService arrive through this filter.
            IntentFilter filter = new IntentFilter("com.gallevel.hinawi.androapp2020.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gallevel.hinawi.androapp2020.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // broadcast receiver for PlaylistManager messages
        if (playlistManagerReceiver == null)
        {
            // Playlist manager outcomes are loaded, not loaded, saved, expanded and error, and
            // PlaylistManagerReceiver acts on each one.
            IntentFilter filter = new IntentFilter("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // update UI
        updateControls();
    }

    /**
     * The activity is no longer visible (it is now "stopped")
     */
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache task, unbinds both services, unregisters the receivers, and drops the
        // view references and the refresh animation.
        super.onStop();

        // save playlist to file
        if (playlistExpandable && ! Audio590965_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // cancel the cache status task
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // unbind from the audio service
        if (serviceBound || bindRequested)
        {
            // Unbinding also covers a bind that is still pending, which is why bindRequested
            // counts here.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unbind from the audio cache service
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // unregister the audio service receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister the set ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister the playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear references to prevent context leaking
        trackTitleView = null;
        // View references are dropped, and the lazy lookups find the views again on the next
        // start.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int indicatorColor)
    {
        // save toolbar color
        if (backgroundColor != -1)
        {
            // The controls background follows the toolbar swatch. A value of -1 leaves it
            // unchanged.
            toolbarColor = backgroundColor;

            // update player controls background color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's indicator colour goes to applyToolbarColor, where -1 again means deriving
        // colours from the theme.
        applyToolbarColor(indicatorColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this hook. audio_main supplies the views that onCreate looks up
        // by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver handler that receives events from the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.gallevel.hinawi.androapp2020.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.gallevel.hinawi.androapp2020.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver handler that receives events from {@link Audio590965_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Load finished: the shared playlist replaces ours with the saved modes applied. It is
            // merged with the service's playlist, shown and saved back to file, and it goes to the
            // service unless that service was playing a different playlist.
            if ("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // don't update service if it's playing another playlist
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // updateService was computed against the playlist shown before this load, so a
                // service that was playing that list switches to the new one.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();

                // The manager leaves its result in the static shared slot. A null slot means there
                // is nothing to apply.
                Playlist sharedPlaylist = Audio590965_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // merge newly loaded playlist with what the service has
                    mergePlaylist(playlist);

                    // update UI
                    refreshPlaylistView();
                    updateModeIndicators();

                    // save merged playlist
                    savePlaylistFile();

                    // update service
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.lastItemIndex = 0;
                    }

                    // A load also refreshes the controls and restarts blinking for a paused track,
                    // which the expand path below does not do.
                    updateControls();

                    // start blinking if we're paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // don't update service if it's playing another playlist
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Expansion finished: the same steps as a load, without saving from here and
                // without refreshing controls or blinking. updateService again compares against
                // the playlist shown before. The refresh animation stops whether or not a shared
                // playlist was found.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();

                Playlist sharedPlaylist = Audio590965_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // merge newly expanded playlist with what the service has
                    mergePlaylist(playlist);

                    // update UI
                    refreshPlaylistView();
                    updateModeIndicators();

                    // update service
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.lastItemIndex = 0;
                    }
                }

                // The animation started by expandPlaylist or onCreate ends here, or on an
                // ERROR_EXPANDING status.
                stopRefreshAnimation();
            }
            else if ("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.gallevel.hinawi.androapp2020.PlaylistManager.extra.STATUS");

                // Only ERROR_EXPANDING has an effect: it stops the refresh animation. Save and
                // load errors are ignored.
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for events from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver class that receives events from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // only handle events while the service plays this playlist
            if (! isPlayingThisPlaylist()) return;

            // State changes update the buttons, title and time, and then redraw the list so the
            // row for the playing track is marked.
            if ("com.gallevel.hinawi.androapp2020.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.gallevel.hinawi.androapp2020.extra.STATE");

                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, and the position starts
                    // again at 0.
                    case Preparing:

                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets the bar and buttons, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:

                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // if status is "No track" leave it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // Playing runs a full updateControls, which also restarts the progress loop.
                    case Playing:

                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused shows play and makes the time blink.
                    case Paused:

                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // update RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list redraws after any state change, including states not handled in the
                // switch.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.gallevel.hinawi.androapp2020.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position jumps from the service move the bar and the label directly.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.gallevel.hinawi.androapp2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.gallevel.hinawi.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.gallevel.hinawi.androapp2020.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text becomes no_track. When the service is stopped and a real
                // title is showing, the new text is blanked instead.
                if (text == null || text.length() == 0)
                {
                    // the track has no title. use default no-title message
                    text = getString(R.string.no_track);
                }
                else
                {
                    // don't display the text if stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.gallevel.hinawi.androapp2020.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do for track changes
            }
            else if ("com.gallevel.hinawi.androapp2020.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.gallevel.hinawi.androapp2020.extra.ERROR_MESSAGE");

                // Errors replace the title, and because statusText then no longer reads no_track,
                // updateControls leaves them in place.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache files and the player state.
     */
    final class AudioMetadataTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads. It is set before execute.
         */
        Audio590965 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread and reconciles each playlist item's cache entry with the
            // files on disk and with the player. It returns whether anything changed and stops
            // early once cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                // With the service present, playing status is reconciled as well. Without it, only
                // the downloaded flags are.
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is what items are
                    // compared with, so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSame(currentItem);
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked as cached whose file is gone, or whose storage
                                // is unavailable, is set back to not downloaded.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    // An entry in DOWNLOADED state without the cached flag is
                                    // settled either way: it becomes cached when the file exists
                                    // and NONE when it does not.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.state;
                                // Queued downloads are queued again when downloads are allowed and
                                // the item can still be cached.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrent))
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item is marked STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent)
                            {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // A current item that is neither playing nor paused keeps
                                        // its status and does not count as a change.
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the downloaded flags are reconciled, and entries
                    // that already agree are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask returns an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread. The list redraws only when something changed and the task
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
