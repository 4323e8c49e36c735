/*
 * Runnable that removes dialog 3 and opens dialog 2, filled from the item alone. First it clears
 * the outer activity's lookup task and pending item. Then it sets artist, album, year and
 * shoutcast to "" and resets the scroll position.
 */
package com.music.sonukakkarsongs;

/**
 * Opens the track info dialog for one item using only its title and description. Every other field
 * is cleared.
 */
final class Audio480079_ShowBasicTrackInfo implements Runnable
{
	final Audio480079 audio;
	final AudioItem item;
	
	//------------------------------------------------------------------------
	
	Audio480079_ShowBasicTrackInfo(final Audio480079 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	//------------------------------------------------------------------------
	// Implementation of Runnable.
	//------------------------------------------------------------------------
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio480079.clearTrackInfoTask(audio);
		Audio480079.clearPendingTrackInfoItem(audio);
		// Every track info field is assigned, even the empty ones, so nothing from a previously
		// shown item remains.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio480079.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
