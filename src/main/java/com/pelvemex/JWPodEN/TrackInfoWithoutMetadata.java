/*
 * Shows track info for an item without metadata: it removes dialog 3, ends the pending request,
 * fills title and description from the item, blanks the other fields, refreshes the view and shows
 * dialog 2.
 */
package com.pelvemex.JWPodEN;

final class TrackInfoWithoutMetadata implements Runnable
{
    final Podcast33147 screen;
    final AudioItem audioItem;
    
    TrackInfoWithoutMetadata(Podcast33147 podcast, AudioItem audioItem) {
        screen    = podcast;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        screen.removeDialog(3);
        screen.onTrackInfoRequestDone();
        screen.prepareTrackInfoDialog();
        screen.trackInfoTitle = audioItem.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = audioItem.description;
        screen.refreshTrackInfoView();
        screen.showingTrackInfo = true;     
        screen.showDialog(2);
    }

}
