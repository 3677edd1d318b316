package com.gallevel.hinawi.androapp2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Bound and started service that plays the tracks of a playlist with a {@link MediaPlayer} and
 * reports what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * Player states. Their names are sent in the STATE extra.
     */
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Action, extra and broadcast names are built from these prefixes, so senders and receivers
     * must use the same text.
     */
    private static final String ACTION = "com.gallevel.hinawi.androapp2020.audio.action.";
    private static final String EXTRA = "com.gallevel.hinawi.androapp2020.extra.";
    private static final String BROADCAST = "com.gallevel.hinawi.androapp2020.broadcast.";

    /** The running instance, for the static hand-overs of the playlist managers. */
    private static volatile AudioService instance;

    /** Index of the last track played; PLAY without a valid TRACK_INDEX plays it. */
    public int lastItemIndex;

    /**
     * Main-looper handler. The static callbacks come from playlist worker threads and post here,
     * so service state is touched on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private int playerType;

    // a play request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means no index. findTrack then falls back to the title or to lastItemIndex.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static playlist callbacks reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only when still this instance, so a newer instance is not dropped.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        // A null intent, or one without an action, is ignored.
        if (action == null) return START_NOT_STICKY;

        // When the extra is absent, the value from the last command is kept. It is echoed in every
        // STATE_CHANGED.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

        if (action.equals(getPlayAction()))
        {
            play(intent);
        }
        else if (action.equals(getPauseAction()))
        {
            // a preparing track is held: onPrepared does not start it
            if (state == State.Playing || state == State.Preparing)
            {
                // An unprepared player cannot pause. The Paused state alone keeps onPrepared from
                // starting it.
                if (prepared) player.pause();
                setState(State.Paused);
            }
        }
        else if (action.equals(getStopAction()))
        {
            stop();
        }
        else if (playlist != null && action.equals(getPreviousAction()))
        {
            // PREVIOUS and NEXT do nothing until a playlist is held. A null track from the
            // playlist stops playback.
            playItem(playlist.previous());
        }
        else if (playlist != null && action.equals(getNextAction()))
        {
            playItem(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        // START only starts the service

        return START_NOT_STICKY;
    }

    /**
     * Handles PLAY. When PLAYLIST_ID names a playlist other than the one held, the playlist is
     * loaded first (PLAYLIST_LOAD_INTENT) and the track plays once onPlaylistLoaded hands it over.
     */
    private void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

        // A null PLAYLIST_ID plays from the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // A newer request replaces one still pending, so only the last one plays.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled load drops the request, so the playlist loading later plays
                    // nothing.
                    pendingPlaylistId = null;
                }
            }
            return;
        }

        playTrack(findTrack(title, index));
    }

    /**
     * The given index when its track has the title (titles may repeat), else the track with the
     * title, else the given index, else lastItemIndex.
     */
    private int findTrack(String title, int index)
    {
        if (playlist == null) return -1;
        // Example: with titles A, B, A, index 2 and title A keeps 2, while index 5 and title A
        // gives 0.
        if (playlist.isValidIndex(index) && (title == null || title.equals(playlist.getItem(index).title))) return index;

        if (title != null)
        {
            for (int i = 0; i < playlist.size(); i++)
            {
                if (title.equals(playlist.getItem(i).title)) return i;
            }
        }

        // lastItemIndex may itself be out of range; playTrack then does nothing.
        return playlist.isValidIndex(index) ? index : lastItemIndex;
    }

    /** Plays the track at the index; a paused track resumes, or goes on preparing when not yet prepared. */
    private void playTrack(int index)
    {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;

        playlist.setTrackIndex(index);

        // Only the same uri and type that is paused resumes. Any other track starts over.
        if (state == State.Paused && item.isSame(currentItem))
        {
            if (prepared) player.start();
            setState(prepared ? State.Playing : State.Preparing);
            return;
        }

        playItem(item);
    }

    /**
     * Starts preparing the item: an asset under the playlist's folder, a local file, or an http(s)
     * address (streamed unless the audio cache holds its file).
     */
    private void playItem(AudioItem item)
    {
        if (item == null)
        {
            stop();
            return;
        }

        // Only one MediaPlayer exists at a time. The old one is released before the new one is
        // made.
        releasePlayer();
        currentItem = item;
        lastItemIndex = playlist.getTrackIndex();

        // a remote track that the audio cache has downloaded plays from its file
        String source = item.uri;
        // The cache path depends only on the uri, so the shared EMPTY map can compute it without
        // holding entries.
        if (item.isCacheable() && new File(AudioCacheMap.EMPTY.createLocalPath(item.uri)).exists())
        {
            source = AudioCacheMap.EMPTY.createLocalPath(item.uri);
        }
        // http and https both start with "http". A cached file path does not, so it counts as not
        // streaming.
        streaming = source.toLowerCase().startsWith("http");

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try
        {
            if (item.isAsset())
            {
                // Asset paths are relative to the assets root and are joined with the playlist's
                // folder when it has one.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                fd.close();
            }
            else
            {
                player.setDataSource(source);
            }
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any failure to open or prepare stops and reports ERROR. TRACK_CHANGED is not sent
            // then.
            fail();
            return;
        }

        // prepareAsync calls back later on the main looper, so Preparing is already set when
        // onPrepared checks it.
        setState(State.Preparing);
        send(event("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", lastItemIndex));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /** Stops and reports that the current item could not be played. */
    private void fail()
    {
        // Read before stop so the message names the track that failed.
        String text = getNowPlayingText();
        stop();
        send(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, text)));
    }

    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        // Cleared first so position, duration and seek calls stop using the player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Set even while paused, so a later PLAY resumes with start instead of preparing again.
        prepared = true;
        // paused while preparing: stays paused
        if (state != State.Preparing) return;
        mp.start();
        setState(State.Playing);
    }

    /** A track ended: move on by the playlist's repeat and shuffle rules, or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A null from next, or having no playlist, stops playback.
        playItem(playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        send(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void setState(State newState)
    {
        state = newState;
        // Mirrored into the playlist, and onPlaylistExpanded carries it over to a replacement
        // playlist.
        if (playlist != null) playlist.playerState = newState;
        send(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private Intent event(String name)
    {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent)
    {
        broadcaster.sendBroadcast(intent);
    }

    public State getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** Whether playback may resume by itself after an interruption. */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Position in milliseconds, -1 when unknown. */
    public int getPosition()
    {
        // Only a prepared player is queried. Before that the result is -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 when unknown. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared) player.seekTo(position);
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    /** The current item's title, or its uri when it has none. */
    public String getNowPlayingText()
    {
        if (currentItem == null) return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * A playlist manager loaded a playlist (on its worker thread). A play request waiting for it
     * is carried out on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service == null || loaded == null) return;

        service.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // A loaded playlist that no request waits for is ignored. A later PLAY for another
                // id replaces the pending id.
                if (loaded.id == null || !loaded.id.equals(service.pendingPlaylistId)) return;

                service.pendingPlaylistId = null;
                // Held before findTrack runs, because findTrack searches the held playlist.
                service.playlist = loaded;
                service.playTrack(service.findTrack(service.pendingTitle, service.pendingIndex));
            }
        });
    }

    /**
     * A playlist manager expanded a playlist. When it matches the one playing, the service takes
     * it over and keeps its current track in it.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        final AudioService service = instance;
        if (service == null || expanded == null) return;

        service.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                AudioItem item = service.currentItem;
                // Ignored when nothing plays or when the expanded list does not match the held
                // playlist.
                if (item == null || !expanded.matches(service.playlist)) return;

                int index = expanded.indexOfItem(item);
                // Falls back to a uri search when the item itself is not found.
                if (index == -1) index = expanded.indexOfUri(item.uri);
                // When neither search finds the track, the expanded list keeps its own index.
                if (expanded.isValidIndex(index)) expanded.setTrackIndex(index);

                // Copied because setState wrote the state only into the old playlist.
                expanded.playerState = service.state;
                service.playlist = expanded;
            }
        });
    }
}
