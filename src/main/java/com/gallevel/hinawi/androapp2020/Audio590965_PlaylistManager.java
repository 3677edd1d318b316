package com.gallevel.hinawi.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and broadcasts the results locally.
 */
public class Audio590965_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, so it is null before that; every broadcast relies on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	/** Shared broadcast action: playlist loaded. */
	private static final String ACTION_PLAYLIST_LOADED = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Shared broadcast action: playlist not loaded. */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Shared broadcast action: playlist saved. */
	private static final String ACTION_PLAYLIST_SAVED = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Shared broadcast action: playlist loading, expanding or saving failed, or was cancelled. */
	private static final String ACTION_ERROR = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.ERROR";
	/** Shared broadcast action: playlist expanded. */
	private static final String ACTION_PLAYLIST_EXPANDED = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Action command: load playlist. */
	private static final String ACTION_LOAD = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.action.LOAD";
	/** Action command: expand a loaded playlist and optionally save it to disk. */
	private static final String ACTION_EXPAND = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.action.EXPAND";
	/** Action command: save the shared playlist to disk. */
	private static final String ACTION_SAVE = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.action.SAVE";
	/** Action command: cancel playlist operation. */
	private static final String ACTION_CANCEL = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager.action.CANCEL";
	
	/** Extra: filename. */
	private static final String EXTRA_FILENAME = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.FILENAME";
	/** Extra: resource id of files. */
	private static final String EXTRA_FILES_RES_ID = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.FILES_RES_ID";
	/** Extra: resource id of titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra: resource id of descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra: resource id of track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra: number of milliseconds after which a playlist is considered to be stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra: status of playlist, e.g., STALE, ERROR_LOADING etc. */
	private static final String EXTRA_STATUS = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.STATUS";
	/** Extra: generated playlist id. */
	private static final String EXTRA_PLAYLIST_ID = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra: save playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallevel.hinawi.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the shared preferences holding the status. */
	private static final String PREFERENCES_NAME = "com.gallevel.hinawi.androapp2020.Audio590965.PlaylistManager";
	/** Shared preferences key of the status. */
	private static final String STORE_KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays true for this service instance, so later expand and load intents end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	// Current loader, kept so that a load or save operation can be cancelled.
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Current expander, kept so that an expand operation can be cancelled.
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives this service instance; load and expand replace it, and save reads it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Creates an IntentService.
	 */
	public Audio590965_PlaylistManager() {
		// The name is the worker thread name; intents are handled one at a time in arrival order.
		super("Audio590965_PlaylistManager");
	}


	/**
	 * Returns an intent for a playlist loading operation.
	 * @param packageContext context.
	 * @param playlistId file name.
	 * @return intent.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistId) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				packageContext,
				Audio590965_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, playlistId);
		// Max age 0 turns off the staleness check in loadPlaylist, so any saved file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Loads a playlist depending on its age, instantiates a corresponding playlist and returns it.
	 * @param playlistId playlist file name.
	 * @param maxAge expiry in milliseconds.
	 * @return new playlist or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String playlistId, long maxAge) {
		Playlist playlist = null;
		long fileTimestamp = 0;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Get current time before processing in order to compare to file timestamp.
				long currentTimestamp = System.currentTimeMillis();
				// Time is read before loading so that a file written during the load counts as age
				// zero or less, not as a future date.
				playlistLoader.load(Audio590965_PlaylistManager.this, playlistId);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				    return playlist;
				}

				// Playlist exists.
				fileTimestamp = playlistLoader.fileTimestamp;
				// Still fresh/valid? Playlist duration time expired, file date tampered with, etc.?
				long fileAge = currentTimestamp - fileTimestamp; // Subtraction in future time (tampered with) yields a negative value.
				// Example: max age 86400000 with a file 90000000 ms old gives STALE and null; a
				// negative age, meaning a timestamp in the future, is also stale.
				if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return playlist; // Return null.
				}

				// Build a new playlist and initialize playlist services with this playlist.
				playlist = playlistLoader.build(Audio590965_PlaylistManager.this);
				// FRESH is stored before the service gets the playlist.
				setStatus(PlaylistStatus.FRESH);

				// Provide service with the loaded playlist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

	    return playlist;
	}
	
	
	/**
	 * Reads the latest playlist status from shared preferences.
	 * @param playlistContext (services, activities) context.
	 * @return playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper playlistContext) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = playlistContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STORE_KEY_STATUS)) {
				// valueOf throws on a stored name that is not a PlaylistStatus constant.
				playlistStatus = PlaylistStatus.valueOf(preferences.getString(STORE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	
	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	
	/**
	 * Sets the shared playlist.
	 * @param playlist shared playlist.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	
	/**
	 * Saves a playlist to local storage.
	 * @param playlist playlist to be saved.
	 * @param playlistId filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistId) {
		boolean savedSuccess = false;
		// A null or empty file name skips saving and reports ERROR_SAVING.
		if ((playlist != null) && (playlistId != null) && (!"".equals(playlistId))) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(Audio590965_PlaylistManager.this, playlistId);
					savedSuccess = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (savedSuccess) {
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, playlistId);
					// On success this returns early, so the error broadcast below only runs on
					// failure.
					broadcaster.sendBroadcast(savedIntent);

					return;
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistId, null);
	}
	
	
	/**
	 * Sets the current playlist status and saves it to shared preferences.
	 * @param status playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STORE_KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value at once.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error.
	 * @param playlistId playlist file name, or null to ignore.
	 * @param generatedPlaylistId generated playlist id, or null to ignore.
	 */
	private void broadcastError(String playlistId, String generatedPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status current at send time, so setStatus must run first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistId);
		}
		if (generatedPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, generatedPlaylistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
	/**
	 * Returns a reference to the shared playlist.
	 * @return shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	
	/**
	 * Returns the playlist expanding status.
	 * @param playlistContext context.
	 * @return true if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper playlistContext) {
		return (Audio590965_PlaylistManager.readStatus(playlistContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist is being loaded or expanded.
	 * @param playlistContext context.
	 * @return true if loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper playlistContext) {
		PlaylistStatus playlistStatus = Audio590965_PlaylistManager.readStatus(playlistContext);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	
	/**
	 * Returns whether the playlist is being saved or expanded.
	 * @param playlistContext context.
	 * @return true if saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper playlistContext) {
		PlaylistStatus playlistStatus = Audio590965_PlaylistManager.readStatus(playlistContext);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Cancel any loading or expanding activity.
    	if (status != PlaylistStatus.SAVING) {
    		if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    	}
		if ((playlistExpander != null) && (playlistExpander.isExpanding() || playlistExpander.isQueued())) {
	    	playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load: FILENAME is required; EXTRA_MAX_AGE_MILLISECS is optional: if not specified, default value = 86400000 milliseconds or 1 day.
				setStatus(PlaylistStatus.LOADING);
			    Playlist loadedPlaylist = null;
				String playlistId = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((playlistId != null) && (!"".equals(playlistId))) {
					loadedPlaylist = loadPlaylist(playlistId, maxAgeMilliSecs);
					// We do not send back that a playlist has been loaded if a cancelled status has been registered.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(playlistId, null);
						return;
					}
				} else {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(playlistId, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
					    // Loaded successfully.
					    Intent loadedIntent = new Intent();
					    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The shared playlist is replaced before the broadcast, so receivers can
					    // read it.
					    sharedPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlistId);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					    broadcaster.sendBroadcast(loadedIntent);
				    }
				} else {
				    Intent notLoadedIntent = new Intent();
				    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains why nothing was loaded, for example STALE or NOT_FOUND.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, playlistId);
				    broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding works on the shared playlist; without a prior load it ends as
				// ERROR_EXPANDING.
				Playlist toBeExpandedPlaylist = sharedPlaylist;
				if (toBeExpandedPlaylist != null) {
					String playlistId = toBeExpandedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name is not empty here, so saving may be requested; savePlaylist
					// then rejects it.
					boolean savePlaylistAfterExpanding = (!"".equals(playlistFileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, toBeExpandedPlaylist.id);
						return;
					} else {
						Resources localeResources = getResources();

						if (localeResources != null) {
							playlistExpander = new Playlist.PlaylistExpander(toBeExpandedPlaylist.id, toBeExpandedPlaylist.sourceUrl);
							if (playlistExpander != null) {
								// getStringArray throws for a missing resource, including the
								// default id 0 when an extra is absent.
								String files[] = localeResources.getStringArray(filesResId);
								String titles[] = localeResources.getStringArray(titlesResId);
								String descriptions[] = localeResources.getStringArray(descriptionsResId);
								String trackTypes[] = localeResources.getStringArray(trackTypesResId);
								playlistExpander.title = toBeExpandedPlaylist.title;
								playlistExpander.author = toBeExpandedPlaylist.author;
								playlistExpander.description = toBeExpandedPlaylist.description;
								playlistExpander.flag = toBeExpandedPlaylist.flag;
								playlistExpander.path = toBeExpandedPlaylist.folder;

								expandedPlaylist = playlistExpander.expandTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during expanding takes priority over any expanded result.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the service of the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Expanded successfully.
						if (expandedPlaylist != null) {
						    Intent expandedIntent = new Intent();
						    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The shared playlist is swapped before the broadcast and before any
						    // save.
						    sharedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
					    }

						// Save playlist if requested.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, playlistId);
					}
				} else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistId = intent.getStringExtra(EXTRA_FILENAME);
				// With no shared playlist this ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, playlistId);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancellations.
		if (intent != null) {
			// Cancel is handled here, on the main thread before queueing, because the worker would
			// only get to it after the current intent.
			if (Audio590965_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and the expander again.
				Audio590965_PlaylistManager.this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


}
