/*
 * Plays one playlist's tracks through a single MediaPlayer, released and recreated for every
 * track. Commands arrive as start intents and as direct calls through the binder, and every track
 * or state change goes out as a local broadcast. State moves from Stopped to Preparing to Playing,
 * and from there to Paused or Stopped; setState mirrors each change into the held playlist.
 * Playlist managers reach the running instance through static hooks from worker threads. These
 * post the playlist to the main thread, where it may replace the held copy or fulfil a PLAY that
 * was parked until that playlist loaded.
 */
package com.teldeto.momolandbaam;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it with one MediaPlayer. The screens bind to
 * it with a START intent, send it PLAY/PAUSE/STOP/PREVIOUS/NEXT intents and follow its local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is the initial state and also
     * the state after a load or playback error.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY     = "com.teldeto.momolandbaam.audio.action.PLAY";
    private static final String ACTION_PAUSE    = "com.teldeto.momolandbaam.audio.action.PAUSE";
    private static final String ACTION_STOP     = "com.teldeto.momolandbaam.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.teldeto.momolandbaam.audio.action.PREVIOUS";
    private static final String ACTION_NEXT     = "com.teldeto.momolandbaam.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED       = "com.teldeto.momolandbaam.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED    = "com.teldeto.momolandbaam.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_CHANGED = "com.teldeto.momolandbaam.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED       = "com.teldeto.momolandbaam.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR               = "com.teldeto.momolandbaam.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX          = "com.teldeto.momolandbaam.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE          = "com.teldeto.momolandbaam.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID          = "com.teldeto.momolandbaam.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.teldeto.momolandbaam.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE                = "com.teldeto.momolandbaam.extra.STATE";
    private static final String EXTRA_SEEK_POSITION        = "com.teldeto.momolandbaam.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT     = "com.teldeto.momolandbaam.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE        = "com.teldeto.momolandbaam.extra.ERROR_MESSAGE";

    /** The cache file the screens make AudioCacheService's current one (changeCurrentFile). */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService runningService;

    /** Offset in ms the next PLAY starts at; reset to 0 once a track is started. */
    public int startPosition = 0;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Set only by onPrepared and cleared by releasePlayer. getPosition, getDuration and seekTo
     * check it, so they return -1 or do nothing while a track is still preparing.
     */
    private boolean prepared = false;
    /**
     * True when the current track plays straight from its network uri rather than from an asset or
     * a cached file.
     */
    private boolean streaming = false;
    private boolean autoPlay = false;
    /**
     * Sent with every state broadcast. Any bind or start intent that carries EXTRA_PLAYER_TYPE
     * replaces it.
     */
    private int playerType = 0;
    /**
     * Copied from startPosition when a track is loaded, applied once the player is prepared, then
     * cleared.
     */
    private int seekOnPrepared = 0;
    /**
     * Used only while no playlist is held, because getRepeatMode prefers the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** An autoplay PLAY waiting for its playlist to be loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set. playTrack clears that id, so one load
     * fulfils at most one parked request.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Main-looper handler, so the static hooks called from worker threads run takePlaylist on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());
        // Published after the handler exists, because onPlaylistLoaded posts to it as soon as it
        // reads this field.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // If the extra is absent, the current type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // An intent with no action does nothing. START_NOT_STICKY means the system does not
            // restart the service with a null intent after killing it.
            return START_NOT_STICKY;
        }
        // Checked first so that a command without the extra keeps the type set at bind time.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // PREVIOUS and NEXT first move the playlist's index, then load whatever index it
                // reports as a fresh track, even from Paused. An invalid index makes playTrack
                // stop.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only when the hook still points here, so a newer instance is not unhooked.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A PLAY built for AudioCacheService's autoplay names its playlist. When this service holds
     * another one, the playlist's manager is asked to load it and the track plays once the
     * manager hands it over through onPlaylistLoaded.
     */
    private void onPlayRequest(Intent intent) {
        // Without TRACK_INDEX the playlist's current index is used, or -1 when no playlist is
        // held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A named playlist that is not the held one is never played here. The request is parked
        // until takePlaylist receives a copy with that id, and without a load intent the request
        // is simply dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // If the manager's intent was cancelled, clearing the id drops the parked
                    // request, so a later copy with this id will not start playing.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs a live paused player on a track that areSame with the current one. Every
        // other case, including PLAY on the playing track, reloads the track. Resuming continues
        // from where the pause left off, so startPosition is discarded.
        if (state == State.Paused && player != null && item != null && AudioItem.areSame(item, currentItem)) {
            // PLAY on the paused track resumes it.
            playlist.setCurrentIndex(index);
            startPosition = 0;
            player.start();
            setState(State.Playing);
            return;
        }
        playTrack(index);
    }

    /** Loads the track at index of the held playlist into a new player and starts preparing it. */
    private void playTrack(int index) {
        // Any explicit track load cancels a parked autoplay request. takePlaylist also lands here
        // after using that request.
        pendingPlaylistId = null;
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made. Late callbacks from the old
        // player then fail the mp != player checks.
        releasePlayer();
        currentItem = playlist.getItem(index);
        // startPosition is consumed once. For example, 30000 set before PLAY makes this track seek
        // to 30 s when it is prepared, and the next track starts at 0.
        seekOnPrepared = startPosition;
        startPosition = 0;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track change and its name are broadcast before loading, so they go out even when
        // setDataSource then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);
        try {
            setDataSource(player, currentItem);
        } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
            onLoadError();
            return;
        }
        setState(State.Preparing);
        // prepareAsync returns at once, and onPrepared or onError continues the flow later.
        player.prepareAsync();
    }

    /**
     * Asset tracks come from the app's assets under the playlist's folder; other tracks from the
     * file AudioCacheService holds for their uri, else from the network.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String path = item.uri;
            // For example, folder "rock" and uri "a.mp3" open the asset "rock/a.mp3". A null or
            // empty folder opens the uri from the assets root.
            if (playlist.folder != null && playlist.folder.length() > 0) {
                path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed in finally, even when setDataSource throws.
                afd.close();
            }
            return;
        }
        // The cached copy is used only when a map is returned for CACHE_FILE and it reports a file
        // for this uri. Otherwise the remote track plays from the network.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only URL and PODCAST items are looked up in the cache, so a STREAM item always goes to
        // the network.
        if (item.isCacheable() && cacheMap != null && cacheMap.hasCachedFile(item.uri)) {
            mp.setDataSource(cacheMap.getFilePath(item.uri));
            return;
        }
        mp.setDataSource(item.uri);
        // Set only after setDataSource succeeds. A failure goes through onLoadError, and
        // releasePlayer there clears the flag anyway.
        streaming = true;
    }

    private void onLoadError() {
        String message = getString(R.string.error_unable_to_play_track, getNowPlayingText());
        releasePlayer();
        // Stopped first: the screens blank the now-playing line on Stopped, then show the error.
        setState(State.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that was already released and replaced.
        if (mp != player) {
            return;
        }
        prepared = true;
        // The seek is issued before start, so playback begins at the saved offset.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        seekOnPrepared = 0;
        mp.start();
        setState(State.Playing);
    }

    /** A track that ends moves on by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // AUTOMATIC marks this move as a track ending, unlike the MANUAL move made for a NEXT
        // command.
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        // After the last track with repeat off the index is -1, and playTrack stops.
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onLoadError();
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Pause works only from Playing. In Preparing the request is ignored, and the track still
        // starts once it is prepared.
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Both flags are reset even when there is no player, so they never outlive one.
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The held playlist keeps its own copy of the state, and takePlaylist carries it onto
            // a replacement copy.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With autoPlay set, a playlist other than the held one starts playing at once. */
    public void setPlaylist(Playlist newPlaylist) {
        // other is worked out before the field changes. A null playlist never counts as other: it
        // clears the held playlist but leaves the player running.
        boolean other = newPlaylist != null && !newPlaylist.matches(playlist);
        playlist = newPlaylist;
        if (autoPlay && other) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared. POSITION_CHANGED reports the requested position,
        // not where the player actually lands.
        if (prepared && player != null) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public int getPosition() {
        // -1 means no prepared track. The same holds for getDuration.
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared && player != null ? player.getDuration() : -1;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by a playlist manager (on its worker thread) when it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so a later change to the volatile field does not affect this
        // post.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            // takePlaylist always runs later on the main thread, never on the manager's thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager (on its worker thread) with the playlist it has expanded, so
     * the player takes it, as a loaded one, even when no screen is open.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Takes the new copy of the held playlist, kept on the current track, and plays the track of
     * a pending autoplay request when the copy is the playlist that request waits for.
     */
    private void takePlaylist(Playlist copy) {
        // A parked request matches by id alone, so the copy is taken even when no playlist is
        // held. playTrack then clears the pending id.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(copy.id)) {
            playlist = copy;
            playTrack(pendingTrackIndex);
            return;
        }
        // Only a different object that matches the held playlist replaces it. Any other copy is
        // ignored here.
        if (playlist == null || playlist == copy || !playlist.matches(copy)) {
            return;
        }
        if (currentItem != null) {
            // The current track is looked up in the copy. If it is not found, the copy keeps its
            // own current index.
            int index = copy.indexOf(currentItem);
            if (copy.isValidIndex(index)) {
                copy.setCurrentIndex(index);
            }
        }
        copy.playerState = state;
        playlist = copy;
    }
}
