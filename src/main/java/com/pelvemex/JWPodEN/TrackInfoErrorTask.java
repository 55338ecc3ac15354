/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pelvemex.JWPodEN;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Podcast33149 podcast;
	TrackInfoErrorTask(Podcast33149 podcast)
	{
		this.podcast = podcast;
	}
	@Override public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
