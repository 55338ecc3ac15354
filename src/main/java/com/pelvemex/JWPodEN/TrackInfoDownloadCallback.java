/*
 * Passes a finished download for one audio item to the screen's showTrackInfo; on error codes -3
 * or -1 it stores the URL in lastBadHtml, ignoring other codes.
 */
package com.pelvemex.JWPodEN;

final class TrackInfoDownloadCallback implements RemoteInfoLoader.DownloadCallback
{
	final Podcast33147 screen;
	final AudioItem audioItem;
	
	TrackInfoDownloadCallback(Podcast33147 screen, AudioItem item) {
		this.screen = screen;
		audioItem = item;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult result) {
		screen.showTrackInfo(audioItem, result);
	}
	
	@Override
	public final void onDownloadError(String url, int errCode) {
		if (errCode == -3 || errCode == -1) {
			screen.lastBadHtml = url;
		}
	}
}
