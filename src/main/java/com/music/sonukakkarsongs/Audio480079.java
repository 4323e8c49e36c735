/*
 * Shows one playlist of audio tracks with play controls, binding to a playback service and a cache
 * service and keeping the controls, seek bar and track list in step with their local broadcasts.
 * The playlist either comes straight from resource arrays or, when expandable, from a playlist
 * manager service that loads, expands and saves a file and answers with broadcasts; the receivers
 * then adopt the manager's playlist and hand it to the playback service. Bindings and receivers
 * are set up in onStart and released in onStop, while a background CacheSyncTask reconciles cache
 * entries with files on storage and with playback state whenever the cache, its map or a playlist
 * arrives. Shuffle and repeat modes live in shared preferences and are read back on each use, and
 * the track context menu drives ringtone setting through a two-step permission flow, sharing,
 * downloads and a track-info dialog fetched in the background.
 */
package com.music.sonukakkarsongs;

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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track and menu
 * listener for TrackAdapter, so row taps arrive in onTrackSelected and row menus are built in
 * buildTrackContextMenu with group ids that onContextItemSelected decodes.
 */
public class Audio480079 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackMenuListener {
	/**
	 * File name the playlist manager reads, writes and expands into; the same name goes into the
	 * load, save and expand intents and into the reload PendingIntent built for
	 * download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio480079_playlist.json";
	/**
	 * Id stamped on every playlist this activity builds, both the resource-only one in onCreate
	 * and the empty one handed to the manager before expansion.
	 */
	private static final String PLAYLIST_ID = "Audio480079/playlist_910715_762574_480079";
	/**
	 * Older per-activity cache file; on each cache bind it is merged into the shared cache and
	 * deleted, unless it is already loaded or is the file in use.
	 */
	private static final String CACHE_FILENAME = "Audio480079_cache.dat";
	/**
	 * Shared-preferences file for the shuffle and repeat modes, read through getPrefs; the list
	 * index and playback state go instead to getPreferences, which is private to this activity.
	 */
	private static final String PREFS_NAME = "com.music.sonukakkarsongs.AudioActivity";

	/**
	 * Keys in the activity's own preferences written by savePlaybackState; the list index is read
	 * back in refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";

	/**
	 * Keys under PREFS_NAME holding the enum name of the shuffle and repeat mode; getShuffleMode
	 * and getRepeatMode parse them with valueOf.
	 */
	private static final String SAVED_SHUFFLE = "PLAYLIST_MODE";
	private static final String SAVED_REPEAT = "REPEAT_MODE";
	
	/**
	 * Keys for the instance-state bundle; onSaveInstanceState writes them and onCreate reads them
	 * back when the activity is recreated.
	 */
	private static final String REFRESH_ACTION_AVAILABLE = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";
	
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Delay between seek-bar updates while playing; progressUpdater reposts itself at this
	 * interval, so position and time refresh once a second.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECS = 1000L;

	/**
	 * Request code for the system write-settings screen, recognised in onActivityResult; the
	 * storage permission request uses the ringtone types 1 to 3 as its codes instead.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private static boolean firstStart = true;
	/**
	 * Static, so the ad decision in shouldShowAds is computed once per process and shared by every
	 * instance.
	 */
	private static AndromoActivity.LazyFlag adsEnabled = new AndromoActivity.LazyFlag();

	/**
	 * Index of this class in the activity_000_classes array, found in onCreate; it stays -1 when
	 * no entry matches, and the share text falls back to the activity name looked up with it.
	 */
	int activityIndex = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position held while a
	 * permission dialog or the settings screen is open; -1 in either means nothing is pending, and
	 * every outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Playlist shown in the list; after binding it may be replaced by the service's own instance,
	 * so both sides then share one object and index changes made by either are seen by the other.
	 */
	private Playlist playlist;
	private PendingCacheLoad pendingLoad;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Both colours start at the same fixed value and are replaced by applyThemeColor in onCreate
	 * and whenever applyColors runs; active tints controls and text, inactive tints the shuffle
	 * and repeat icons in their off state.
	 */
	private int activeColor = -536870913; //active UI color
	private int inactiveColor = -536870913; //inactive UI color
	private int backgroundColor;
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested is set when bindService is
	 * called, so onStart does not bind a second time while a connection is still pending. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches checked both when the context menu is built and when an entry is chosen;
	 * the ringtone entry also needs hasPhone.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private LocalBroadcastManager localBroadcastManager;
	private int displayRotation = -1;
	private boolean retainingInstance;

