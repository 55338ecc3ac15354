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
		// Dialog 3 is removed first. The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
