/*
 * Metadata callback that fills the track info fields from the loaded TrackInfo and shows dialog 2,
 * after removing dialog 3 and ending the pending request.
 */
package com.pelvemex.JWPodEN;

final class TrackInfoCallback implements MetadataCallback
{
	final Podcast33149 podcast;
	final AudioItem item;
	TrackInfoCallback(Podcast33149 podcast,
		AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override public final void onMetadataLoaded(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.onTrackInfoRequestDone();
		podcast.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty, so the dialog still opens with the
		// title and description.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