	/**
	 * Connection to the playback service, bound in onStart and again from playTrack when no
	 * binding exists; on connect it decides which side's playlist both will use and runs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a LocalBinder carrying a reference to the service, so the activity
			// calls the service's methods directly in the same process.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			
			// A service already paused on this playlist gets the blinking elapsed time at once,
			// the same as a Paused broadcast would give.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
				startTitleBlink();
			}
			
			// Three cases: the service holds a non-empty matching playlist, which the activity
			// adopts; it holds none or an empty one, which is replaced by the activity's; or it
			// holds a different non-empty playlist, which is left playing untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					//The service already has this playlist. Take over its instance.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// The adapter is pointed at the adopted instance so row highlighting
						// follows the service's current index.
						TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The AutoPlayTrack extra from the launching intent is honoured once here and
				// reset to -1 so a later rebind does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					//Go to first item in playlist by default
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// The icons are refreshed here because the service may now answer for the modes.
			updateModeIcons();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;
	/**
	 * Connection to the cache service, bound in onStart; on connect it moves the service onto the
	 * shared cache file, merges the old per-activity file and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;
			
			//Switch the cache service to the shared cache file, saving the map it currently holds.
			// Moves the cache service onto the shared cache file. A map that belongs to another
			// named file is registered and saved under that name first, so its entries survive the
			// switch.
			if ("audio_cache.dat".length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
						// A current map with no file name cannot be saved under a name first, so
						// this is the only branch that passes true to switchToFile.
						if ((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() <= 0)) {
							audioCacheService.switchToFile("audio_cache.dat", true);
						}
						else {
							// Registering and saving under the old name before switching leaves
							// that map on disk under its own name.
							AudioCacheService.registerCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
							audioCacheService.save(audioCacheService.currentFilename);
							audioCacheService.switchToFile("audio_cache.dat", false);
						}
					}
				}
				else {
					// With no map loaded yet there is nothing to save, so the service just
					// switches to the shared file.
					audioCacheService.switchToFile("audio_cache.dat", false);
				}
			}
			
			//Merge in the old per-activity cache, if one exists
			// The older per-activity cache is merged and deleted only when it is not loaded yet
			// and is not the file in use. This keeps the merge from running against the file the
			// service is already reading.
			if ((CACHE_FILENAME.length() > 0) && !AudioCacheService.isCacheMapLoaded(audioCacheService, CACHE_FILENAME) && !CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
				// The merge runs in the AudioCacheLoader service, started from the cache service's
				// context with the old file name and the merge-and-delete flag.
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.music.sonukakkarsongs.extra.FILENAME", CACHE_FILENAME);
				intent.putExtra("com.music.sonukakkarsongs.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// This first sync may find no playlist or no loaded map; later runs come from the
			// LOADED broadcast and from the playlist broadcasts.
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoad = null;
		}
	};
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Receives playback broadcasts through LocalBroadcastManager, registered in onStart and
	 * unregistered in onStop; each broadcast is ignored unless the service is playing this
	 * activity's playlist, so another activity's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (!isPlayingCurrentPlaylist()) {
        		return;
        	}
        	if ("com.music.sonukakkarsongs.broadcast.STATE_CHANGED".equals(action)) {
        		String stateExtra = intent.getStringExtra("com.music.sonukakkarsongs.extra.STATE");
        		intent.getIntExtra("com.music.sonukakkarsongs.extra.PLAYER_TYPE", 0);
        		// valueOf throws for a missing or unknown state name, so the service must send the
        		// name of one of the State constants.
        		AudioService.State state = AudioService.State.valueOf(stateExtra);
        		switch (state) {
        		// Preparing shows the pause button, ends any blink and resets progress to 0:00
        		// before the new track's position arrives.
        		case Preparing:
    				if (audioService != null) {
    					setTrackTitleText(audioService.getNowPlayingText());
    				}
            		updatePlayPauseButtons(true);
            		stopTitleBlink();
            		if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
            		setCurrentTimeText("0:00");
        			break;
        		// On Stopped the title is blanked unless it already shows the no-track text, which
        		// is kept.
        		case Stopped:
        			resetProgress();
            		updatePlayPauseButtons(false);
            		stopTitleBlink();
            		if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            			setTrackTitleText("");
            		}
        			break;
        		// Playing re-reads duration, position and title from the service and restarts the
        		// progress updater.
        		case Playing:
            		refreshPlayerUi();
            		updatePlayPauseButtons(true);
            		stopTitleBlink();
        			break;
        		case Paused:
        			updatePlayPauseButtons(false);
        			startTitleBlink();
        			break;
        		default:
        			break;
        		}
				// The list is redrawn after every state change so the row indicators follow the
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
        	else if ("com.music.sonukakkarsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in the same units as the seek bar, which
                // refreshPlayerUi sizes from the service's duration; TimeFormat turns it into the
                // elapsed-time text.
                if (seekBar != null) {
                	int position = intent.getIntExtra("com.music.sonukakkarsongs.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(position);
                	setCurrentTimeText(TimeFormat.format(position));
                }
        	}
        	else if ("com.music.sonukakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String nowPlayingText = intent.getStringExtra("com.music.sonukakkarsongs.extra.NOW_PLAYING_TEXT");
            	// An empty or missing text becomes the no-track string; while stopped, any other
            	// text is blanked unless the title already shows no-track, the same rule as the
            	// Stopped state.
            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
            		nowPlayingText = getString(R.string.no_track);
            	}
            	else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
            			&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            		nowPlayingText = "";
            	}
            	setTrackTitleText(nowPlayingText);
        	}
        	else if (!"com.music.sonukakkarsongs.broadcast.TRACK_CHANGED".equals(action)
        			&& "com.music.sonukakkarsongs.broadcast.ERROR".equals(action)) {
            	// TRACK_CHANGED passes the filter but has no branch; only ERROR reaches here and
            	// puts its message in the title, where refreshPlayerUi will not overwrite it.
            	String errorMessage = intent.getStringExtra("com.music.sonukakkarsongs.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setTrackTitleText(errorMessage);
            	}
        	}
	    }
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.music.sonukakkarsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.music.sonukakkarsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist and push it to the service; NOT_LOADED falls back to expanding from resources;
	 * ERROR may stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceWasPlayingOldPlaylist is taken before the playlist field is replaced: true
			// when the service exists and has no playlist or is on the old one, and only then is
			// the service moved onto the new instance.
			if ("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//The playlist manager already set the current playlist. Retrieve it, set the shuffle/repeat modes, and update the UI.
				boolean serviceWasPlayingOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// The modes come from preferences and override whatever the loaded playlist held,
				// so the user's last choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist currentPlaylist = Audio480079_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service playlist is synced before the adapter sees the new playlist, so
					// the current index found there is what the list shows.
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					updateModeIcons();
					// Saving right after a load writes the modes just applied back to the playlist
					// file.
					savePlaylist();
					
					if (serviceWasPlayingOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
						startTitleBlink();
					}
					// The cache may have been loaded before this playlist came, so the sync runs again.
					startCacheSync();
				}
			}
			else if ("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist the list is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as LOADED, without saving, since the expand intent already asks
				// the manager to save, and without refreshing the player UI.
				boolean serviceWasPlayingOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist currentPlaylist = Audio480079_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					updateModeIcons();
					
					if (serviceWasPlayingOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The cache may have been loaded before this playlist came, so the sync runs again.
					startCacheSync();
				}
				// Stopped whether or not a playlist came, so the refresh animation does not stay
				// on.
				stopRefreshAnimation();
			}
			else if ("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusExtra = intent.getStringExtra("com.music.sonukakkarsongs.PlaylistManager.extra.STATUS");
            	if (statusExtra != null) {
            		// Loading and saving errors leave the screen as it is; only an expansion error
            		// ends the refresh animation. valueOf throws for an unknown status name.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
            		switch (status) {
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
	 * Registered in onStart only for the cache service's LOADED action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sync on bind may have run before the map was loaded, so it runs again on LOADED.
			if ("com.music.sonukakkarsongs.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}
		}
	}
	
    //activity state
	private boolean playlistExpandable;
	/**
	 * Set only when the refresh item is kept in onCreateOptionsMenu; while it is null,
	 * startRefreshAnimation records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean titleBlinkOn = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there;
	 * showTrackInfo and failed fetches post their dialog changes through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Each run flips the elapsed-time view between visible and invisible, so while paused the time
	 * appears to blink; startTitleBlink and stopTitleBlink schedule and cancel it.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((titleBlinkOn ? View.VISIBLE : View.INVISIBLE));
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Last text given to setTrackTitleText, kept even when the view is missing and saved in the
	 * bundle; comparing it with the no-track string decides whether service text may overwrite the
	 * title.
	 */
	private String statusText;
	private CacheSyncTask cacheSyncTask;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is played once
	 * a service and a playlist both exist.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Remembers a refresh-animation request made before the menu existed; onCreateOptionsMenu
	 * starts the animation and clears it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Reposts itself every PROGRESS_INTERVAL_MILLISECS only while the service reports playing, so
	 * updates stop on pause or stop and after onStop nulls the seek bar; refreshPlayerUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
					}
				}
			}
		}
	};

	//dialog state
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; saved in the bundle so onCreate
	 * knows a dialog is being restored.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info text, read from the live view in onSaveInstanceState and
	 * applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;

	//track info assets
	String trackInfoTitle;
	/**
	 * Values shown by dialog 2, written by populateTrackInfo; an empty value hides its section,
	 * except the title, which falls back to the no-title text.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched while progress dialog 3 shows; it is parcelled into the
	 * bundle, read back in onCreate, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch, cancelled by the progress dialog's cancel and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml returns false for this URL, so dialog 3 shows empty metadata for that stream
	 * instead of starting a StreamMetadataTask; it is kept across recreation in the bundle.
	 */
	volatile String lastBadHtml;

	/** Starts a new CacheSyncTask; the sync runs once the cache is bound, once its map is loaded and once a playlist comes. */
	private void startCacheSync() {
		// Each call builds a new task because an AsyncTask can be executed only once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Background pass that reconciles this playlist's cache entries with files on storage and with
	 * playback state, then returns whether anything changed so the main thread can redraw the
	 * list. It reads activity fields from a worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio480079 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean somethingChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts as readable, since the pass only checks that
				// files exist.
				boolean canReadExternalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean enableDownloads = FeatureFlags.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The current item is taken only from a service playing this playlist;
					// otherwise AudioItem.empty() is compared, so no row counts as current.
					boolean serviceMatchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (serviceMatchesPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String url = item.url;
							// URLs are compared after AudioItem.normalizeUrl on both sides and
							// ignoring case; a null URL on either side means not current.
							boolean isCurrentItem = (currentItem != null) && (item.url != null) && (currentItem.url != null) && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag without a readable file is cleared; a
								// DOWNLOADED state without the flag becomes downloaded when the
								// file is found, and otherwise falls back to READY.
								if (cacheItem.downloaded) {
									if (!(canReadExternalStorage && activity.fileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCached(url, false);
										somethingChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									//The cache may say that an item wasn't properly downloaded even if it was.
									if (canReadExternalStorage && activity.fileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
									}
									somethingChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are handed back to the downloader only when
								// auto-download is on and the item is downloadable and not a live
								// stream.
								if (enableDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueue(item.url);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!serviceMatchesPlaylist || !isCurrentItem)) {
									// A leftover PLAYING or STREAMING state on a row that is not
									// the service's current track is reset to STOPPED.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}
							
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other service state the
							// stored status is left as it is.
							if (serviceMatchesPlaylist && isCurrentItem) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused()) {
									playState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.audioCacheService.setStatus(url, playState);
								somethingChanged = true;
							}
						}
					}
				}
				else {
					// Without a service only file reconciliation runs; rows whose flag already
					// agrees with the file skip the change marker through continue.
					int trackCount = activity.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (canReadExternalStorage && activity.fileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canReadExternalStorage && activity.fileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
									}
								}
								somethingChanged = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(somethingChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Runs on the main thread; the list is redrawn only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean somethingChanged = (Boolean) o;
			if (!isCancelled() && somethingChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);

		getAnalyticsEventName();
		getString(R.string.Audio480079_activity_title);
	}

	/**
	 * A background of -1 leaves the control bar colour unchanged; the text colour is passed on,
	 * where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int newBackgroundColor, int newTextColor) {
		if (newBackgroundColor != -1) {
			backgroundColor = newBackgroundColor;
			LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(backgroundColor);
			}
		}
		
		applyThemeColor(newTextColor);
	}
	
	/**
	 * Menu entries carry the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the track position in the item id, which onContextItemSelected decodes; nothing
	 * is added for an invalid position.
	 */
	@Override
	public final void buildTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio480079_activity_title);
	}
	
	/**
	 * The result comes down to whether AdUtils finds an ad provider for this activity; it is
	 * worked out once per process and cached in the static flag.
	 */
	@Override
	protected final boolean shouldShowAds() {
		if (!adsEnabled.initialized) {
			adsEnabled.value = !"none".equals("none") || (AdUtils.findAdProvider(this) != null);
			adsEnabled.initialized = true;
		}
		return adsEnabled.value;
	}
	
	@Override
	protected final void setMainLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Returning from the system write-settings screen: with the permission granted the pending
	 * ringtone request moves on to the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
        	if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                	requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
        	}
        	else {
        		pendingPermissionType = -1;
        		pendingPermissionTrack = -1;
        	}
        }
        
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Control-bar buttons. Play hands this playlist to the service and starts it at the playlist's
	 * current index, 0 when there is no playlist; pause and stop go to the service whatever it is
	 * playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				// The intent carries the service's own play action and class, so it reaches the
				// running service through startService rather than through the binding.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.music.sonukakkarsongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.music.sonukakkarsongs.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getString(R.string.Audio480079_activity_title);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service only when it plays this playlist; otherwise
			// only the local selection moves and nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				//The service is not playing this playlist--move the selection locally
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				//The service is not playing this playlist--move the selection locally
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each change with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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
	
	/**
	 * The item id is the track position and the group id the action; NO_POSITION goes straight to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: the item is kept in pendingTrackInfoItem and progress dialog 3 is shown,
		// whose onPrepareDialog starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			// Groups 1 to 3 need write-settings first; when that is missing the settings flow runs
			// and resumes from onActivityResult, otherwise the storage permission step runs at
			// once.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						String text = formatTrackText(currentItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityIndex));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;
		case 11:
			//download the track, then play it when the download completes
			if (playlist != null) {
				// Download then play: a PendingIntent to AudioService carries the track, playlist
				// id and manager prefix plus a nested PendingIntent that reloads the playlist
				// file, so playback can start once the download completes.
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, so the
					// system does not treat the two as one pending intent.
					int requestCode = RequestCodes.next();
					String title = audioItem.title;
					Intent trackIntent = new Intent("com.music.sonukakkarsongs.audio.action.PLAY", null, this, AudioService.class);
					trackIntent.putExtra("com.music.sonukakkarsongs.extra.TRACK_INDEX", position);
					trackIntent.putExtra("com.music.sonukakkarsongs.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						trackIntent.putExtra("com.music.sonukakkarsongs.extra.PLAYLIST_ID", playlist.id);
					}
					trackIntent.putExtra("com.music.sonukakkarsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio480079_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						trackIntent.putExtra("com.music.sonukakkarsongs.extra.TITLE", title);
					}
					Intent loadIntent = Audio480079_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					trackIntent.putExtra("com.music.sonukakkarsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, trackIntent, 0);
					if (autoPlayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// The bound cache service is called directly; without the binding the same
					// request goes out as a DOWNLOAD intent with the autoplay extras.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
					}
					else {
						Intent intent = new Intent("com.music.sonukakkarsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.music.sonukakkarsongs.extra.AUTOPLAY", true);
						intent.putExtra("com.music.sonukakkarsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getAnalyticsEventName();
					getString(R.string.Audio480079_activity_title);
					return true;
				}
			}
			break;
		case 12:
			// Queues a download without autoplay, through the binding when present, else through a
			// DOWNLOAD intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueue(audioItem.url);
						return true;
					}
					Intent intent = new Intent("com.music.sonukakkarsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", audioItem.url);
					intent.putExtra("com.music.sonukakkarsongs.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;
		case 13:
			//cancel a queued or running download
			if ((playlist != null) && (audioCacheService != null)) {
				// Cancelling applies only to QUEUED or DOWNLOADING states; the cache file name
				// tells FileDownloader which cache map to update.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String url = audioItem.url;
					if ((audioCacheService.cacheMap != null) && (url != null) && (url.length() > 0)) {
						CacheItem.CacheState cacheState = audioCacheService.cacheMap.getState(url);
						if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
							Intent intent = new Intent("com.music.sonukakkarsongs.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
							intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", url);
							intent.putExtra("com.music.sonukakkarsongs.extra.TIMESTAMP", System.currentTimeMillis());
							intent.putExtra("com.music.sonukakkarsongs.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
							audioCacheService.startService(intent);
							return true;
						}
					}
				}
			}
			break;
		case 14:
		// Groups 14 and 15 both start the chosen track.
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getString(R.string.Audio480079_activity_title);
			return true;
		case 16:
			// Pause and stop act only when the row is the service's current track in this
			// playlist; otherwise the case breaks out.
			if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 18:
			//rewind the track to its start
			if ((audioService != null) && (playlist != null)) {
				// Rewind: the current track seeks to 0 and has its stored progress cleared; any
				// other track only has its stored progress reset to 0.
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUrl(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.delete(audioItem.url);
						return true;
					}
					Intent intent = new Intent("com.music.sonukakkarsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", audioItem.url);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases that break out still end here and return true, so the item is consumed; only
		// unknown groups reach the superclass.
		return true;
	}
	
	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state, then chooses the
	 * playlist source; work that needs the services waits for the bindings made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		actionBar.show();
    		actionBar.setTitle(R.string.Audio480079_activity_title);
    	}
    	ViewStub stub = findViewById(R.id.music_controls);
    	if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id that the inflated layout's root declares instead of
			// replacing it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
    	}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Matches this class's full name against the package name plus each array entry; an entry
		// "Audio480079" matches "com.music.sonukakkarsongs.Audio480079".
		if (activityIndex == -1) {
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String activityClass = this.getClass().getName();
			String expected = getPackageName() + ".";
			int foundIndex = -1;
			for (int index = 0, len = activityClasses.length; index < len; index++) {
				if (activityClass.equals(expected + activityClasses[index])) {
					foundIndex = index;
					break;
				}
			}
			activityIndex = foundIndex;
		}
		
		boolean restoringDialogs;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// A visible track-info dialog or a pending fetch both count as restoring dialogs,
			// which changes the max age passed to loadPlaylist.
			restoringDialogs = showingTrackInfo;
			
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				restoringDialogs = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			// The restored title text goes back into the view and into statusText before the
			// service is bound.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_AVAILABLE);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		else {
			restoringDialogs = false;
		}

		Intent autoPlayIntent = getIntent();
		if (autoPlayIntent != null) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
			autoPlayIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding no new request is started, since its
		// broadcast will come later; only the flags and the running animation are restored.
		if (!Audio480079_PlaylistManager.isLoadingOrExpanding(this)) {
			// True uses the playlist manager and its file with a refresh action; false builds the
			// playlist straight from the resource arrays. The flag is saved in the bundle and
			// checked again in onRestart and onStop.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist is taken when at most 24 hours old. When track info is being
				// restored, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !restoringDialogs) ? Audio480079_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L;
				loadPlaylist(maxAge);
			}
			else {
				//asset file only
				Playlist.Builder builder = new Playlist.Builder(this);
				// The resource-only playlist is built at once from the four parallel arrays and
				// shown without waiting for any broadcast.
				builder.id = PLAYLIST_ID;
				builder.location = Playlist.Builder.TrackLocation.RESOURCES;
				Resources res = getResources();
				builder.setTracks(res.getStringArray(R.array.Audio480079_track_files), res.getStringArray(R.array.Audio480079_track_titles), res.getStringArray(R.array.Audio480079_track_descriptions), res.getStringArray(R.array.Audio480079_track_types));
				builder.source = Playlist.Source.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// After recreation the flags restored from the bundle are kept; only a first start
			// computes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio480079_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// The hardware volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColor derive the colours from the toolbar theme.
		applyThemeColor(-1);
	}
	
	/**
	 * Second step of the ringtone flow, needing WRITE_EXTERNAL_STORAGE. Without it a rationale
	 * dialog is shown or the permission is asked at once, and the answer arrives in
	 * onRequestPermissionsResult; with it the sound is set now and the pending values are cleared.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
					        // pendingPermissionType is used as the request code so that cases 1 to
					        // 3 in onRequestPermissionsResult match.
					        ActivityCompat.requestPermissions(Audio480079.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						    break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(message, listener, onCancelListener);
				return;
			}
	        // The request code is the ringtone type, and onRequestPermissionsResult maps it back:
	        // 1→TYPE_RINGTONE, 2→TYPE_NOTIFICATION, 3→TYPE_ALARM.
	        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}

		switch (ringtoneType) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			// Alarm is menu type 3 but sound type TYPE_ALARM, which is the value getSoundTypeName
			// and SetRingtoneService receive.
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * First step of the ringtone flow: after the user confirms, opens the system write-settings
	 * screen for this package; the result comes back to onActivityResult under
	 * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.music.sonukakkarsongs"));
					startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				    break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(message, listener, onCancelListener);
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Dialog 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
	 * onPrepareDialog; dialog 3 is the progress dialog shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
			return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
	        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
	        }).create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// creates it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is shown as a toolbar action with its icon when enabled, else removed; the
	 * refresh item stays only when needRefreshAction, and an animation requested earlier starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareMenuEnabled) {
		    MenuItem share = menu.findItem(R.id.share);
		    if (share != null) {
		    	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if (share != null) {
		    		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		share.setIcon(R.drawable.ic_share_black_24dp);
		    	}
		    }
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }

	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
	    }
		else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

		return super.createOptionsMenu(menuInflater, menu);
	}
	
	/**
	 * Unbinding and receivers are handled in onStop; here only the fetch is cancelled and
	 * references dropped.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Items that leave handled false go on to the superclass, whose answer becomes the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        		layoutManager.scrollToPosition(playlist.getCurrentIndex());
        	}
        	else {
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	}
        	handled = true;
        	break;
        // The scroll position is saved before expansion so refreshPlaylistAdapter can restore it
        // when the rebuilt playlist arrives.
        case R.id.refresh:
        	savePlaybackState();
        	expandPlaylist();
        	getAnalyticsEventName();
        	getString(R.string.Audio480079_activity_title);
        	handled = true;
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
        	else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	else {
        		handled = false;
        	}
        	break;
        case R.id.share: {
    		// Share text prefers the service's now-playing title and shareable URL whenever the
    		// service is active, then the playlist's current item, then the activity name; for a
    		// title and a URL it is the listening_to string for the title, a space, and the URL.
    		String text = "";
    		if ((audioService != null) && audioService.isActive()) {
    			String title = audioService.getNowPlayingText();
    			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
    				text = getString(R.string.listening_to, title);
    			}
    			AudioItem currentItem = audioService.getCurrentItem();
    			if ((currentItem != null) && currentItem.hasShareableUrl()) {
    				if (text.length() > 0) {
    					text += " ";
    				}
    				text += currentItem.url;
    			}
    		}
    		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
    			text = formatTrackText(playlist.getCurrentItem());
    		}
    		if (text.length() == 0) {
    			text = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityIndex));
    		}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
    		break;
        }
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
        	break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
        	break;
        case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
        	break;
	    default:
	    	handled = false;
	    	break;
        }
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		
		return true;
    }

	/**
	 * Saves the scroll position and playlist state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 each section's heading, rule line and text are shown
	 * or hidden together by whether its value is empty; for dialog 3 the fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text has been laid
							// out, because ScrollView limits scrolling to the size of its content.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Chooses the fetch by kind: a live stream uses StreamMetadataTask unless its URL is
			// lastBadHtml, an asset uses AssetTrackInfoTask on an opened file descriptor, and
			// anything else UrlTrackInfoTask; each reports through showTrackInfo.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					//Skip streams whose metadata page already failed to parse
					if (isNewHtml(item.url)) {
						pendingTrackInfoItem = item;
						StreamMetadataTask metadataTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {item.url});
						return;
					}
					// A stream whose page is skipped shows the dialog with empty metadata.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingTrackInfoItem = item;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(StreamMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
					trackInfoTask = assetTask;
					try {
						String trackAsset = item.url;
						String folder = (playlist != null) ? playlist.folder : null;
						// Asset tracks are looked up under the playlist folder when one is set, and
						// at the root of assets/ while the playlist is still loading.
						// Example: folder "songs" and url "a.mp3" give "songs/a.mp3".
						String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + trackAsset : trackAsset;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					}
					catch (IOException e) {
						// When the asset cannot be opened the fetch is abandoned and the progress
						// dialog removed.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// Removal is posted so it runs after the current showDialog call has
						// returned.
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
					return;
				}
				UrlTrackInfoTask urlTask = new UrlTrackInfoTask(infoListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] {item.url});
				return;
			}
			// With no pending item the progress dialog is closed the same way.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the radio item in the shuffle and repeat submenus from the stored modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		//Shuffle: Off/On
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem checkedItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		//Repeat: Off/Single/All
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = submenu.findItem(resId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are ringtone types from requestRingtonePermission; a denied or empty
	 * result sets nothing. The pending values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * An expandable playlist is re-read on return: EXPANDED status runs the expansion again and
	 * SAVED reloads the file with the default max age; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio480079_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio480079_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The dialog scroll is read from the live view only while the dialog shows; otherwise the
	 * scroll key is not written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(REFRESH_ACTION_AVAILABLE, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds both services and registers the four local receivers, each only when not already
	 * registered, then refreshes the controls from any service already bound; onStop undoes all of
	 * it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.music.sonukakkarsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.music.sonukakkarsongs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.music.sonukakkarsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.music.sonukakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.music.sonukakkarsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.music.sonukakkarsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.music.sonukakkarsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.music.sonukakkarsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.music.sonukakkarsongs.Audio480079.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		refreshPlayerUi();
	}
	
	/**
	 * Saves the playlist unless the manager is busy saving or expanding, cancels the sync task,
	 * unbinds both services and unregisters every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio480079_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		//The services play on independently. Clean up local structures here.
		trackTitleView = null;
		// Dropping the cached views makes the next refreshPlayerUi and setTrackTitleText look them
		// up again.
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the share text: the title followed by artist, album and year in brackets joined by ",
	 * ", then a space and the URL when it is shareable; with no title the URL alone; the result is
	 * always wrapped by listening_to. Example: title "Song", artist "A", album "B" and no year
	 * give "Song (A, B)".
	 */
	private String formatTrackText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0)), hasAlbum = ((album != null) && (album.length() > 0)), hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUrl()) {
					trackTitle = ((title.length() > 0) ? title + " " : title) + item.url;
				}
				else {
					trackTitle = title;
				}
			}
			else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					trackTitle = item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when both exist and the service's playlist matches this one; the receivers and
	 * controls use it to ignore another activity's playback.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again on each call. When the service plays this playlist the bar gets
	 * the track's duration, position, title and a change listener, and the updater starts if
	 * playing; otherwise the controls show no track and are disabled.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					//Keeps track info from overwriting error messages.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is set anew on each call and seeks the service only for user drags
				// on this playlist; programmatic setProgress calls arrive with fromUser false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	                	if (fromUser && (audioService != null)) {
	                		if (isPlayingCurrentPlaylist()) {
		                		audioService.seekTo(progress);
	                		}
	                		setCurrentTimeText(TimeFormat.format(progress));
	                	}
	                }

	                @Override
	                public void onStartTrackingTouch(SeekBar bar) {
	                }
	     
	                @Override
	                public void onStopTrackingTouch(SeekBar bar) { 
	                }
	            });
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));

			stopTitleBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * When both buttons are found exactly one is visible; pause shows only when playing and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The running flag keeps repeated calls from scheduling the blinker more than once.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			if (!titleBlinker.running) {
				titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.interval);
				titleBlinker.running = true;
			}
		}
	}

	/**
	 * Nothing happens when the time view was never found; otherwise the blinker stops and the time
	 * is left visible.
	 */
	private void stopTitleBlink() {
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.handler.removeCallbacks(titleBlinker.task);
			titleBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The playlist manager saves the playlist it holds as current, so it is set just before the
	 * service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.music.sonukakkarsongs.Audio480079.PlaylistManager.action.SAVE", null, this, Audio480079_PlaylistManager.class);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		//The playlist manager saves the playlist it holds as current.
		Audio480079_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.music.sonukakkarsongs.Audio480079.PlaylistManager.action.LOAD", null, this, Audio480079_PlaylistManager.class);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text can be saved and shown
	 * later.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * An empty playlist with this id and the current modes becomes the manager's current playlist,
	 * which the manager fills from the four resource arrays, is asked to save, and announces with
	 * PLAYLIST_EXPANDED or ERROR; the animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.music.sonukakkarsongs.Audio480079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480079_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio480079_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480079_track_files);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480079_track_titles);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480079_track_descriptions);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480079_track_types);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.music.sonukakkarsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll index. A pending auto-play starts only when the service is stopped, or paused on
	 * another playlist, so current playback is not interrupted.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
		}
		else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(SAVED_LIST_INDEX, 0);
		    if (layoutManager != null) {
		    	layoutManager.scrollToPosition(index);
		    }
		}
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean serviceWasPlayingOldPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceWasPlayingOldPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is cleared even when playback was not started, so it is tried only
				// once.
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean serviceWasPlayingOldPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceWasPlayingOldPlaylist)) {
					playTrack(0); //Go to first item in playlist by default
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * The refresh progress shows as the expanded action view of the refresh item.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the playlist and the icon, stores it with commit, and shows
	 * the toast only when text is given; the options-menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SAVED_REPEAT, mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Preferences decide, with OFF when nothing is stored; valueOf throws if the stored name is
	 * not a RepeatMode. Only without a preferences object do the playlist, then the service, then
	 * OFF answer.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(SAVED_REPEAT, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Turning shuffle on reshuffles the activity's playlist and copies its order into the
	 * service's playlist when the service list is empty or has as many items as the order;
	 * otherwise the service shuffles on its own. Example: an order of 10 is copied to a service
	 * list of 10, while a service list of 12 is shuffled separately.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				//Give the service the same shuffled order as the activity, when the track counts agree.
				boolean gotShuffledTracks = false;
				if (playlist != null) {
					if ((playlist.shuffleOrder != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						gotShuffledTracks = true;
					}
				}
				
				if (!gotShuffledTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SAVED_SHUFFLE, mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(SAVED_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * One Toast is reused so rapid mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, 0 when none is, plus the playlist's state name and
	 * current index, in the activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int indexBeingSaved = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (indexBeingSaved == RecyclerView.NO_POSITION) {
				indexBeingSaved = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX, indexBeingSaved);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE, playlist.state.name());
						editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
	 * tints it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
	    	case SHUFFLE:
	    		color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
	    	}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS first sets a primary-colour filter, which
	 * the final setColorFilter call replaces with the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Marks the position as current, then plays only if the adapter's playlist has an item there
	 * and a service reference exists. If no binding is live, the play intent also binds and the UI
	 * refresh waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(position) : null) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.music.sonukakkarsongs.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Dropped so the next title update looks the view up again.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Needs mounted external storage; live streams are refused for every type, and ringtones on a
	 * device without a phone. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem currentItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (currentItem != null) {
					if (currentItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
		    		Intent intent = new Intent(this, SetRingtoneService.class);
		    		intent.putExtra("com.music.sonukakkarsongs.SetRingtoneService.AUDIO_ITEM", currentItem);
		    		intent.putExtra("com.music.sonukakkarsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    		intent.putExtra("com.music.sonukakkarsongs.SetRingtoneService.RINGTONE_TYPE", type);
		    		startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only the RingtoneManager types ringtone, notification and alarm are valid. Any other value
	 * throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer systems are
	 * asked through Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as having a phone, so the ringtone entry is still
	 * offered.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The stored name is resolved to a path by the cache service; no service, or a null or empty
	 * name, counts as missing.
	 */
	private boolean fileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFullPath(fileName)).exists();
	}

	/**
	 * False for a null URL and for the URL stored in lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}
	
	/**
	 * May be called from a fetch callback, so the dialog work is posted to the main handler: the
	 * progress dialog is removed, the fields filled, the scroll reset and dialog 2 shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					populateTrackInfo(Audio480079.this, item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Static and writes through the activity parameter. StreamMetadata.empty() is recognised by
	 * reference. A non-empty song title is added after two line separators, so title "Song" and
	 * song title "Live" give "Song", a blank line, "Live". Artist, album and year are always set
	 * empty, so those sections stay hidden.
	 */
	private static void populateTrackInfo(Audio480079 activity, AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String nl = System.getProperty("line.separator");
        	if (metadata.getSongTitle().length() > 0) {
        		activity.trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
        	}
        	else {
            	activity.trackInfoTitle = item.title;
        	}
        	
        	// A status of 0 is shown as offline. Any other value is shown as online. Only a live
        	// stream has a status page, so any other track shows no stream status.
        	int statusTextId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
        	// The stream block lists status, current and unique listeners, peak, maximum and
        	// bitrate, one per line.
        	shoutcastText = !item.type.isLiveStream() ? "" : activity.getString(statusTextId) + nl
        			+ activity.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl
        			+ activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl
        			+ activity.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl
        			+ activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
        	activity.trackInfoTitle = item.title;
        	shoutcastText = "";
        }
        activity.trackInfoShoutcast = shoutcastText;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
	}

	/**
	 * With -1 the active colour becomes the contrast to the toolbar theme's primary colour when
	 * that theme resolves, else it keeps its previous value. The inactive colour is derived from
	 * the primary and active colours, or equals the active one when no theme resolves.
	 */
	private void applyThemeColor(int textColor) {
    	if (textColor == -1) {
    		int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
    		if (theme != 0) {
    			activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, theme));
    		}
    	}
    	else {
    		activeColor = textColor;
    	}
		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemePrimaryColor(this, theme), activeColor);
		}
		
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Before handing a new playlist to the service, carries over the service's current track and
	 * state. A different instance is compared field by field; if it differs and the service's
	 * playlist does not match the new one, the service is left alone.
	 */
	private void syncServicePlaylist(Playlist currentPlaylist) {
		if ((audioService != null) && (currentPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				boolean samePlaylist = true;
				if (playlist != servicePlaylist) {
					if (playlist != null) {
						if (!ObjectUtils.equal(servicePlaylist.source, playlist.source) || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
								|| !ObjectUtils.equal(servicePlaylist.activityClassName, playlist.activityClassName) || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) || !ObjectUtils.equal(servicePlaylist.name, playlist.name)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) || !ObjectUtils.equal(servicePlaylist.modified, playlist.modified)
								|| !ObjectUtils.equal(servicePlaylist.items, playlist.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
							samePlaylist = false;
						}
					}
					else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					if (!servicePlaylist.matches(currentPlaylist)) {
						return;
					}

					//Find the service's current track in the new playlist, by item first and then by URL.
					int trackPosition = servicePlaylist.getCurrentIndex();
					// The service index is kept when the item there is the same track as the
					// service's current item; otherwise the new list is searched by equals and
					// then by URL ignoring case, and a result that is not a valid index leaves the
					// current index unchanged.
					if ((trackPosition == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						trackPosition = -1;
						if (serviceItem != null) {
							if (currentPlaylist.items != null) {
								for (int index = 0, size = currentPlaylist.items.size(); index < size; index++) {
									if (serviceItem.equals(currentPlaylist.items.get(index))) {
										trackPosition = index;
										break;
									}
								}
							}
							if (trackPosition == -1) {
								String url = serviceItem.url;
								if ((currentPlaylist.items != null) && (url != null)) {
									for (int index = 0, size = currentPlaylist.items.size(); index < size; index++) {
										if (url.equalsIgnoreCase(currentPlaylist.items.get(index).url)) {
											trackPosition = index;
											break;
										}
									}
								}
							}
						}
					}
					if (currentPlaylist.isValidIndex(trackPosition)) {
						currentPlaylist.setCurrentIndex(trackPosition);
					}
				}
				// The playback state is copied so the adapter shows the right indicator.
				currentPlaylist.state = audioService.getState();
			}
			
			// Also reached when the service has no playlist at all, which then simply receives
			// this one.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * These static helpers take the activity as a parameter so other classes in the package can
	 * reach its private members; this one shows the track-info dialog with empty metadata.
	 */
	static void showPlaylistTrackInfo(Audio480079 audio, AudioItem item, PlaylistResult result) {
		audio.showTrackInfo(item, StreamMetadata.empty());
	}

	static void resetTrackInfoScroll(Audio480079 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio480079 audio) {
		audio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Audio480079 audio) {
		audio.pendingTrackInfoItem = null;
	}
}
