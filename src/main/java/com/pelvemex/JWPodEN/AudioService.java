package com.pelvemex.JWPodEN;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. This part holds the hooks the PlaylistManagers call from their worker
 * threads, which may run while no service instance exists.
 */
public class AudioService extends Service {
	public enum AudioState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The playlist the last LOAD read. The service adopts it when its id is the one it waits for.
	 */
	static volatile Playlist loadedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Called with the playlist as it was before expansion: a kept copy with its id is out of date.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		Playlist loaded = loadedPlaylist;
		if (loaded != null && loaded.isSamePlaylist(playlist)) {
			loadedPlaylist = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
