package com.gallevel.hinawi.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio591500_PlaylistManager extends IntentService
{
    /**
     * Prefix for package members
     */
    private static final String PM_PREFIX = "com.gallevel.hinawi.androapp2020.Audio591500.PlaylistManager.";

    /**
     * Prefix for actions
     */
    private static final String PM_ACTION_PREFIX = PM_PREFIX + "action.";

    /**
     * Actions for handling playlists
     */
    private static final String PM_ACTION_LOAD = PM_ACTION_PREFIX + "LOAD";
    private static final String PM_ACTION_EXPAND = PM_ACTION_PREFIX + "EXPAND";
    private static final String PM_ACTION_SAVE = PM_ACTION_PREFIX + "SAVE";
    private static final String PM_ACTION_CANCEL = PM_ACTION_PREFIX + "CANCEL";

    /**
     * Prefix for broadcast messages
     */
    private static final String PM_BROADCAST_PREFIX = PM_PREFIX + "broadcast.";

    /**
     * Broadcasts in response to actions for handling playlists
     */
    private static final String PM_BROADCAST_PLAYLIST_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_BROADCAST_PREFIX
        + "PLAYLIST_NOT_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_EXPANDED = PM_BROADCAST_PREFIX
        + "PLAYLIST_EXPANDED";
    private static final String PM_BROADCAST_PLAYLIST_SAVED = PM_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PM_BROADCAST_ERROR = PM_BROADCAST_PREFIX + "ERROR";

    /**
     * Prefix for extras
     */
    private static final String PM_EXTRA_PREFIX = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.";

    /**
     * Extra to use in {@link Intent} messages
     */
    private static final String PM_EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX
        + "MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_STATUS = PM_EXTRA_PREFIX + "STATUS";
    private static final String PM_EXTRA_FILENAME = PM_EXTRA_PREFIX + "FILENAME";
    private static final String PM_EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PM_EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX
        + "DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Shared preferences key of the stored status
     */
    private static final String STATUS = "STATUS";

    /**
     * Default expiry age (milliseconds) of playlists
     */
    private static final long PM_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Status messages (can be broadcast)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Object for loading playlists
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Object for expanding playlists
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Object used for sending broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Indicates a CANCEL request has been received
     */
    private volatile boolean cancelRequested;

    /**
     * The loaded playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio591500_PlaylistManager() {
        super("Audio591500_PlaylistManager");
    }

    /**
     * Create the {@link Intent} for a load operation
     * 
     * @param context
     *            the application {@link Context}
     * @param fileName
     *            the name of the playlist file
     * @return the {@link Intent}
     */
    static Intent createLoadIntent(Context context,
        String fileName)
    {
        Intent intent = new Intent(PM_ACTION_LOAD,
                                   null,
                                   context,
                                   Audio591500_PlaylistManager.class);
        intent.putExtra(PM_EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, because only values
        // above 0 are compared. Intents built here therefore load the playlist whatever its age.
        // The 24-hour default applies only when this extra is missing.
        intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist
     * 
     * @param fileName
     *            the playlist's filename
     * @param millisecs
     *            the maximum age of the playlist (milliseconds)
     * @return the playlist
     */
    private Playlist loadPlaylist(String fileName,
        long millisecs)
    {
        // Load the selected playlist
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null)
        {
            try
            {
                // Get the current system clock
                long now = System.currentTimeMillis();

                // Load the playlist and find its age
                playlistStore.load(this,
                                   fileName);

                // A failed load is stored as ERROR_LOADING; a cancelled one is reported by the
                // caller as CANCELLED_LOADING.
                if (playlistStore.isCancelled() ||
                    playlistStore.hasFailed())
                {
                    // Load was cancelled or failed
                    if (playlistStore.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // The age is measured from the timestamp recorded in the store.
                    long age = now - playlistStore.fileTimestamp;

                    // A negative age means the stored timestamp lies in the future, and that is
                    // also treated as stale. For example, with a limit of 86,400,000 ms (24 h), a
                    // playlist stored 25 h ago has an age of 90,000,000 ms and is rejected as
                    // STALE.
                    if (millisecs > 0 &&
                        (age < 0 || age > millisecs))
                    {
                        // Playlist is stale or out of date so it won't be loaded
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is published to AudioService before this method returns, so
                        // the service already holds it when the LOADED broadcast goes out.
                        playlist = playlistStore.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Make the content of the newly loaded playlist available
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the status of the playlist store
     * 
     * @param wrapper
     *            the context that is asking
     * @return the playlist store's status
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Use shared preferences to read the status
        SharedPreferences prefs = wrapper.getSharedPreferences(Audio591500_PlaylistManager.getPrefix(),
                                                               Context.MODE_PRIVATE);
        // This reads the same preferences file that setStatus writes, since getPrefix() returns
        // PM_PREFIX. If the key is absent, UNKNOWN is returned.
        if (prefs != null &&
            prefs.contains(Audio591500_PlaylistManager.STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name. Renaming an enum constant therefore breaks reading values written under the
            // old name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Return the prefix for the message constants
     * 
     * @return the constant prefix
     */
    public static String getPrefix()
    {
        return PM_PREFIX;
    }

    /**
     * Pass back the selected playlist
     * 
     * @param playlist
     *            the loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        // loadedPlaylist is static, so it is shared by every instance of the service and by
        // callers outside it.
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist
     * 
     * @param playlist
     *            the playlist to save
     * @param fileName
     *            the name of the file to save
     */
    private void savePlaylist(Playlist playlist,
        String fileName)
    {
        // A null or empty file name or a missing playlist is reported as ERROR_SAVING without
        // touching the store.
        if (playlist == null ||
            fileName == null ||
            "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,
                           null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader used for loading, so a later CANCEL or onDestroy acts on
            // this save store instead.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null)
            {
                try
                {
                    // Save the new playlist
                    playlistStore.save(this,
                                       fileName);

                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that a playlist has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PM_EXTRA_FILENAME,
                                             fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName,
                                   null);
                }
            }
        }
    }

    /**
     * Update and save the playlist store status
     * 
     * @param status
     *            the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory field feeds the status extras in broadcasts. The persisted copy feeds
        // readStatus for callers outside the service.
        this.status = status;

        // Save the status for other instances
        SharedPreferences prefs = getSharedPreferences(Audio591500_PlaylistManager.PM_PREFIX,
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS,
                                 status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message
     * 
     * @param playlistName
     *            the playlist's file name, or {@code null}
     * @param playlistId
     *            the playlist's ID, or {@code null}
     */
    private void broadcastError(String playlistName,
        String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PM_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status was set last, so callers set the error status
        // before calling this method.
        broadcastIntent.putExtra(PM_EXTRA_STATUS,
                                 status.name());

        if (playlistName != null)
        {
            broadcastIntent.putExtra(PM_EXTRA_FILENAME,
                                     playlistName);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(PM_EXTRA_PLAYLIST_ID,
                                     playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Pass back the loaded playlist
     * 
     * @return the loaded playlist
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Return whether a compressed playlist is being expanded
     * 
     * @param wrapper
     *            the context that is asking
     * @return {@code true} if the playlist is being expanded or {@code false}
     *         otherwise
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether any playlist is being loaded or expanded
     * 
     * @param wrapper
     *            the context that is asking
     * @return {@code true} if a playlist is being loaded or expanded or
     *         {@code false} otherwise
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving. A single stored status can
        // answer both questions.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether the current playlist is being saved or expanded
     * 
     * @param wrapper
     *            the context that is asking
     * @return {@code true} if a playlist is being saved or expanded or
     *         {@code false} otherwise
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every result and
        // error is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any load or expansion in progress
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isLoading() ||
                playlistStore.isSaving()))
        {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null &&
            (expander.isQueued() ||
                expander.isExpanding()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (PM_ACTION_LOAD.equals(action))
            {
                // Update the playlist store status
                setStatus(PlaylistStatus.LOADING);

                // Load the selected playlist
                String fileName = intent.getStringExtra(PM_EXTRA_FILENAME);
                // The default is used only when the extra is absent. An explicit 0 (as
                // createLoadIntent sets) disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS,
                                                           PM_DEFAULT_MAX_AGE_MILLISECS);

                if (fileName == null ||
                    "".equals(fileName))
                {
                    // Invalid operation for a playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,
                                   null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName,
                                                     maxAgeMillisecs);

                    // Once set, cancelRequested stays true for the life of this service instance.
                    // Every later LOAD or EXPAND handled by the same instance reports as
                    // cancelled.
                    if (cancelRequested)
                    {
                        // Ignore this request after a cancel
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,
                                       null);
                    }
                    else if (playlistStore != null &&
                        playlistStore.isCancelled())
                    {
                        // Ignore this request after a cancel
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,
                                       null);
                    }
                    else if (expander != null &&
                        expander.isCancelled())
                    {
                        // Ignore this request after a cancel
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,
                                       null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast that a playlist has been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is assigned before the broadcast, so receivers that
                            // call getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(PM_EXTRA_FILENAME,
                                                     fileName);
                            broadcastIntent.putExtra(PM_EXTRA_PLAYLIST_ID,
                                                     playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Playlist not loaded: not found, stale or failed to load

                        // Broadcast that a playlist has not been loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by
                        // loadPlaylist.
                        broadcastIntent.putExtra(PM_EXTRA_STATUS,
                                                 status.name());
                        broadcastIntent.putExtra(PM_EXTRA_FILENAME,
                                                 fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (PM_ACTION_EXPAND.equals(action))
            {
                // Update the playlist store status
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist currently loaded
                Playlist playlist = getLoadedPlaylist();

                if (playlist == null)
                {
                    // No playlist loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
                else
                {
                    // The ID is captured here so the error broadcasts after expansion still name
                    // the original playlist.
                    final String playlistId = playlist.id;

                    // Get the resource IDs of the track arrays
                    int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID,
                                                        0);
                    int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID,
                                                         0);
                    int descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID,
                                                               0);
                    int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID,
                                                             0);

                    String fileName = intent.getStringExtra(PM_EXTRA_FILENAME);

                    // An empty file name disables saving after expansion. A null file name with
                    // the flag set still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfter = "".equals(fileName)
                                        ? false
                                        : intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING,
                                                                 false);

                    // Expand the selected playlist
                    Playlist expandedPlaylist = null;

                    if (cancelRequested)
                    {
                        // Ignore this request after a cancel
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       playlist.id);
                        return;
                    }
                    else if (playlist == null)
                    {
                        // Valid operation only for a valid playlist
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.sourceUrl);
                            if (expander != null)
                            {
                                // Expand the playlist
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.flag = playlist.flag;
                                expander.path = playlist.folder;
                                // Any extra resource IDs left out of the intent default to 0.
                                expandedPlaylist = expander.expandTracks(files,
                                                                   titles,
                                                                   descriptions,
                                                                   trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, so a cancel during expansion
                    // discards the result.
                    if (expander != null &&
                        expander.isCancelled())
                    {
                        // Ignore this request after a cancel
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expansion
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // Broadcast that a playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared loaded playlist before
                            // receivers are told, so a following SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PM_EXTRA_PLAYLIST_ID,
                                                     expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfter)
                        {
                            // The save runs on the same worker thread, so the EXPANDED broadcast
                            // always precedes the SAVED or error broadcast for this request.
                            savePlaylist(expandedPlaylist,
                                         fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                       playlistId);
                    }
                }
            }
            else if (PM_ACTION_SAVE.equals(action))
            {
                // Update the playlist store status
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist
                Playlist playlist = getLoadedPlaylist();

                // Get the file name
                String fileName = intent.getStringExtra(PM_EXTRA_FILENAME);

                // SAVE always uses the shared loaded playlist. Only the file name comes from the
                // intent.
                savePlaylist(playlist,
                             fileName);
            }
            else if (PM_ACTION_CANCEL.equals(action))
            {
                // The onStartCommand method handles this action
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
        int flags,
        int startId)
    {
        if (intent != null)
        {
            // Interrupt any load or expansion in progress
            final String action = intent.getAction();

            // Cancellation is flagged here on the main thread, because onHandleIntent would reach
            // a CANCEL only after the queued work ahead of it had finished.
            if (PM_ACTION_CANCEL.equals(action))
            {
                // Cancel operation in progress
                cancelRequested = true;

                if (playlistStore != null)
                {
                    // Setting the state directly marks the current store as cancelled. The load
                    // and save code observe this through isCancelled.
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf ends the service once the queue drains. onDestroy then repeats the
                // cancellation of any store or expander still pending or running.
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, and onHandleIntent later receives it and ignores
        // it.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
