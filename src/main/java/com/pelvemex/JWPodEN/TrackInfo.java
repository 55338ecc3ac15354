/*
 * Copies three tags out of a MediaMetadataRetriever that already has its data source. The
 * retriever is always released, even when extraction throws, so a TrackInfo never holds it.
 */
package com.pelvemex.JWPodEN;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an episode's audio: artist, album and year. A missing tag is null.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;

	/** Reads the tags of the retriever's source, then releases the retriever. */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		try
		{
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}
		finally
		{
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			// A release failure is only logged, so callers need not handle IOException.
			e.printStackTrace();
		}
	}
}
