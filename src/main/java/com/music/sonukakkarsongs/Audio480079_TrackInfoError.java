/*
 * Ends a failed track info lookup. Unlike the success paths, it leaves the track info fields and
 * showingTrackInfo untouched and opens no dialog.
 */
package com.music.sonukakkarsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio480079_TrackInfoError implements Runnable
{
	final Audio480079 audio;
	
	//------------------------------------------------------------------------
	
	Audio480079_TrackInfoError(final Audio480079 audio)
	{
		super();
		this.audio = audio;
	}

	//------------------------------------------------------------------------
	// Implementation of Runnable.
	//------------------------------------------------------------------------
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
