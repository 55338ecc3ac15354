/*
 * Runnable that shows the track info dialog for an item using only its title and description,
 * blanking the artist, album, year and shoutcast fields before the view is refreshed and dialog 2
 * shown.
 */
package com.pelvemex.JWPodEN;

final class ShowTrackInfoTask implements Runnable
{
	final Podcast33149 podcast;
	final AudioItem item;
	ShowTrackInfoTask(Podcast33149 podcast,
		AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override public final void run()
	{
		podcast.removeDialog(3);
		podcast.onTrackInfoRequestDone();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
