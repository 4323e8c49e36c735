/*
 * Connects a playlist request for one item to the outer activity. A result goes with the item to
 * showPlaylistTrackInfo, and an error page is stored in lastBadHtml only for codes -1 and -3.
 */
package com.music.sonukakkarsongs;

/**
 * Handles the result of a playlist request for one item. Results go to the outer activity, and
 * only some error pages are kept.
 */
final class Audio480079_TrackInfoPlaylistCallback implements PlaylistRequest.PlaylistCallback
{
	final Audio480079 audio;
	final AudioItem item;
	
	//------------------------------------------------------------------------
	
	Audio480079_TrackInfoPlaylistCallback(final Audio480079 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	//------------------------------------------------------------------------
	// Implementation of PlaylistCallback.
	//------------------------------------------------------------------------
	
	@Override
	public final void onResult(final PlaylistResult result)
	{
		Audio480079.showPlaylistTrackInfo(audio, item, result);
	}

	//------------------------------------------------------------------------
	
	@Override
	public final void onError(final String html, final int responseCode)
	{
		// Only these two codes keep the returned page.
		if(responseCode != -3 && responseCode != -1)
		{
			return;
		}
		// The newest kept page overwrites any earlier one. Other codes leave the stored page
		// unchanged.
		audio.lastBadHtml = html;
	}
}
