/*
 * Removes dialog 3 from the screen and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelvemex.JWPodEN;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Podcast33147 screen;
	
	TrackInfoErrorRunnable(Podcast33147 screen) {
		this.screen = screen;
	}
	
	@Override
	public final void run() {
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
	
}
