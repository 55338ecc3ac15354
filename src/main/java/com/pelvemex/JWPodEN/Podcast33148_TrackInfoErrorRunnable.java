/*
 * Ends a failed track-info request by closing dialog 3 and showing a long toast that says the info
 * could not be fetched.
 */
package com.pelvemex.JWPodEN;

import android.widget.Toast;

final class Podcast33148_TrackInfoErrorRunnable implements Runnable {
	final Podcast33148 podcast;
	
	Podcast33148_TrackInfoErrorRunnable(Podcast33148 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
