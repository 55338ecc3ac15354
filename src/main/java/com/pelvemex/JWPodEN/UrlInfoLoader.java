/*
 * Opens the URI with a MediaMetadataRetriever on a background thread. The tags go to the callback
 * on the main thread, or null when the source cannot be opened.
 */
package com.pelvemex.JWPodEN;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an episode's audio at a URL or path.
 */
public class UrlInfoLoader extends TrackInfoLoader<String, TrackInfo>
{
	private final MetadataCallback callback;

	public UrlInfoLoader(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		}
		catch (RuntimeException e)
		{
			TrackInfo.release(retriever);
			return null;
		}
		// TrackInfo releases the retriever itself.
		return new TrackInfo(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onMetadataLoaded(trackInfo);
	}
}
