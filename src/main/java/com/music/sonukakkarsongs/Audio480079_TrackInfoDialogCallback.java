/*
 * Receives a track info lookup result for one item and opens dialog 2 with it, after removing
 * dialog 3. Title and description always come from the item. Artist, album and year come from the
 * result when it is non-null.
 */
package com.music.sonukakkarsongs;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio480079_TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio480079 audio;
	final AudioItem item;
	
	//------------------------------------------------------------------------
	
	Audio480079_TrackInfoDialogCallback(final Audio480079 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	//------------------------------------------------------------------------
	// Implementation of TrackInfoCallback.
	//------------------------------------------------------------------------
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio480079.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog. Artist, album and year are cleared so values from
		// an earlier item do not show.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio480079.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		// Here the pending item is cleared after every field is set, just before the dialog opens;
		// Audio480079_ShowBasicTrackInfo clears it before setting the fields.
		Audio480079.clearPendingTrackInfoItem(audio);
		audio.showDialog(2);
	}
}
