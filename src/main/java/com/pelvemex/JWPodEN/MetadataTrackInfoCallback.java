/*
 * Fills the screen's track-info fields for one audio item from a metadata lookup result, using
 * empty artist, album and year when the result is null, then refreshes the view and shows dialog
 * 2.
 */
package com.pelvemex.JWPodEN;

final class MetadataTrackInfoCallback implements MetadataCallback
{
	final Podcast33147 screen;
	final AudioItem audioItem;
	
	MetadataTrackInfoCallback(Podcast33147 screen, AudioItem audioItem) {
		this.screen = screen;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		screen.removeDialog(3);
		screen.onTrackInfoRequestDone();
		screen.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			screen.trackInfoArtist = trackInfo.artist;
			screen.trackInfoAlbum = trackInfo.album;
			screen.trackInfoYear = trackInfo.year;
		} else {
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		// Cleared whatever the lookup returned; the description always comes from the audio item,
		// not from the metadata.
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = audioItem.description;
		screen.refreshTrackInfoView();
		// The flag is set before prepareTrackInfoDialog runs. TrackInfoWithoutMetadata calls it
		// before setting the flag.
		screen.showingTrackInfo = true;
		screen.prepareTrackInfoDialog();
		screen.showDialog(2);
	}
}
