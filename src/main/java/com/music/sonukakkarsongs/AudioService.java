/*
 * Plays tracks for the app's screens while they are bound to it or have started it. A PLAY request
 * goes through startPlayback, which either opens the track at once through playTrack and
 * openTrack, or sends a load intent and parks the service in the static waitingService. The
 * playlist manager then calls onPlaylistLoaded or onPlaylistExpanded, which post takePlaylist to
 * the main thread. PlaybackController prepares asynchronously and calls back into onPrepared,
 * which shows the notification and starts the track; onCompletion moves on. Audio focus is
 * requested before each track, and resume positions live in the audio cache map registered as
 * audio_cache.dat.
 */
package com.music.sonukakkarsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over (setPlaylist, then a PLAY intent with the track index)
 * through one MediaPlayer. Packaged tracks are read from assets/, tracks downloaded into the audio
 * cache from their file, and every other URL is streamed. State changes, seeks, the now-playing
 * text, track changes and errors are sent as local broadcasts.
 * <p>
 * getPlaybackMode: 0 = playlist, the end of a track moves on through the playlist as its repeat
 * mode says; 1 = single clip, the end of a track stops playback.
 * getPlaybackType: 1 = music, 2 = sound effect; it picks the content type of the audio attributes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** LOST_TRANSIENT: another app holds the focus for a while and hands it back. */
    enum FocusState { FOCUSED, NO_FOCUS, LOST_TRANSIENT }

    private static final String TAG = "AudioService";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    private static final int NOTIFICATION_ID = 1;

    /**
     * The service that sent a PLAYLIST_LOAD_INTENT and waits for the playlist manager to hand the
     * playlist over. Set by the request, cleared when it ends and in onDestroy.
     */
    private static volatile AudioService waitingService = null;

    /**
     * Called by the playlist manager on its worker thread once it has loaded a saved playlist. A
     * service waiting for that playlist takes it on the main thread and plays the requested track.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    /**
     * Called by the playlist manager with the base playlist of an expansion, before the expanded
     * one becomes the manager's current playlist. The base playlist has the id that was asked for,
     * so a waiting service takes it as it takes a loaded one, provided it holds the requested
     * track; the screen hands the expanded playlist over itself.
     */
    static void onPlaylistExpanded(Playlist basePlaylist) {
        handOver(basePlaylist);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = waitingService;

        if (service != null && newPlaylist != null) {
            // Posted rather than called directly, because the manager calls from its worker thread
            // while the player and the request fields are used on the main thread; takePlaylist
            // checks again that the service is still waiting.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Only setPlaybackState assigns this, which also copies it into playlist.state and broadcasts
     * STATE_CHANGED.
     */
    State playbackState = State.Stopped;
    /**
     * Created in openTrack for the first track and set back to null by releasePlayer.
     */
    PlaybackController player;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusListener focusListener;

    /** Where the next play starts, in milliseconds. Used once, then back to 0. */
    public int startPosition = 0;

    private Playlist playlist;
    private boolean autoResume = true;
    private AudioItem currentItem;
    private String currentUrl;
    private String currentTitle = "";
    /**
     * True when openTrack found no cached file and handed the URL itself to the player; false for
     * assets, for cached files and while waiting for a playlist.
     */
    private boolean streaming;
    /**
     * Set only when a short focus loss paused playing audio; a user pause, a full loss, a stop or
     * a resume clears it.
     */
    private boolean resumeOnFocusGain;
    /**
     * Records whether updateNotification made the service foreground, so stopForeground is called
     * only in that case.
     */
    private boolean foreground;
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler handler;

    /**
     * True from requestPlaylist until endPlaylistRequest; a pendingTrackIndex of -1 means the
     * current index of the playlist that gets handed over.
     */
    private boolean waitingForPlaylist;
    private int pendingTrackIndex = -1;
    private String pendingPlaylistId;
    private String playlistManagerPrefix;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Wraps the MediaPlayer. It knows whether the player is prepared and whether the track can be
     * sought (a live stream cannot), and passes the prepared call on to the service.
     */
    static final class PlaybackController implements MediaPlayer.OnPreparedListener {
        /**
         * Only SEEK_TO exists; supports answers false for anything else.
         */
        enum Capability { SEEK_TO }

        private final AudioService service;
        private final MediaPlayer mediaPlayer = new MediaPlayer();
        /**
         * False from reset until the player calls onPrepared, and again after release;
         * getDuration, getCurrentPosition and seeking all read it.
         */
        private boolean prepared;
        /**
         * Set for each track in reset; only the String prepare can make it true, so a packaged
         * file can always be sought once prepared.
         */
        private boolean liveStream;

        PlaybackController(AudioService service) {
            this.service = service;
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(service);
            mediaPlayer.setOnErrorListener(service);
            // Keeps the CPU running while the screen is off and the track plays.
            mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }

        /** Starts preparing a packaged file. The caller may close the descriptor afterwards. */
        void prepare(AssetFileDescriptor descriptor) throws IOException {
            // reset returns the MediaPlayer to its idle state, the only state in which
            // setDataSource is accepted, and clears the previous track.
            reset(false);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // prepareAsync returns at once; onPrepared runs once the track is ready, and onError
            // runs if preparation fails.
            mediaPlayer.prepareAsync();
        }

        /** Starts preparing a file path or a URL. */
        void prepare(String source, boolean liveStream) throws IOException {
            reset(liveStream);
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        }

        private void reset(boolean liveStream) {
            prepared = false;
            this.liveStream = liveStream;
            mediaPlayer.reset();
            // setAudioAttributes exists from API 21; older versions get the music stream instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(service.getAudioAttributes());
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the service is told, so startMediaPlayer, which runs inside
            // service.onPrepared, can already seek.
            prepared = true;
            service.onPrepared(mp);
        }

        boolean supports(Capability capability) {
            switch (capability) {
                case SEEK_TO:
                    // A prepared STREAM track gives false, and so does any track before
                    // onPrepared.
                    return prepared && !liveStream;
                default:
                    return false;
            }
        }

        void seekTo(int position) {
            mediaPlayer.seekTo(position);
        }

        void start() {
            mediaPlayer.start();
        }

        void pause() {
            mediaPlayer.pause();
        }

        /** The track's length in milliseconds, -1 before it is prepared. */
        int getDuration() {
            // Guarded so callers get -1 instead of asking a player that has no prepared track.
            return prepared ? mediaPlayer.getDuration() : -1;
        }

        /** The play position in milliseconds, -1 before the track is prepared. */
        int getCurrentPosition() {
            return prepared ? mediaPlayer.getCurrentPosition() : -1;
        }

        void release() {
            // A released MediaPlayer cannot be used again; the service drops this controller and
            // builds a new one for the next track.
            prepared = false;
            mediaPlayer.release();
        }
    }

    /**
     * Asks for and gives up the audio focus, and follows its changes: a loss pauses playback, and
     * the focus coming back after a short loss resumes what that loss paused.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /** API 26 and later. True when the focus is granted at once. */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** Before API 26: asks for the music stream with the given AUDIOFOCUS_GAIN value. */
        boolean requestFocus(int gain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only a pause that a short loss caused and that nothing has changed
                    // since; a Stopped or Playing state is left alone.
                    focusState = FocusState.FOCUSED;
                    if (resumeOnFocusGain && (playbackState == State.Paused) && (player != null)) {
                        resume();
                    }
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NO_FOCUS;
                    resumeOnFocusGain = false;
                    // A full loss is not followed by a resume, so playback stays paused until the
                    // user plays again.
                    pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Ducking is handled like a short loss: playback pauses instead of getting
                // quieter.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.LOST_TRANSIENT;
                    // Only audio that is actually playing is marked for resume, so a track the
                    // user had paused stays paused when the focus returns.
                    if (playbackState == State.Playing) {
                        pause(false);
                        resumeOnFocusGain = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Listens, while a PLAYLIST_LOAD_INTENT is pending, for the playlist manager reporting that the
     * playlist could not be loaded. The waiting request then ends with an error.
     */
    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra("com.music.sonukakkarsongs.PlaylistManager.extra.STATUS");

            // Broadcasts that arrive after the request has ended change nothing.
            if (waitingForPlaylist) {
                // Fails on PLAYLIST_NOT_LOADED, or on the manager's ERROR only when its STATUS is
                // ERROR_LOADING or CANCELLED_LOADING; an ERROR with any other status leaves the
                // request waiting.
                if ((playlistManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)
                        || (((playlistManagerPrefix + "broadcast.ERROR").equals(action))
                                && (PlaylistStatus.ERROR_LOADING.name().equals(status) || PlaylistStatus.CANCELLED_LOADING.name().equals(status)))) {
                    failPlayback(getString(R.string.player_error_playlist_not_loaded));
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Bound to the main looper, so handOver can post to it from any thread.
        handler = new Handler(Looper.getMainLooper());
        focusListener = new AudioFocusListener((AudioManager) getSystemService(AUDIO_SERVICE));

        // The channel must exist before the first startForeground in updateNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing playback notification silent.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Ends a pending playlist request first, so a late handOver no longer reaches this
        // instance.
        endPlaylistRequest();
        if (player != null) {
            releasePlayer();
            abandonAudioFocus();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        // The playlist may be shared with a screen, so its state is brought back to Stopped too.
        if (playbackState != State.Stopped) {
            setPlaybackState(State.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * A null intent is ignored. NEXT and SKIP both move to the next track. START is the bind
     * action and does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.music.sonukakkarsongs.audio.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.music.sonukakkarsongs.audio.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.music.sonukakkarsongs.audio.action.STOP".equals(action)) {
                stop();
            } else if ("com.music.sonukakkarsongs.audio.action.SKIP".equals(action)
                    || "com.music.sonukakkarsongs.audio.action.NEXT".equals(action)) {
                skip();
            } else if ("com.music.sonukakkarsongs.audio.action.PREVIOUS".equals(action)) {
                previous();
            } else if ("com.music.sonukakkarsongs.audio.action.REWIND".equals(action)) {
                rewind();
            }
        }

        // START_NOT_STICKY: a service killed by the system is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return "com.music.sonukakkarsongs.audio.action.PLAY"; }

    public String getPauseAction() { return "com.music.sonukakkarsongs.audio.action.PAUSE"; }

    public String getStopAction() { return "com.music.sonukakkarsongs.audio.action.STOP"; }

    public String getSkipAction() { return "com.music.sonukakkarsongs.audio.action.SKIP"; }

    public String getRewindAction() { return "com.music.sonukakkarsongs.audio.action.REWIND"; }

    public String getPreviousAction() { return "com.music.sonukakkarsongs.audio.action.PREVIOUS"; }

    public String getNextAction() { return "com.music.sonukakkarsongs.audio.action.NEXT"; }

    /** 0 = playlist, 1 = single clip (see the class comment). */
    int getPlaybackMode() { return 0; }

    /** 1 = music, 2 = sound effect (see the class comment). */
    int getPlaybackType() { return 1; }

    public State getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When set, a track starts at the resume position stored for it in the audio cache. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        return currentTitle;
    }

    /** The current track's title, "" when there is no track. */
    public String getTrackTitle() {
        return currentTitle;
    }

    /** The playlist item being played, null when none is or a bare URL is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    /** True when the current track is neither a packaged file nor a file in the audio cache. */
    public boolean isStreaming() {
        // Both conditions must hold, since streaming keeps the value the last openTrack gave it.
        return streaming && (currentUrl != null);
    }

    public boolean isActive() {
        return (playbackState == State.Preparing) || (playbackState == State.Playing) || (playbackState == State.Paused);
    }

    /** The track's length in milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return (player != null) ? player.getDuration() : -1;
    }

    /** The play position in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return (player != null) ? player.getCurrentPosition() : -1;
    }

    /**
     * Moves the prepared track to position and broadcasts POSITION_CHANGED. Does nothing while no
     * track is prepared or the track is a live stream.
     */
    public void seekTo(int position) {
        // supports needs a prepared track that is not a live stream, so a seek made while
        // Preparing is dropped, not queued; startPosition is the way to begin elsewhere.
        if ((player != null) && player.supports(PlaybackController.Capability.SEEK_TO)) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Writes into the Playlist object handed to setPlaylist, so whoever else holds that
            // object sees the new mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track TRACK_INDEX of the playlist (the current track without it). When the service
     * has no playlist, or not the one PLAYLIST_ID names, and the intent carries a
     * PLAYLIST_LOAD_INTENT, that intent is sent so the playlist manager loads the saved playlist,
     * and the track is played once the playlist is handed over. A request for the track already
     * paused resumes it; for the track already playing or preparing it changes nothing.
     */
    void startPlayback(Intent intent) {
        int index = intent.getIntExtra("com.music.sonukakkarsongs.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.music.sonukakkarsongs.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.music.sonukakkarsongs.extra.PLAYLIST_LOAD_INTENT");

        // Any earlier wait is dropped first, so only the newest PLAY request is ever waiting.
        endPlaylistRequest();
        // Loads when there is no playlist, or when PLAYLIST_ID is given and differs from the held
        // one; without PLAYLIST_ID, or without a load intent, the held playlist plays as it is.
        if ((loadIntent != null) && ((playlist == null) || ((playlistId != null) && !playlistId.equals(playlist.id)))) {
            requestPlaylist(loadIntent, index, playlistId,
                    intent.getStringExtra("com.music.sonukakkarsongs.extra.TITLE"),
                    intent.getStringExtra("com.music.sonukakkarsongs.extra.PLAYLIST_MANAGER_PREFIX"));
            return;
        }
        if (playlist == null) {
            failPlayback(getString(R.string.player_error_no_playlist));
            return;
        }
        if (index < 0) {
            // -1, meaning no TRACK_INDEX, takes the playlist's current index.
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            failPlayback(getString(R.string.player_error_no_track));
            return;
        }
        // Urls are compared exactly, so the same url at another index only moves the current
        // index; a Stopped service, or one without a player, opens the track again.
        if (isActive() && (player != null) && (item.url != null) && item.url.equals(currentUrl)) {
            playlist.setCurrentIndex(index);
            if (playbackState == State.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Pauses the playing track. A pause the user asked for also cancels the resume that a short
     * focus loss would otherwise bring when the focus comes back.
     */
    void pause(boolean userRequested) {
        if (userRequested) {
            resumeOnFocusGain = false;
        }
        // Only a Playing track can pause; during Preparing the request does nothing and the track
        // still starts once prepared.
        if ((playbackState == State.Playing) && (player != null)) {
            player.pause();
            setPlaybackState(State.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == State.Paused) {
            startPlayback(intent);
        }
    }

    /** Moves to the next track of the playlist, in its shuffle order, and plays it. */
    void skip() {
        if (playlist != null) {
            // MANUAL lets the playlist decide what a skip means at its end; -1 means there is
            // nowhere to go and playback is left as it is.
            int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (index != -1) {
                playTrack(index);
            }
        }
    }

    /** Moves to the previous track of the playlist, in its shuffle order, and plays it. */
    void previous() {
        if (playlist != null) {
            int index = playlist.previous();
            if (index != -1) {
                playTrack(index);
            }
        }
    }

    /** Moves the current track back to its start; playing or paused, it stays so. */
    void rewind() {
        // Cleared because seekTo does nothing while the track is preparing; the track then starts
        // at 0 unless a stored resume position applies.
        startPosition = 0;
        seekTo(0);
    }

    /** Stops playback, gives up the focus and the foreground, and lets the service end. */
    void stop() {
        // Only a playing or paused track gets its position stored; a preparing one would report
        // -1.
        if ((player != null) && ((playbackState == State.Playing) || (playbackState == State.Paused))) {
            onPlaybackStopped();
        }
        // Also ends a playlist wait, so a playlist handed over later does not start playback after
        // the stop.
        endPlaylistRequest();
        stopPlayback();
    }

    /**
     * Plays one URL outside the playlist: the intent's data, or its URL extra. A URL downloaded into
     * the audio cache plays from its file; any other is streamed.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            url = intent.getStringExtra("com.music.sonukakkarsongs.extra.URL");
        }
        endPlaylistRequest();
        if ((url == null) || (url.length() == 0)) {
            failPlayback(getString(R.string.player_error_no_track));
            return;
        }
        String title = intent.getStringExtra("com.music.sonukakkarsongs.extra.TITLE");
        if (title == null) {
            title = Uri.parse(url).getLastPathSegment();
        }
        // A null item makes getCurrentItem return null, and onCompletion then stops instead of
        // moving on.
        openTrack(null, url, title);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The notification comes first so the service is foreground from the moment audio plays.
        updateNotification(getTrackTitle());
        startMediaPlayer();
    }

    /**
     * Starts the prepared track at startPosition, or at its stored resume position when auto-resume
     * is on and one is stored, and broadcasts the Playing state (and the position after a seek).
     */
    void startMediaPlayer() {
        if (player != null) {
            // startPosition is used up even when no seek is possible, so it never carries over to
            // the next track.
            int position = startPosition;
            startPosition = 0;
            // A stored position above 0 wins over startPosition: startPosition 5000 with a stored
            // 42000 starts at 42000.
            if (autoResume) {
                int stored = getStoredPosition();
                if (stored > 0) {
                    position = stored;
                }
            }
            boolean sought = false;
            // A live stream gets no seek and starts where the player puts it.
            if ((position > 0) && player.supports(PlaybackController.Capability.SEEK_TO)) {
                player.seekTo(position);
                sought = true;
            }
            player.start();
            setPlaybackState(State.Playing);
            // Only sent after a seek; a start at 0 sends the state change alone.
            if (sought) {
                broadcastPosition(position);
            }
        }
    }

    /**
     * At the end of a track a playlist moves on as its repeat mode says (the same track again, the
     * next one, or the first after the last); a single clip, a bare URL or the end of the playlist
     * stops playback.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Called first, while currentUrl still names the finished track, so that track's stored
        // position is the one cleared.
        onPlaybackCompleted();
        // currentItem is null for a bare URL from playUrl, so such a track never moves on.
        if ((getPlaybackMode() == 0) && (playlist != null) && (currentItem != null)) {
            // TRACK_COMPLETED lets the repeat mode choose; -1 means the playlist has ended.
            int index = playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
            if (index != -1) {
                playTrack(index);
                return;
            }
        }
        stopPlayback();
    }

    /** Returning true keeps the player from calling onCompletion after the error. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The what and extra codes are not passed on; the message names only the track.
        failPlayback(getString(R.string.player_error_playing, getTrackTitle()));
        return true;
    }

    void setPlaybackState(State state) {
        playbackState = state;
        // The playlist also gets the state, so a screen reading the playlist directly stays in
        // step with the broadcast.
        if (playlist != null) {
            playlist.state = state;
        }

        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.STATE", state.name());
        broadcastManager.sendBroadcast(intent);
    }

    /** Music is played as media; type 2 (sound effects) is marked as sonification. */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType((getPlaybackType() == 2) ? AudioAttributes.CONTENT_TYPE_SONIFICATION : AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so on API 26 and later the request and the abandon hand over the same object.
     */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return audioFocusRequest;
    }

    /** The state becomes FOCUSED only when the request is granted; a refused one is tried again next time. */
    void requestAudioFocus() {
        // Skipped while FOCUSED, so a new track does not stack requests; NO_FOCUS or
        // LOST_TRANSIENT asks again.
        if ((focusState != FocusState.FOCUSED) && (focusListener != null)) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = focusListener.requestFocus(buildFocusRequest());
            } else {
                // Before API 26 the listener itself identifies the request, which is why
                // abandonFocus() passes the same listener.
                granted = focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            }
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    void abandonAudioFocus() {
        // Only focus that is held gets given up; a refused abandon leaves the state FOCUSED.
        if ((focusState == FocusState.FOCUSED) && (focusListener != null)) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = focusListener.abandonFocus(buildFocusRequest());
            } else {
                abandoned = focusListener.abandonFocus();
            }
            if (abandoned) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /** Shows text in the service's foreground notification, making the service foreground. */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(text)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Calling startForeground again with the same id replaces the notification, so each new
        // track only changes its text.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }

    /** Reports a moment of playback. The base service writes it to the debug log. */
    protected void onPlaybackEvent(String event, long timestamp) {
        Log.d(TAG, event + " at " + timestamp);
    }

    /** Called when a streamed track starts loading. */
    protected void onBufferingStarted() {
        onPlaybackEvent("buffering", System.currentTimeMillis());
    }

    /** Called when another track starts preparing; uri is its URL. */
    protected void onTrackChanged(String uri) {
        onPlaybackEvent("track " + uri, System.currentTimeMillis());
    }

    /** Called after a pause; the base service stores the position to resume from. */
    protected void onPlaybackPaused() {
        // Read after the player has paused, so the stored value is where playback stopped.
        storePosition(getCurrentPosition());
        onPlaybackEvent("paused", System.currentTimeMillis());
    }

    /** Called before a playing or paused track is stopped; the base service stores its position. */
    protected void onPlaybackStopped() {
        storePosition(getCurrentPosition());
        onPlaybackEvent("stopped", System.currentTimeMillis());
    }

    /** Called when a track played to its end; the base service clears its stored position. */
    protected void onPlaybackCompleted() {
        // 0 means starting from the beginning next time, because startMediaPlayer ignores a stored
        // position that is not above 0.
        storePosition(0);
        onPlaybackEvent("completed", System.currentTimeMillis());
    }

    private void playTrack(int index) {
        // The index must name an item, since item is used here without a null check; callers pass
        // indexes from advance, previous, isValidIndex or a getItem already checked.
        AudioItem item = playlist.getItem(index);

        playlist.setCurrentIndex(index);
        openTrack(item, item.url, item.title);
    }

    /**
     * Starts preparing a track: a packaged file from assets/ (under the playlist's folder when that
     * is set), a file downloaded into the audio cache, or else the URL as a stream.
     */
    private void openTrack(AudioItem item, String url, String title) {
        currentItem = item;
        currentUrl = url;
        currentTitle = (title != null) ? title : "";
        // The controller is kept between tracks and reset for each one; a new one is built only
        // after releasePlayer.
        if (player == null) {
            player = new PlaybackController(this);
        }
        // The outcome does not hold the track back; a refused request leaves focusState as it was,
        // so the next track asks again.
        requestAudioFocus();
        try {
            if ((item != null) && item.isAsset()) {
                streaming = false;
                // Folder "pop" and url "a.mp3" open "pop/a.mp3"; an empty or null folder opens
                // "a.mp3".
                String path = ((playlist != null) && (playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + url : url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.prepare(descriptor);
                } finally {
                    // Closed right after setDataSource, which the prepare comment allows.
                    descriptor.close();
                }
            } else {
                String cachedPath = getCachedPath(url);
                // A URL with a cached file plays from that file and counts as not streaming;
                // otherwise the URL itself goes to the player.
                streaming = (cachedPath == null);
                // Only a playlist item of type STREAM counts as a live stream; a bare URL from
                // playUrl never does, so it can be sought.
                boolean liveStream = (item != null) && (item.type != null) && item.type.isLiveStream();
                player.prepare(streaming ? url : cachedPath, liveStream);
            }
        } catch (IOException e) {
            // failPlayback releases the player and ends the service, so the Preparing state and
            // the broadcasts below are skipped.
            failPlayback(getString(R.string.player_error_playing, currentTitle));
            return;
        }
        // Broadcast in this order: the state, then the title, then the track change, so listeners
        // see Preparing together with the new title.
        setPlaybackState(State.Preparing);
        broadcastNowPlayingText();
        broadcastTrackChanged();
        onTrackChanged(url);
        if (streaming) {
            onBufferingStarted();
        }
    }

    private void resume() {
        // Cleared so that a later focus gain does not try to resume again.
        resumeOnFocusGain = false;
        requestAudioFocus();
        // No prepared check is needed: callers reach this only from Paused, and Paused is set only
        // after a started track pauses.
        player.start();
        setPlaybackState(State.Playing);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stopPlayback() {
        // Cleared so that a focus gain arriving after the stop does not call resume.
        resumeOnFocusGain = false;
        releasePlayer();
        abandonAudioFocus();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        // Stopped is broadcast before stopSelf, so listeners hear it as the service ends.
        setPlaybackState(State.Stopped);
        // Ends the started service; while a screen is still bound, it stays alive.
        stopSelf();
    }

    /** Stops playback and broadcasts message as an ERROR, after the Stopped state. */
    private void failPlayback(String message) {
        // Ended first so that a playlist arriving after the error does not restart playback.
        endPlaylistRequest();
        stopPlayback();

        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Drops the current track and the playlist (it is not the one asked for), sends the load
     * intent and waits, in the Preparing state and showing the requested title, for the playlist
     * manager to hand the playlist over.
     */
    private void requestPlaylist(PendingIntent loadIntent, int index, String playlistId, String title, String managerPrefix) {
        releasePlayer();
        // Stopped is broadcast before Preparing, so listeners see the old track end.
        if (playbackState != State.Stopped) {
            setPlaybackState(State.Stopped);
        }
        // Dropped so that nothing can play from the old playlist during the wait; takePlaylist or
        // a later setPlaylist supplies the next one.
        playlist = null;
        currentItem = null;
        currentUrl = null;
        currentTitle = (title != null) ? title : "";
        streaming = false;

        waitingForPlaylist = true;
        pendingTrackIndex = index;
        pendingPlaylistId = playlistId;
        // Set before the load intent is sent, so a manager that answers at once finds this
        // service.
        waitingService = this;
        // Without a prefix no failure receiver is registered, and only a later request, a stop or
        // a cancelled send ends the wait.
        if ((managerPrefix != null) && (managerPrefix.length() > 0)) {
            playlistManagerPrefix = managerPrefix;
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Shown as Preparing with the requested title, so screens show the track as loading while
        // the playlist is fetched.
        setPlaybackState(State.Preparing);
        broadcastNowPlayingText();

        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            failPlayback(getString(R.string.player_error_playlist_not_loaded));
        }
    }

    /**
     * Takes a playlist the manager handed over if it is the one this service waits for and holds
     * the requested track (the current one when no index was given), then plays that track.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A null pending id accepts any playlist, otherwise the ids must match exactly; a playlist
        // without the index is ignored and the wait goes on, as with pending index 7 and a 5-track
        // playlist.
        if (waitingForPlaylist && ((pendingPlaylistId == null) || pendingPlaylistId.equals(newPlaylist.id))) {
            int index = (pendingTrackIndex >= 0) ? pendingTrackIndex : newPlaylist.getCurrentIndex();
            if (newPlaylist.isValidIndex(index)) {
                // Ended before playTrack, so a second hand-over of the same id, from both loaded
                // and expanded, does not restart the track.
                endPlaylistRequest();
                playlist = newPlaylist;
                playTrack(index);
            }
        }
    }

    private void endPlaylistRequest() {
        waitingForPlaylist = false;
        pendingTrackIndex = -1;
        pendingPlaylistId = null;
        // Cleared only when it points here, so ending one service's request never drops another's.
        if (waitingService == this) {
            waitingService = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            // Set to null after unregistering, so calls from both stop and onDestroy unregister
            // only once.
            playlistManagerReceiver = null;
        }
    }

    /** The full path of url's downloaded file in the shared audio cache, null when it has none. */
    private String getCachedPath(String url) {
        // Reads the map AudioCacheService has registered for audio_cache.dat; when none is
        // registered, every non-asset track streams.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

        if ((cacheMap != null) && (url != null) && cacheMap.isInCache(url)) {
            String path = cacheMap.getPath(url);
            // An entry is not enough: an empty path, or a file deleted since, gives null and the
            // URL streams instead.
            if ((path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private int getStoredPosition() {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

        if ((cacheMap != null) && (currentUrl != null)) {
            return cacheMap.getItem(currentUrl).progress;
        }
        return 0;
    }

    /** Stores the resume position of the current track, for tracks the audio cache has an entry for. */
    private void storePosition(int position) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

        // Only urls with an entry keep a position, and position must be 0 or more, so the -1 from
        // an unprepared player is skipped.
        if ((cacheMap != null) && (currentUrl != null) && (position >= 0) && cacheMap.hasItem(currentUrl)) {
            cacheMap.setProgress(currentUrl, position);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
