/*
 * Opens the track-info dialog for an item when no metadata is available. It closes dialog 3, ends
 * the request and resets the dialog. It then fills the title and description from the item, blanks
 * every other field and shows dialog 2.
 */
package com.pelvemex.JWPodEN;

final class Podcast33148_TrackInfoWithoutMetadata implements Runnable {
	final Podcast33148 podcast;
	final AudioItem item;
	
	Podcast33148_TrackInfoWithoutMetadata(Podcast33148 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Used when no metadata is available. Dialog 2 shows only the item's title and
		// description.
		podcast.removeDialog(3);
		
		podcast.onTrackInfoRequestDone();
		podcast.prepareTrackInfoDialog();
		
		podcast.trackInfoTitle = item.title;
		// Blanked so values from an earlier track are not shown.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		// The status section is blanked as well, so only title and description can show.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		
		podcast.showDialog(2);
	}
}
