package com.pelvemex.JWPodEN;

import com.pelvemex.JWPodEN.RemoteInfoLoader.DownloadCallback;

final class TrackDownloadCallback implements DownloadCallback
{
	final Podcast33149 podcast;
	final AudioItem item;
	TrackDownloadCallback(Podcast33149 podcast,
		AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	/**
	 * For other codes lastBadHtml is left unchanged, so it may still hold the url from an earlier
	 * error.
	 */
	@Override public final void onDownloadError
		(String url, int errCode)
	{
		// the text is kept only for the error codes -3 and -1
		if (errCode != -3 && errCode != -1)
			return;
		podcast.lastBadHtml = url;
	}
	/**
	 * Display is left to Podcast33149.showTrackInfo.
	 */
	@Override public final void onDownloadFinished(DownloadResult downloadResult)
	{
    	podcast.showTrackInfo
			(item, downloadResult);
	}
}
