/*
 * A one-method interface through which a loader hands back an episode's tags.
 */
package com.pelvemex.JWPodEN;

/**
 * Gets an episode's tags from UrlInfoLoader or AssetInfoLoader, on the main thread. The TrackInfo is null
 * when the audio could not be read.
 */
public interface MetadataCallback
{
	void onMetadataLoaded(TrackInfo trackInfo);
}
