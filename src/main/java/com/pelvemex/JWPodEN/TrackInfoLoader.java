/*
 * AsyncTask base of the info loaders, whose Callback receives a DownloadResult; subclasses choose
 * the parameter and result types.
 */
package com.pelvemex.JWPodEN;

import android.os.AsyncTask;

/**
 * A background load of a track's info (RemoteInfoLoader, UrlInfoLoader, AssetInfoLoader). The screens keep
 * the running one so that they can cancel it.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
	public interface Callback
	{
		void notifyGotTrackInfo(DownloadResult result);
	}
}
