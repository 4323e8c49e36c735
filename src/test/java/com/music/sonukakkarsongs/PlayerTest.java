/*
 * Drives the player screen and its two services through Robolectric, checking playback state,
 * track index and the views after each user action. Each test starts the activity through
 * startApp, which caches the running AudioService, and then acts through the tap, click,
 * contextItem, advance and send helpers. Every helper runs host.idle() after its action, so the
 * service work that the action queued has finished before the assertions read state. Tracks 0 to 3
 * are the shipped titles, so tracks 0 and 1 show as "Morning Chime" and "Evening Bell".
 */
package com.music.sonukakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.music.sonukakkarsongs.AudioService.State;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player: the screen's controls, its context menu, AudioService and SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String EXTRA = "com.music.sonukakkarsongs.extra.";
    /**
     * 100 ms past ServiceHost.SOUND_MILLIS, so advancing the clock by it carries the playing track
     * past its end, as endedTrackMovesToNext relies on.
     */
    private static final int END = ServiceHost.SOUND_MILLIS + 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    /**
     * Set only by startApp, and null in tests that never call it.
     */
    private Audio480079 activity;
    /**
     * The AudioService that startApp looks up once the activity's setup has idled; it stays null
     * if no service is running then.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Taken fresh before each test, so every test starts from the host's state rather than a
        // previous test's.
        host = ServiceHost.get();
    }

    @Test
    public void tappingRowPlaysItAndShowsPause() {
        startApp();
        tap(1);
        assertPlaying(1);
        assertEquals("Evening Bell", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void pauseButtonPausesAndPlayResumesWhereItStood() {
        startApp();
        tap(0);
        // Lets 500 ms of playback pass, so the resumed position can be checked against it after
        // pause and play.
        advance(500);
        click(R.id.pause);
        assertEquals(State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() >= 500);
    }

    @Test
    public void stopMenuItemStops() {
        startApp();
        tap(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(State.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextAndPreviousButtonsChangeTrack() {
        startApp();
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        assertEquals("Evening Bell", text(R.id.track_title));
        click(R.id.prev);
        assertPlaying(0);
        assertEquals("Morning Chime", text(R.id.track_title));
    }

    @Test
    public void draggingSeekBarSeeks() {
        startApp();
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, which is how a drag reports itself; the
        // progress of 1000 is read as milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.idle();
        // The upper bound of 1100 allows the clock a little drift after the seek, while still
        // telling a seek to 1000 apart from one that did not happen.
        assertTrue(service.getCurrentPosition() >= 1000 && service.getCurrentPosition() < 1100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void endedTrackMovesToNext() {
        startApp();
        tap(0);
        advance(END);
        assertPlaying(1);
        assertEquals("Evening Bell", text(R.id.track_title));
    }

    @Test
    public void contextMenuPlaysPausesAndResumesRow() {
        startApp();
        // Group 14 starts the row, 16 pauses it and 15 resumes it, as the assertions that follow
        // show.
        contextItem(1, 14);
        assertPlaying(1);
        advance(300);
        contextItem(1, 16);
        assertEquals(State.Paused, service.getState());
        contextItem(1, 15);
        assertPlaying(1);
        assertTrue(service.getCurrentPosition() >= 300);
    }

    @Test
    public void contextMenuStopsRow() {
        startApp();
        tap(1);
        // Group 17 stops the row that is playing.
        contextItem(1, 17);
        assertEquals(State.Stopped, service.getState());
    }

    @Test
    public void contextMenuRewindsRow() {
        startApp();
        tap(0);
        advance(800);
        // Group 18 rewinds: after 800 ms of play the position goes back under 100 ms and playback
        // carries on.
        contextItem(0, 18);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() < 100);
    }

    @Test
    public void soundboardLoadsSavedPlaylistPlaysAndRestartsOnSecondPlay() {
        startApp();
        send(SoundboardService.class, "soundboard.action.PLAY", 0);
        SoundboardService soundboard = host.service(SoundboardService.class);
        assertEquals(State.Playing, soundboard.getState());
        assertEquals("Morning Chime", soundboard.getTrackTitle());
        advance(700);
        // A second PLAY for the same index restarts the track from its start, instead of leaving
        // it at the 700 ms it had reached.
        send(SoundboardService.class, "soundboard.action.PLAY", 0);
        assertEquals(State.Playing, soundboard.getState());
        assertTrue(soundboard.getCurrentPosition() < 100);
    }

    @Test
    public void soundboardPausesSkipsAndStops() {
        startApp();
        send(SoundboardService.class, "soundboard.action.PLAY", 0);
        SoundboardService soundboard = host.service(SoundboardService.class);
        send(SoundboardService.class, "soundboard.action.PAUSE", 0);
        assertEquals(State.Paused, soundboard.getState());
        send(SoundboardService.class, "soundboard.action.SKIP", 0);
        assertEquals(State.Playing, soundboard.getState());
        assertEquals("Evening Bell", soundboard.getTrackTitle());
        send(SoundboardService.class, "soundboard.action.STOP", 0);
        assertEquals(State.Stopped, soundboard.getState());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        startApp();
        click(R.id.indicator_repeat); // ONE_TRACK
        tap(1);
        advance(END);
        assertPlaying(1);
        click(R.id.indicator_repeat); // ALL_TRACKS
        // Track 3 is the last of four, so with ALL_TRACKS its end wraps around to track 0.
        tap(3);
        advance(END);
        assertPlaying(0);
        click(R.id.indicator_repeat); // OFF
        // With repeat off, the end of the last track stops playback instead of wrapping.
        tap(3);
        advance(END);
        assertEquals(State.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void playWithLoadIntentEndsWhenNoPlaylistIsSaved() {
        // With a saved playlist, the soundboard tests load it the same way.
        send(AudioService.class, "audio.action.PLAY", 1);
        assertNull(host.service(AudioService.class));
    }

    @Test
    public void focusLossPausesAndShortLossResumes() {
        startApp();
        tap(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a later gain resumes; after a permanent loss, a gain leaves
        // playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.idle();
        assertEquals(State.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.idle();
        assertPlaying(0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.idle();
        assertEquals(State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void unplayableTrackStopsAndShowsError() {
        String url = app.getResources().getStringArray(R.array.Audio480079_track_files)[2];
        // Registered before the app starts, so the media player fails as soon as it is handed
        // track 2's data source, and the screen shows the error title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        startApp();
        tap(2);
        assertEquals(State.Stopped, service.getState());
        assertEquals("Unable to play Downloaded Song.", text(R.id.track_title));
    }

    private void startApp() {
        activity = Robolectric.buildActivity(Audio480079.class).setup().get();
        host.idle();
        service = host.service(AudioService.class);
    }

    /** The row at position, after laying the screen out as Android would before a touch. */
    private View row(int position) {
        // The decor view gets a fixed 480 by 800 pass of measure and layout; without it the
        // RecyclerView has laid out no children, and findViewByPosition would find no row.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses the row and picks the item of group in the context menu it shows. */
    private void contextItem(int position, int group) {
        row(position).performLongClick();
        host.idle();
        // The long press is expected to have shown an AlertDialog; its list adapter holds the menu
        // items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The first item whose group id matches is clicked and the rest are ignored; if no
            // item matches, the test fails.
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                host.idle();
                return;
            }
        }
        fail("no item of group " + group + " for row " + position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void advance(int millis) {
        // Moves the main looper's clock forward, running every task that falls due within the
        // span, such as track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private void assertPlaying(int index) {
        assertEquals(State.Playing, service.getState());
        // Checks the playlist's current index, not the title, so a test can tell apart a wrong
        // track from a stale view.
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    /** Sends action with the extras of "download and play": the playlist id and the intent that loads it. */
    private void send(Class<? extends AudioService> type, String action, int index) {
        // The action is the app's package prefix joined to the short action name, and the intent
        // is aimed explicitly at the given service class.
        Intent intent = new Intent("com.music.sonukakkarsongs." + action, null, app, type);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // The playlist id is read from Audio480079's static PLAYLIST_ID field through reflection.
        intent.putExtra(EXTRA + "PLAYLIST_ID", (String) ReflectionHelpers.getStaticField(Audio480079.class, "PLAYLIST_ID"));
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio480079_PlaylistManager.getActionPrefix());
        Intent load = Audio480079_PlaylistManager.createLoadIntent(app, "Audio480079_playlist.json");
        // The PendingIntent wraps the manager's load intent for the saved playlist file, so the
        // service can load the playlist itself when the playlist id is all it has.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0));
        app.startService(intent);
        host.idle();
    }
}
