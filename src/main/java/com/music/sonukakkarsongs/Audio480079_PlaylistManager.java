/*
 * Runs playlist work on a background worker: it loads a stored playlist, expands the current
 * playlist with tracks taken from resource string arrays, and saves a playlist to app-private
 * storage, handling one request at a time. Each step records a status both in a field and in
 * private shared preferences, so other components can query it through the static helpers.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The loaded or expanded playlist is kept in a static field shared by all service instances.
 * Cancel requests are handled as they arrive, by setting a flag and marking the active loader or
 * expander cancelled so the worker sees it when that step returns.
 */
package com.music.sonukakkarsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are queued by IntentService and handled one after another on its worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio480079_PlaylistManager extends IntentService
{
	/**
	 * Receivers build broadcast action names from this prefix, which getActionPrefix exposes. With
	 * its trailing dot removed, it is also the name of the shared preferences file that holds the
	 * status.
	 */
	private static final String ACTION_PREFIX = "com.music.sonukakkarsongs.Audio480079.PlaylistManager.";
	
	/**
	 * Intent extra keys are namespaced by this prefix, which differs from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.music.sonukakkarsongs.PlaylistManager.extra.";
	
	// Preference key holding the last status.
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent has no MAX_AGE_MILLISECS extra;
	 * createLoadIntent puts 0, which turns the age check off.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty;
	 * callers reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	
	/**
	 * Set only by a cancel request and never cleared, so it affects every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio480079_PlaylistManager()
	{
		super(Audio480079_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		/*
		 * Local broadcasts report the results to the rest of the app.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader in SAVING state is left alone while the status is SAVING, so a write that is under
	 * way is not marked cancelled.
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * Cancel an unfinished load unless a save is in progress,
		 * and cancel an unfinished expansion.
		 */
		if(status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.state == Playlist.PlaylistLoader.State.LOADING
				|| playlistLoader.state == Playlist.PlaylistLoader.State.SAVING))
		{
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistBuilder.State.PENDING
				|| playlistExpander.state == Playlist.PlaylistBuilder.State.RUNNING))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, and any of the
					// three signals counts.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// On null, the broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed or
						// was cancelled without a status change.
						if(playlist != null)
						{
							if(playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								
								// currentPlaylist is replaced before the broadcast is sent, so a
								// receiver that calls getCurrentPlaylist sees the new playlist.
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								/*
								 * Set the original filename of the playlist.
								 */
								currentPlaylist = playlist;
								broadcastIntent.putExtra(FILENAME, filename);
								
								/*
								 * Set the id of the Playlist
								 */
								broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
								
								/*
								 * Broadcast the result locally.
								 */
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							/*
							 * The status tells why the playlist was not loaded.
							 */
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							
							/*
							 * Set the original file name of the playlist.
							 */
							broadcastIntent.putExtra(FILENAME, filename);
							
							/*
							 * Broadcast the result locally.
							 */
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				if(ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					// Expansion always builds on whatever playlist is current; without one it
					// reports ERROR_EXPANDING with no id.
					final Playlist basePlaylist = currentPlaylist;
					String playlistId = "";
					if(basePlaylist != null)
					{
						playlistId = basePlaylist.id;
						// Callers must supply all four ids; a missing extra reads as 0, which is
						// not a valid resource id.
						final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(FILENAME);
						boolean saveAfterExpanding = false;
						// An empty filename never saves. A null filename passes this test, so if
						// the flag is set, savePlaylist rejects it with ERROR_SAVING.
						if(!"".equals(filename))
						{
							saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
						}
						
						Playlist newPlaylist = null;
						// A cancel that arrived before this point skips expansion, so newPlaylist
						// stays null. The !cancelled test below then keeps a second error from
						// being sent.
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylist.id);
						}
						else
						{
							newPlaylist = expandPlaylist(basePlaylist, filesResId, titlesResId,
									descriptionsResId, trackTypesResId);
						}
						
						// Here the builder was cancelled while build was running.
						if(playlistExpander != null && playlistExpander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							if(newPlaylist != null)
							{
								// AudioService is given the base playlist, before the expanded one
								// replaces it as current.
								setStatus(PlaylistStatus.EXPANDED);
								
								AudioService.onPlaylistExpanded(basePlaylist);
								
								if(newPlaylist != null)
								{
									final Intent broadcastIntent = new Intent();
									
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
									/*
									 * Set the id of the Playlist
									 */
									currentPlaylist = newPlaylist;
									broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
									
									/*
									 * Broadcast the result locally.
									 */
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								// The save happens after the expanded broadcast, moving the status
								// on to SAVING and then to SAVED or ERROR_SAVING.
								if(saveAfterExpanding)
								{
									savePlaylist(newPlaylist, filename);
								}
							}
							else if(!cancelled)
							{
								// A cancel before any expander existed is already reported above.
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					
				}
				else
				{
					if(ACTION_SAVE.equals(action))
					{
						// This saves the static current playlist; a null playlist or a missing
						// filename gives ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
					}
					else
					{
						// Cancel intents reach this point because onStartCommand still queues
						// them, and nothing is left to do.
						if(ACTION_CANCEL.equals(action))
						{
							// Cancelling is handled in onStartCommand().
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
		// request being handled.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super, which queues it like any other.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 means a loaded playlist is never judged STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio480079_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the same preferences file that setStatus writes, so it works from any component
	 * without a service instance; with no stored value it returns UNKNOWN.
	 */
	final static PlaylistStatus getStatus(final ContextWrapper context)
	{	
        final SharedPreferences sharedPref = context.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),Context.MODE_PRIVATE);
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        if(sharedPref != null)
        {
        	if(sharedPref.contains(STATUS))
        	{
        		status = PlaylistStatus.valueOf(sharedPref.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
		return status;
	}
	
	/**
	 * The field is updated for broadcasts, and commit writes synchronously, so static queries see
	 * the new status as soon as this returns.
	 */
	final private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
        final SharedPreferences sharedPref = getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),Context.MODE_PRIVATE);
        
        if(sharedPref != null)
        {
        	final SharedPreferences.Editor editor = sharedPref.edit();
        	
        	if(editor != null)
        	{
	        	editor.putString(STATUS, newStatus.name());
	        	editor.commit();
        	}
        }
	}

	/**
	 * The loader is stored in the field so that a cancel request or onDestroy can mark it. On
	 * cancel or failure this returns null without changing the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the age does not include load time.
				final long now = System.currentTimeMillis();
				playlistLoader.load(Audio480079_PlaylistManager.this, filename);
				if(!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.State.FAILED)
				{
					// Example: with a max age of 86400000 and a timestamp 25 hours old,
					// positiveAge is 90000000, so the result is STALE. A timestamp in the future
					// gives a negative age, which is also STALE.
					final long positiveAge = now - playlistLoader.timestamp;
					
					/*
					 * With a positive maximum age, a saved playlist that is older
					 * or dated in the future counts as stale.
					 */
					if(maxAgeMillis > 0L && (positiveAge < 0L || positiveAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				else
				{
					return null;
				}
				// FRESH is set and AudioService notified before the caller broadcasts the load.
				final Playlist newPlaylist = new Playlist(playlistLoader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			}
			catch(final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch(final IOException e)
			{
				// Any other I/O error gives ERROR_LOADING and falls through to return null.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Returns null when there are no resources or no base playlist. The builder is kept in the
	 * field so cancel and onDestroy can stop it, and the base id, title and metadata carry over to
	 * the new playlist.
	 */
	private Playlist expandPlaylist(final Playlist basePlaylist, final int filesResId,
			final int titlesResId, final int descriptionsResId, final int typesResId)
	{
		final Resources resources = getResources();
		Playlist returnValue = null;
		if(resources != null && basePlaylist != null)
		{
			playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
			if(playlistExpander != null)
			{
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(typesResId);
				playlistExpander.description = basePlaylist.description;
				playlistExpander.author = basePlaylist.author;
				playlistExpander.category = basePlaylist.category;
				playlistExpander.language = basePlaylist.language;
				returnValue = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return returnValue;
	}
	
	/**
	 * A new loader wrapping the playlist replaces the playlistLoader field; its state moves from
	 * SAVING to DONE, or to FAILED on an I/O error.
	 */
	private void savePlaylist(Playlist playlistToSave, final String filename)
	{
		boolean success = false;
		if(playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.state = Playlist.PlaylistLoader.State.SAVING;
					DataOutputStream outputStream = null;
					try
					{
						// MODE_PRIVATE replaces any existing file of that name.
						outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistLoader.write(outputStream);
						playlistLoader.state = Playlist.PlaylistLoader.State.DONE;
					}
					catch(final IOException e)
					{
						playlistLoader.state = Playlist.PlaylistLoader.State.FAILED;
						throw e;
					}
					finally
					{
						// The stream is flushed and then closed, and the close still runs if the
						// flush throws.
						if(outputStream != null)
						{
							try
							{
								outputStream.flush();
							}
							finally
							{
								outputStream.close();
							}
						}
					}
					// Success is set only after the write, flush and close all finish without an
					// exception.
					success = true;
				}
				catch(final IOException e)
				{
					e.printStackTrace();
				}
			}
			if(success)
			{
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				/*
				 * Set the original filename of the playlist
				 */
				intent.putExtra(FILENAME, filename);
				
				/*
				 * Broadcast the result locally.
				 */
				broadcastManager.sendBroadcast(intent);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}	
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These read the stored status rather than the field, so they answer from any component.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the status first; each call
	 * site does.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		/*
		 * The status tells what failed; add the filename if known.
		 */
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		
		/*
		 * Set the id of the Playlist
		 */
		if(playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		
		/*
		 * Broadcast the result locally.
		 */
		broadcastManager.sendBroadcast(intent);
	}
}
