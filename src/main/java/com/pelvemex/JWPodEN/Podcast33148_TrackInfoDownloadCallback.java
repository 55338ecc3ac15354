/*
 * Passes the outcome of one item's remote info download back to the podcast screen. A finished
 * download goes to showTrackInfo together with the item. An error only records the failing url for
 * codes -1 and -3.
 */
package com.pelvemex.JWPodEN;

final class Podcast33148_TrackInfoDownloadCallback implements RemoteInfoLoader.DownloadCallback {
	final Podcast33148 podcast;
	final AudioItem item;
	
	Podcast33148_TrackInfoDownloadCallback(Podcast33148 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult info)
	{
		podcast.showTrackInfo(item, info);
	}
	
	@Override
	public final void onDownloadError(String url, int errCode)
	{
		// Only codes -1 and -3 keep the stream url, so its status page is not asked for again.
		// Every other code is ignored.
		switch(errCode)
		{
			default:
				return;
			case -1:
			case -3:
				podcast.lastBadHtml = url;
				break;
		}
	}
}
