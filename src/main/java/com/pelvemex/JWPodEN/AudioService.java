/*
 * Owns one MediaPlayer and the current playlist. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT intents into play, resume or stop, and play always releases the old player before
 * preparing a new one asynchronously. onPrepared seeks and starts, and onCompletion advances the
 * playlist. Every state change goes through setState, which updates the playlist, the foreground
 * notification, the one-second position ticker and a STATE_CHANGED broadcast. A PLAY for a
 * playlist not held waits in the pending fields until a manager thread hands the loaded playlist
 * over through onPlaylistLoaded.
 */
package com.pelvemex.JWPodEN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The player every podcast screen binds. It plays the items of the playlist it holds with the
 * platform MediaPlayer, is commanded with the audio.action intents and reports through local
 * broadcasts. The static hooks are called by the PlaylistManagers from their worker threads, which
 * may run while no service instance exists.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum AudioState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.pelvemex.JWPodEN.audio.action.";
	private static final String EXTRA = "com.pelvemex.JWPodEN.extra.";
	private static final String BROADCAST = "com.pelvemex.JWPodEN.broadcast.";

	/**
	 * The playlist the last LOAD read. The service adopts it when its id is the one it waits for.
	 */
	static volatile Playlist loadedPlaylist;

	/** The running instance, touched on the main thread only. */
	private static AudioService instance;

	public int playerType;
	public int currentIndex = -1;
	public AudioState currentState = AudioState.Stopped;

	MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem = AudioItem.none();
	private boolean active;
	private boolean prepared;
	private boolean streaming;
	private boolean playWhenReady;
	private int startPosition;
	private String pendingPlaylistId;
	private int pendingTrack;
	private int pendingSeek;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Started by setState on entering Playing; removed on any other state and by releasePlayer.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			broadcastPosition(getPosition());
			handler.postDelayed(this, 1000);
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof ServiceBinder) {
				// Until this runs, audioCacheService is null and play streams remote items even if
				// they are cached.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
		new Handler(Looper.getMainLooper()).post(() -> {
			// With no running instance, the playlist stays in loadedPlaylist, and the next PLAY's
			// playPending call can still adopt it.
			if (instance != null) {
				instance.playPending();
			}
		});
	}

	/** Called with the newly expanded playlist, which is handed over as a loaded one is. */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The cache service is bound, not started; onDestroy unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// On Android 8 and later a notification needs its channel to exist, and the foreground
		// notification uses audio_player.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which no branch matches.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// The current type is the default, so a PLAY without this extra keeps it.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// A playlist this service does not hold (as after a download with nothing bound):
				// its manager loads it and the load hook hands it over.
				pendingPlaylistId = playlistId;
				pendingTrack = track;
				pendingSeek = seekTo;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						broadcastError(e.getMessage());
					}
				}
				// Called at once in case the playlist was already loaded before this request
				// arrived.
				playPending();
			} else if (track == -1 || (track == currentIndex && currentState == AudioState.Paused && !playWhenReady)) {
				resume();
			} else {
				play(track, seekTo);
			}
		} else if (getPauseAction().equals(action)) {
			// A pause is ignored unless playing, so a pause during preparation is dropped and
			// onPrepared still starts playback.
			if (currentState == AudioState.Playing) {
				player.pause();
				setState(AudioState.Paused);
				broadcastPosition(getPosition());
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				play(playlist.previous(), 0);
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				play(playlist.advance(Playlist.AdvanceMode.MANUAL), 0);
			}
		}
		return START_NOT_STICKY;
	}

	private void playPending() {
		Playlist loaded = loadedPlaylist;
		if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrack, pendingSeek);
		}
	}

	private void play(int index, int position) {
		releasePlayer();
		startPosition = position;
		// A missing playlist or a null item stops the service.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		// Cleared so a restart request applies to one PLAY only.
		playWhenReady = false;
		currentIndex = index;
		playlist.setCurrentIndex(index);
		currentItem = item;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
		// Preparing is entered before the source is opened, so the foreground notification is up
		// while it loads; playlist is non-null here, as buildNotification needs.
		setState(AudioState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// A seek completes later; the position is reported once the player is there.
		player.setOnSeekCompleteListener(mp -> broadcastPosition(getPosition()));
		try {
			streaming = false;
			// Assets come from the APK; remote items with a downloaded copy play the cache file.
			// Everything else plays by uri, and streaming is true only for remote items.
			if (item.isAsset()) {
				// As the screens open assets: under the playlist's folder when it has one.
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				fd.close();
			} else if (item.isRemote() && audioCacheService != null && audioCacheService.isCached(item.uri)) {
				player.setDataSource(audioCacheService.getFilePath(item.uri));
			} else {
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (Exception e) {
			broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A seekTo made while preparing has stored its position in startPosition and is applied
		// here.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The episode was heard to its end: the screens keep its resume point back at the start.
		broadcastPosition(0);
		// AUTOMATIC lets the playlist apply its repeat and order rules; if the resulting index has
		// no item, play stops the service.
		play(playlist.advance(Playlist.AdvanceMode.AUTOMATIC), 0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		broadcastError(getString(R.string.unable_to_play, what, extra));
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void resume() {
		// Without a prepared player, start is skipped; onPrepared calls resume again once the
		// player is ready.
		if (prepared) {
			player.start();
			setState(AudioState.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		setState(AudioState.Stopped);
		// stopSelf ends the service only once no screen is bound to it.
		stopSelf();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(AudioState state) {
		currentState = state;
		if (playlist != null) {
			playlist.state = state;
		}
		handler.removeCallbacks(positionTicker);
		if (state == AudioState.Playing) {
			handler.post(positionTicker);
		}
		if (state == AudioState.Preparing || state == AudioState.Playing) {
			// Foreground while preparing or playing. A pause leaves foreground but keeps the
			// notification; a stop removes it.
			startForeground(R.id.audio_player_notification, buildNotification());
		} else {
			stopForeground(state == AudioState.Stopped);
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	/** Shows the episode; a tap opens the playlist's item screen at the current track. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_player")
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.title)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true);
		if (playlist.ownerClassName != null) {
			// FLAG_UPDATE_CURRENT replaces the TRACK_INDEX extra in the earlier PendingIntent with
			// request code 0, so a tap opens the current track.
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("TRACK_INDEX", currentIndex);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		// FILE tells receivers which track the position belongs to.
		intent.putExtra(EXTRA + "FILE", currentItem.uri);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Position in ms; -1 while no track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		// 0 while no track is prepared.
		return prepared ? player.getDuration() : 0;
	}

	public boolean isPlaying() {
		return currentState == AudioState.Playing;
	}

	public boolean isPaused() {
		return currentState == AudioState.Paused;
	}

	public boolean isPreparing() {
		return currentState == AudioState.Preparing;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		// streaming is only reset by the next play, so hasTrack keeps both answers false after a
		// stop.
		return hasTrack() && streaming;
	}

	public boolean isPlayingCachedFile() {
		return hasTrack() && !streaming;
	}

	/** The next PLAY restarts its track even when it is the paused current one. */
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public int getPlayerType() {
		return playerType;
	}

	public void seekTo(int position) {
		// Before preparation the position is stored and applied in onPrepared.
		if (prepared) {
			player.seekTo(position);
		} else {
			startPosition = position;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		// SEQUENTIAL when no playlist is held.
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public AudioState getState() {
		return currentState;
	}

	public boolean hasTrack() {
		// Preparing, Playing and Paused all count as having a track.
		return currentState != AudioState.Stopped;
	}

	public String getNowPlayingText() {
		return hasTrack() && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
