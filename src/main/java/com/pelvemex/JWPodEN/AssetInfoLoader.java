/*
 * Reads an asset's audio tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and wraps it in a TrackInfo. onPostExecute hands that TrackInfo to the
 * callback on the main thread, or null when the source could not be opened.
 */
package com.pelvemex.JWPodEN;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an episode's audio in the app's assets.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo>
{
	private final MetadataCallback callback;

	public AssetInfoLoader(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out this asset's part of the file that the descriptor
			// refers to.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch (RuntimeException e)
		{
			// The retriever is released here because no TrackInfo will own it.
			TrackInfo.release(retriever);
			return null;
		}
		finally
		{
			// The descriptor is closed whether setDataSource succeeded or threw.
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return new TrackInfo(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onMetadataLoaded(trackInfo);
	}
}
