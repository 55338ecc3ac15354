/*
 * Handles the metadata result for one audio item. It copies the item's title and description and
 * the loaded artist, album and year into the podcast screen's track-info fields, then opens dialog
 * 2. Dialog 3 is removed and the request is ended before any field is written.
 */
package com.pelvemex.JWPodEN;

final class Podcast33148_MetadataTrackInfoCallback implements MetadataCallback {
	final Podcast33148 podcast;
	final AudioItem item;
	
	Podcast33148_MetadataTrackInfoCallback(Podcast33148 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first. Dialog 2 is shown last, after every field has been filled in.
		podcast.removeDialog(3);
		
		podcast.onTrackInfoRequestDone();
		
		podcast.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Metadata results never fill the status section, so it is always blank on this path.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		
		podcast.showDialog(2);
	}
}
