/*
 * Soundboard variant of the shared audio service. It maps intent actions to playback calls and
 * restarts a clip from the beginning when it is played again while already playing. It holds audio
 * focus as a transient, duck-able gain. Focus state is shared with the base class through
 * focusState. Requesting and abandoning focus change that state only when focusListener reports
 * success. On API 26 and above, both go through one cached AudioFocusRequest. onPrepared marks the
 * state Playing and updates the notification before starting the player.
 */
package com.music.sonukakkarsongs;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    /**
     * When a clip is already playing, seeking to 0 before delegating makes a repeat play restart
     * it. The seek is skipped when there is no player or when the player lacks the SEEK_TO
     * capability.
     */
    @Override final void startPlayback(Intent intent) {
        if (playbackState == State.Playing) {
            if (player != null) {
                if (player.supports(PlaybackController.Capability.SEEK_TO)) {
                    player.seekTo(0);
                }
            }
        }

        super.startPlayback(intent);
    }

    /**
     * These lifecycle hooks are empty, so the base class's events cause no extra work in this
     * service.
     */
    @Override protected final void onPlaybackEvent(String event, long timestamp) { }

    @Override protected final void onBufferingStarted() { }

    @Override protected final void onTrackChanged(String uri) { }

    @Override protected final void onPlaybackPaused() { }

    @Override protected final void onPlaybackStopped() { }

    @Override protected final void onPlaybackCompleted() { }

    /**
     * Each action string returned here is one that onStartCommand dispatches on.
     */
    @Override public final String getPlayAction() { return "com.music.sonukakkarsongs.soundboard.action.PLAY"; }

    @Override public final String getPauseAction() { return "com.music.sonukakkarsongs.soundboard.action.PAUSE"; }

    @Override public final String getStopAction() { return "com.music.sonukakkarsongs.soundboard.action.STOP"; }

    @Override public final String getSkipAction() { return "com.music.sonukakkarsongs.soundboard.action.SKIP"; }

    @Override public final String getRewindAction() { return "com.music.sonukakkarsongs.soundboard.action.REWIND"; }

    @Override final int getPlaybackMode() { return 1; }

    @Override final int getPlaybackType() { return 2; }

    /**
     * Built lazily on first use and then reused, so abandonAudioFocus passes the same request
     * object that requested focus. setWillPauseWhenDucked(true) tells the system not to duck
     * automatically and to report the loss to the listener instead.
     */
    @Override final AudioFocusRequest buildFocusRequest() {
        if (this.focusRequest == null) {
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return this.focusRequest;
    }

    /**
     * The state becomes FOCUSED only when the request succeeds, so a refused request is tried
     * again on the next call. Before API 26 the same gain is passed directly.
     */
    @Override final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && focusListener != null) {
                if (focusListener.requestFocus(buildFocusRequest())) {
                    focusState = FocusState.FOCUSED;
                }
            }
        } else if (focusState != FocusState.FOCUSED && focusListener != null) {
            if (focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    /**
     * Acts only while focus is held. If abandoning fails, the state stays FOCUSED, so a later call
     * tries again.
     */
    @Override final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && focusListener != null) {
                if (focusListener.abandonFocus(buildFocusRequest())) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        } else if (focusState == FocusState.FOCUSED && focusListener != null) {
            if (focusListener.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(State.Playing);
        // The notification text is the track title followed by the localized playing label in
        // parentheses, for a title X giving "X (label)".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated, and an action matching none of the branches is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.music.sonukakkarsongs.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.music.sonukakkarsongs.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.music.sonukakkarsongs.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.music.sonukakkarsongs.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.music.sonukakkarsongs.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.music.sonukakkarsongs.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.music.sonukakkarsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.music.sonukakkarsongs.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return START_NOT_STICKY;
    }
}
