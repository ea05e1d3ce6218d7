/*
 * A bound and started Service that owns one MediaPlayer at a time and plays the tracks of the
 * Playlist it holds. Start commands drive playback. playTrack builds a fresh player for each track
 * and prepares it asynchronously; onPrepared, onCompletion and onError then move the state and the
 * queue on. Each state change is mirrored into the playlist and sent as a local broadcast. A
 * static instance lets the static playlist callbacks reach the running service on the main thread.
 */
package com.galladex.umahkhoir;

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
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer: asset tracks from the playlist's folder, remote files and
 * streams by their URL, and tracks the audio cache holds from their cached file. It is bound by
 * the activity and started with the actions below, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    /**
     * Prefixes for start actions, intent extras and outgoing broadcast actions; receivers match on
     * the full names built from them.
     */
    private static final String ACTION = "com.galladex.umahkhoir.audio.action.";
    private static final String EXTRA = "com.galladex.umahkhoir.extra.";
    private static final String BROADCAST = "com.galladex.umahkhoir.broadcast.";
    /**
     * The cache map the activity keeps the downloaded tracks in.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    /**
     * Callbacks from other threads are posted here, so they touch the service's fields only on the
     * main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy; null while no service is running.
     */
    private static AudioService instance;

    /**
     * The place in the play queue; a client that hands over a playlist resets it.
     */
    int queueIndex;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getDuration, getPosition and seekTo
     * depend on it.
     */
    private boolean prepared;
    private boolean startAtBeginning;
    private PlayerState state = PlayerState.Stopped;
    /**
     * A PLAY request kept while its playlist loads; cleared once it is played or once its load
     * intent could not be sent.
     */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcaster;

    /**
     * Hands a loaded playlist to the running service, which plays it when a PLAY was waiting for
     * it.
     */
    static void onPlaylistLoaded(final Playlist list) {
        mainHandler.post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // Only a list whose id equals the waiting request's PLAYLIST_ID is used; any other
                // loaded list is ignored and the request keeps waiting.
                if (service != null && service.pendingPlay != null && list != null && list.id != null
                        && list.id.equals(service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    Intent play = service.pendingPlay;
                    // Cleared before play so the request is not taken up twice; play now finds a
                    // matching playlist id and goes on to the track.
                    service.pendingPlay = null;
                    service.setPlaylist(list);
                    service.play(play);
                }
            }
        });
    }

    /**
     * Puts an expanded playlist in place of the matching one being played, on the same track.
     */
    static void onPlaylistExpanded(final Playlist list) {
        mainHandler.post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // The same object is skipped because nothing would change; matches decides whether
                // the new list stands for the one being played.
                if (service != null && list != null && list != service.playlist && list.matches(service.playlist)) {
                    AudioItem current = service.getCurrentItem();
                    // The current track is found again by key, ignoring case; if the new list does
                    // not hold it, the new list keeps its own current index.
                    for (int i = 0; current != null && i < list.size(); i++) {
                        if (AudioItem.keyOf(current.uri).equalsIgnoreCase(AudioItem.keyOf(list.getItemUri(i)))) {
                            list.setCurrentIndex(i);
                            break;
                        }
                    }
                    // The player state is carried over, so the new list reports the same state as
                    // the old one.
                    list.state = service.state;
                    service.playlist = list;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only the service that set the instance clears it, so an older service's onDestroy never
        // clears a newer instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart delivers a null intent; then no action matches and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only on a playing track; in any other state it does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            int index = playlist.previous();
            // -1 means the playlist has no track to move to, and playback is left as it is.
            if (index != -1) {
                playTrack(index);
            }
        } else if (getNextAction().equals(action) && playlist != null) {
            int index = playlist.next(Playlist.AdvanceType.MANUAL);
            if (index != -1) {
                playTrack(index);
            }
        }
        // The system is not asked to restart the service after it is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * Plays TRACK_INDEX, or the next track when it names none. A paused track goes on where it
     * stopped unless the start at the beginning was asked for. A PLAY for a playlist this service
     * does not hold waits for it: PLAYLIST_LOAD_INTENT has it loaded.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: a request for playlist a, while the service holds playlist b or none, is parked
        // in pendingPlay and its load intent is sent; onPlaylistLoaded plays it later. Without a
        // load intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlay = intent;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            }
            return;
        }
        // With no playlist id and no playlist, there is nothing to play.
        if (playlist == null) {
            return;
        }
        // With no TRACK_INDEX the current index is used, which lets a plain PLAY resume a paused
        // track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        // Resuming needs all three conditions: paused, the same index as now, and no request to
        // restart. Otherwise the track is prepared again from the start.
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex() && !startAtBeginning) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // An index out of range is replaced by the playlist's manual next track.
            playTrack(playlist.isValidIndex(index) ? index : playlist.next(Playlist.AdvanceType.MANUAL));
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is made current before anything can fail, so fail and later commands see this
        // track as current.
        playlist.setCurrentIndex(index);
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED is sent before the source is set, so it goes out even for a track that
        // then fails.
        send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps what it needs once setDataSource returns, so the descriptor is
                // closed right away.
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_NAME);
                // The cached copy is used only when the live cache map is registered, the URI is
                // pinned in it and the file still exists; otherwise the player gets the URI
                // itself. The lookup uses the URI as it stands, not keyOf.
                File cached = cache != null && cache.isCached(item.uri) ? new File(cache.getPath(item.uri)) : null;
                player.setDataSource(cached != null && cached.exists() ? cached.getPath() : item.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        // Preparation runs asynchronously and ends in onPrepared or onError.
        player.prepareAsync();
    }

    /**
     * Stops, then reports that the current track can't be played.
     */
    private void fail() {
        // The item is taken before stop so its title can go into the message.
        AudioItem item = getCurrentItem();
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item != null ? item.title : "")));
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so hasTrack stays false until the next
        // onPrepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // END_OF_TRACK lets the playlist apply its repeat and shuffle modes; -1 ends playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceType.END_OF_TRACK) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so anything reading the playlist sees the player state.
            playlist.state = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so only filters that list that category
        // receive it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStartAtBeginning(boolean startAtBeginning) {
        this.startAtBeginning = startAtBeginning;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * True unless paused: a paused session is not cut off by another start.
     */
    public boolean isActive() {
        // A stopped or preparing service also counts as active.
        return state != PlayerState.Paused;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isStream();
    }

    /**
     * Whether a track is prepared, playing or paused.
     */
    public boolean hasTrack() {
        // Checks the player as well as the flag, since releasePlayer sets the player to null.
        return prepared && player != null;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // Sent only when a track could take the seek.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
