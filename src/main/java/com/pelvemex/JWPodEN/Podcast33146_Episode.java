/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching from a
 * detail screen. onStart takes the shared playlist, fills the screen through showTrack, binds
 * AudioService for playback and AudioCacheService for downloads and saved positions, and registers
 * three local broadcast receivers; onStop undoes each binding and registration. Taps and menu
 * entries go through startPlayback, pausePlayback and the cache service, and the receivers feed
 * state, position and download news back into the seek bar, status text, buttons and menu
 * visibility. playlist, trackIndex and the two service references are the state nearly every
 * method reads, and each service reference stays null until its connection callback has run.
 */
package com.pelvemex.JWPodEN;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvemex.JWPodEN.AudioService.AudioState;
import com.pelvemex.JWPodEN.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail activity for a single episode. Across a restart, the saved instance state keeps only
 * trackIndex, under the key "Track"; the playlist is fetched again from
 * Podcast33146_PlaylistManager.
 */
public class Podcast33146_Episode extends AndromoActivity {
	/**
	 * Compile-time switch read by onCreateContextMenu and onPrepareOptionsMenu; while it is true,
	 * download entries may be offered.
	 */
	private static final boolean cacheEnabled = true;
	private static final AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the analytics id has not been looked up yet; onCreate looks it up only while it
	 * still holds -1.
	 */
	int analyticsCode = -1;
	/**
	 * trackIndex is the playlist position of the episode on screen, or -1 before any episode has
	 * been shown; showTrack changes it only when the index yields an item. toolbarColor holds the
	 * dark swatch colour once onToolbarSwatchReady gets one.
	 */
	private int trackIndex = -1, toolbarColor;
	/**
	 * Each binding flag is set before bindService is called, so a second onStart does not bind
	 * again while the connection callback is still pending; onStop unbinds when either the bound
	 * or the binding flag is set, and it clears both. showShare decides whether the share action
	 * stays in the options menu.
	 */
	private boolean audioBound, audioBinding, cacheBound, cacheBinding, showShare = true;
	private Playlist playlist;
	/**
	 * Play mode for the play button and the play context entry; onStart replaces it with the
	 * preference value each time.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText, statusText;
	private ImageButton playButton, pauseButton;
	private ProgressBar downloadProgress;
	private View buttonsView;
	/**
	 * Created on the main thread, so the delayed status restore posted after a delete runs on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on every blink tick, so the elapsed-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private MenuItem menuGoto, menuDownload, menuCancelDownload, menuDelete;
	private Podcast33146_Episode.AudioServiceReceiver audioReceiver;
	private Podcast33146_Episode.FileDownloaderReceiver downloaderReceiver;
	private Podcast33146_Episode.AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Tint for the controls and texts; applyColors replaces it with the toolbar text colour when
	 * one is available.
	 */
	private int themeColor = 0xdfffffff;

	/**
	 * Lazy lookup. onStop nulls seekBar, so the first call after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
		}

		return this.seekBar;
	}

	// Prefers the cache's own state for the file over the given fallback.
	private CacheState resolveCacheState(String uri, CacheState defaultState) {
		CacheState cacheState = CacheState.NONE;
		if (this.audioCacheService != null) {
			cacheState = this.audioCacheService.getState(uri);
		}

		// A NONE answer, or no cache service at all, counts as having no opinion. A cache state of
		// DOWNLOADED wins over the fallback PLAYING, while NONE yields PLAYING.
		return cacheState != CacheState.NONE ? cacheState : defaultState;
	}

	/**
	 * A textColor of -1 asks for the toolbar theme's text colour. If the theme attribute cannot be
	 * resolved (id 0), themeColor keeps its previous value. Each view is looked up by id and
	 * skipped when the layout lacks it.
	 */
	private void applyColors(final int textColor) {
		if (textColor == -1) {
			final int themeAttrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttrId));
			}
		}
		else {
			this.themeColor = textColor;
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)this.findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)this.findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)this.findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

	}

	/**
	 * startService keeps the service alive apart from this screen's binding. If already bound, the
	 * seek bar is refreshed at once; otherwise the refresh happens in
	 * audioConnection.onServiceConnected, which calls updateSeekBar.
	 */
	private void startAudioService(Intent intent) {
		this.startService(intent);
		if (this.audioBound) {
			this.updateSeekBar();
		}
		else {
			this.audioBinding = true;
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Adds an entry only when its id is not yet in the menu, so each id appears at most once even
	 * if several branches ask for it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own display text.
	 * setStatusMessage shares the cached statusText view.
	 */
	private void setStatusText(CacheState cacheState) {
		if (this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
				this.statusText.setText(cacheState.getDisplayText(this));
			}
			else {
				this.statusText.setText("");
			}
		}

	}

	/**
	 * The bar hides once progress reaches the total. For example, 500 of 1000 keeps it visible and
	 * 1000 of 1000 sets it to GONE. Callers pass values already converted by
	 * FormatUtils.toProgressValue.
	 */
	private void updateDownloadProgress(int progressBytes, int totalBytes) {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
		}

		if (this.downloadProgress != null) {
			this.downloadProgress.setMax(totalBytes);
			this.downloadProgress.setProgress(progressBytes);
			this.downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Maps a playback state from the service onto the controls. Playing starts seek-bar updates
	 * and stops blinking; Paused blinks the elapsed time; Stopped zeroes the bar; Preparing may
	 * show a buffering message. The buttons are set first for every state.
	 */
	private void updateForState(AudioState newState) {
		this.setButtons(newState == AudioState.Playing);
		if (newState == AudioState.Playing) {
			this.updateSeekBar();
			this.stopBlink();
			this.setStatusText(this.resolveCacheState(this.getCurrentFile(), CacheState.PLAYING));
		} else if (newState == AudioState.Paused) {
			this.startBlink();
			this.setStatusText(CacheState.PAUSED);
		} else if (newState == AudioState.Stopped) {
			this.resetSeekBar();
			this.stopBlink();
			this.setStatusText(this.resolveCacheState(this.getCurrentFile(), CacheState.STOPPED));
		} else {
			// States other than the four handled here leave only the button change made above.
			if (newState != AudioState.Preparing) {
				return;
			}

			this.stopBlink();
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(this.trackIndex);
				// "Buffering" is shown only for a remote item with no cached copy, because a
				// cached copy plays from local storage.
				if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.uri))) {
					this.setStatusMessage(this.getString(R.string.buffering));
				}
			}
		}

	}

	/**
	 * Records a cache state for uri. The current playback position is stored with it only when the
	 * bound audio service holds the episode on screen. Nothing happens without a uri, a cache
	 * service or a playlist.
	 */
	private void updateCacheProgress(String uri, CacheState state) {
		if (uri != null && this.audioCacheService != null) {
			if (this.playlist != null) {
				// -1 means no position of this file is available (no service, or the service holds
				// another file), so only the state is stored.
				int currentPosition = -1;
				if (this.audioService != null && this.isPlayingFile(this.audioService.getCurrentItem().uri)) {
					currentPosition = this.audioService.getPosition();
				}

				if (currentPosition != -1) {
					this.audioCacheService.setProgressState(uri, currentPosition, state);
				} else {
					this.audioCacheService.setState(uri, state);
				}
			}
		}
	}

	/**
	 * Picks a path by item kind. Local, bundled and live items play at once. Remote items that are
	 * not live play from the cache when cached, stream when the mode is STREAM, and otherwise are
	 * queued for download and play once it is done.
	 */
	private void startPlayback(PlayMode defaultMode) {
		if (this.playlist != null && this.playlist.isValid(this.trackIndex)) {
			if (this.audioService != null) {
				// The service gets this playlist before the PLAY intent arrives, so the
				// TRACK_INDEX extra is read against the same list. The value 2 written here is the
				// player type that AudioServiceReceiver and onServiceConnected later compare
				// against.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setPlayWhenReady(true);
			}

			// From here, local, asset and live items take the final else branch and play directly.
			// The remote branch below needs the cache service.
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				Intent intent;
				if (!item.isLocal() && !item.isAsset() && !item.streamInfo.isLive()) {
					if (item.isRemote()) {
						// Remote playback needs the cache service, both to check for a cached copy
						// and to record the start position, so it stops with a toast when the
						// service is not bound.
						if (this.audioCacheService == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}

						// A cached copy plays from storage at the seek bar's position, and that
						// position is stored in the cache first. The status reads STREAMING only
						// when the service already holds this file and reports streaming;
						// otherwise it reads PLAYING.
						if (this.audioCacheService.isCached(item.uri)) {
							intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
							int position = this.getSeekPosition();
							intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", position);
							this.audioCacheService.setProgress(item.uri, position);
							CacheState state = this.audioService != null && this.isPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
							this.setStatusText(state);
							this.startAudioService(intent);
							return;
						}

						// In STREAM mode the file plays from the network. The status test is the
						// reverse of the cached case: PLAYING only if the service is already on
						// this file and playing its cached copy, otherwise STREAMING.
						if (defaultMode == PlayMode.STREAM) {
							intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
							int seekTo = this.getSeekPosition();
							intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekTo);
							this.audioCacheService.setProgress(item.uri, seekTo);
							CacheState state = this.audioService != null && this.isPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING;
							this.setStatusText(state);
							this.startAudioService(intent);
							return;
						}

						// Otherwise the episode is queued for download. That is skipped when it is
						// already queued, downloading, downloaded or playing, so a second tap does
						// not queue it twice.
						if (!this.isDownloadable(item.uri)) {
							return;
						}

						String uri = item.uri;
						if (uri != null && uri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								// The seek position is saved so playback resumes there after the
								// download. The PendingIntent lets the cache service start this
								// track once the file is stored; it gets a request code from
								// RequestCodes.next().
								this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
								PendingIntent autoPlayIntent = Podcast33146.createPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next());
								if (!this.audioCacheService.queueDownload(uri, false, true, autoPlayIntent)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}

							return;
						}

						return;
					}
				} else {
					intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
					int seekTo = this.getSeekPosition();
					intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekTo);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(item.uri, seekTo);
					}
					this.setStatusText(CacheState.PLAYING);
					this.startAudioService(intent);
				}
			}
		}

	}

	/**
	 * The whole buttons area takes the listener for the opposite action, so tapping anywhere in it
	 * toggles playback. Only one of the play and pause buttons is visible at a time.
	 */
	private void setButtons(boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Single listener instances shared by setButtons and onCreate, so swapping listeners creates
	 * no new objects.
	 */
	private final View.OnClickListener playClickListener = new Podcast33146_Episode.PlayClickListener();
	private final View.OnClickListener pauseClickListener = new Podcast33146_Episode.PauseClickListener();

	/**
	 * Returns false without a cache service. Otherwise any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download; for example, CANCELLED and ERROR allow a new
	 * attempt.
	 */
	private boolean isDownloadable(String uri) {
		if (this.audioCacheService == null) {
			return false;
		}

		CacheState currentState = this.audioCacheService.getState(uri);
		return currentState != CacheState.QUEUED &&
				currentState != CacheState.DOWNLOADING &&
				currentState != CacheState.DOWNLOADED &&
				currentState != CacheState.PLAYING;
	}

	/**
	 * Makes index the shown episode and refreshes every part of the screen from it. It does
	 * nothing when there is no playlist or no item at index, so trackIndex keeps its old value
	 * then.
	 */
	private void showTrack(int index) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				String name = item.title;
				String description = item.description;
				String formattedDate = "";
				// A parsed date is shown relative to now, at minute granularity with abbreviated
				// units and month. Text that DateParser cannot parse is shown as it stands. An
				// empty or missing pubDate hides the date line.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					String dateText = item.pubDate;
					Date publishDate = DateParser.parse(dateText);
					Date now = new Date();
					if (publishDate != null) {
						formattedDate = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						formattedDate = dateText;
					}
				}

				TextView tv = (TextView)this.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(name);
				}

				tv = (TextView)this.findViewById(R.id.track_text);
				String trackText;
				if (this.trackIndex != -1 && this.playlist != null) {
					// The track label is 1-based. trackIndex 0 in a playlist of 12 items passes 1
					// and 12 to the x_of_y string.
					trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
					if (tv != null) {
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				tv = (TextView)this.findViewById(R.id.date_text);
				if (formattedDate != null && formattedDate.length() > 0) {
					if (tv != null) {
						tv.setText(formattedDate);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				tv = (TextView)this.findViewById(R.id.description_text);
				if (tv != null) {
					// Only a null description is replaced with the no_description text; an empty
					// string is shown as it is.
					if (description == null) {
						description = this.getString(R.string.no_description);
					}

					tv.setText(description);
				}

				TextView heading = (TextView)this.findViewById(R.id.artist_heading);
				View line = this.findViewById(R.id.artist_line);
				tv = (TextView)this.findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(artistName);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// The status line comes from the cache state of the new episode. The download bar
				// is hidden unless this episode is downloading, so a bar left from the previous
				// episode does not remain.
				this.refreshStatus(item.uri);
				CacheState newState = CacheState.NONE;
				if (this.audioCacheService != null) {
					newState = this.audioCacheService.getState(item.uri);
				}

				if (newState != CacheState.DOWNLOADING) {
					this.hideDownloadProgress();
				}

				// The stored position for this uri goes onto the seek bar before the duration is
				// set. The seek bar max is item.duration times 1000; a duration of 1800 gives a
				// max of 1800000. A duration of 0 or less leaves the total time and the max
				// unchanged.
				this.restoreProgress(item.uri);
				if (item.duration > 0) {
					this.setTotalTime(FormatUtils.formatDuration(item.duration));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(item.duration * 1000);
					}
				}

				// Both menu refreshes depend on trackIndex, which was just changed.
				this.updateGotoMenu();
				this.updateCacheMenus();
				// Mirrors updateForState with the service's current state, because no state
				// broadcast arrives just because a different episode is shown.
				if (this.audioService != null) {
					this.setButtons(this.audioService.isPlaying());
					AudioState state = this.audioService.getState();
					if (state == AudioState.Playing) {
						this.updateSeekBar();
						this.stopBlink();
						this.setStatusText(this.resolveCacheState(this.getCurrentFile(), CacheState.PLAYING));
					} else if (state == AudioState.Paused) {
						this.startBlink();
						this.setStatusText(CacheState.PAUSED);
					} else if (state == AudioState.Stopped) {
						this.resetSeekBar();
						this.stopBlink();
						this.setStatusText(this.resolveCacheState(this.getCurrentFile(), CacheState.STOPPED));
					} else if (state == AudioState.Preparing) {
						this.stopBlink();
						if (this.playlist != null) {
							item = this.playlist.getItem(this.trackIndex);
							if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.uri))) {
								this.setStatusMessage(this.getString(R.string.buffering));
							}
						}
					}
				}

				this.getActivityTitleForAnalytics();
				String screenName = "Podcast (" + AnalyticsIds.getAnalyticsName(this, this.analyticsCode) + ")";
			}
		}

	}

	/**
	 * True whenever the bound service holds the same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * True while the cache reports QUEUED or DOWNLOADING; false without a cache service.
	 */
	private boolean isQueued(String uri) {
		if (this.audioCacheService == null) {
			return false;
		} else {
			CacheState currentState = this.audioCacheService.getState(uri);
			return currentState == CacheState.QUEUED || currentState == CacheState.DOWNLOADING;
		}
	}

	/**
	 * Tests only that the service holds this playlist at the shown index. Callers test isPlaying
	 * or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
	}

	/**
	 * Compares uri with the episode on screen, not with the service's item. A null or empty uri
	 * never matches, so the empty string that getCurrentFile returns matches nothing.
	 */
	private boolean isPlayingFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFile());
	}

	/**
	 * Acts only when the service holds this playlist at the shown index. The cache state is set to
	 * PAUSED before the PAUSE intent is sent, so the stored state changes even before the service
	 * reacts.
	 */
	private void pausePlayback() {
		if (this.audioService != null && this.playlist != null) {
			if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
				if (this.audioCacheService != null) {
					this.audioCacheService.setState(this.getCurrentFile(), CacheState.PAUSED);
				}

				Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				this.startService(intent);
			}

		}
	}

	private void setStatusMessage(String message) {
		if (this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			this.statusText.setText(message);
		}

	}

	/**
	 * Returns 0 when the seek bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
	}

	private void refreshStatus(String uri) {
		if (this.audioCacheService != null) {
			CacheState currentState = this.audioCacheService.getState(uri);
			this.setStatusText(currentState);
		}

	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The uri comparisons elsewhere
	 * test for an empty value and then match nothing.
	 */
	private String getCurrentFile() {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Only positions above 0 are applied; a stored 0 leaves the seek bar and the time text as they
	 * are.
	 */
	private void restoreProgress(String uri) {
		if (this.audioCacheService != null) {
			int progress = this.audioCacheService.getProgress(uri);
			if (progress > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(progress);
				String progressText = FormatUtils.formatTime(progress);
				this.setCurrentTime(progressText);
			}
		}

	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
		}

		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}

	}

	private void setTotalTime(String duration) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText(duration);
		}

	}

	/**
	 * Shows "go to current track" only when the service is bound, an episode is shown, the service
	 * holds this playlist, and the playlist's current index differs from the shown one. The menu
	 * is invalidated only when visibility actually changes.
	 */
	private void updateGotoMenu() {
		if (this.menuGoto != null) {
			boolean oldVisible = this.menuGoto.isVisible();
			boolean newVisible = false;
			if (this.audioService != null && this.trackIndex != -1 && this.isPlaylistPlaying() && (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex)) {
				newVisible = true;
			}

			if (oldVisible != newVisible) {
				this.menuGoto.setVisible(newVisible);
				this.supportInvalidateOptionsMenu();
			}
		}

	}

	private void setCurrentTime(String time) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setText(time);
		}

	}

	/**
	 * Recomputes visibility for download, cancel and delete against the shown episode, and
	 * invalidates the options menu once at the end if anything changed.
	 */
	private void updateCacheMenus() {
		boolean menuUpdated = false;
		if (this.audioCacheService != null && this.playlist != null) {
			String uri = this.getCurrentFile();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean isPodcastEpisode = item != null && item.isRemote();
			boolean showIt;
			boolean currentVisibility;
			// Download and cancel are shown only for remote episodes that are not yet cached.
			if (isPodcastEpisode && !this.audioCacheService.isCached(uri)) {
				showIt = true;
			} else {
				showIt = false;
			}

			if (this.menuDownload != null) {
				currentVisibility = this.menuDownload.isVisible();
				boolean shouldShow;
				if (showIt && this.isDownloadable(uri)) {
					shouldShow = true;
				} else {
					shouldShow = false;
				}

				if (currentVisibility != shouldShow) {
					this.menuDownload.setVisible(shouldShow);
					menuUpdated = true;
				}
			}

			if (this.menuCancelDownload != null) {
				currentVisibility = this.menuCancelDownload.isVisible();
				boolean shouldCancel = false;
				// Here cancel depends on the DOWNLOADING state alone.
				if (showIt && this.audioCacheService != null && this.audioCacheService.getState(uri) == CacheState.DOWNLOADING) {
					shouldCancel = true;
				}

				if (currentVisibility != shouldCancel) {
					this.menuCancelDownload.setVisible(shouldCancel);
					menuUpdated = true;
				}
			}

			if (this.menuDelete != null) {
				currentVisibility = this.menuDelete.isVisible();
				boolean shouldDelete = false;
				// Delete depends only on whether the shown file is cached, whatever the item kind.
				if (this.audioCacheService.isCached(this.getCurrentFile())) {
					shouldDelete = true;
				}

				if (currentVisibility != shouldDelete) {
					this.menuDelete.setVisible(shouldDelete);
					menuUpdated = true;
				}
			}
		} else {
			// Without a cache service or a playlist, nothing can be downloaded or deleted, so all
			// three entries are hidden.
			if (this.menuDownload != null && this.menuDownload.isVisible()) {
				this.menuDownload.setVisible(false);
				menuUpdated = true;
			}

			if (this.menuCancelDownload != null && this.menuCancelDownload.isVisible()) {
				this.menuCancelDownload.setVisible(false);
				menuUpdated = true;
			}

			if (this.menuDelete != null && this.menuDelete.isVisible()) {
				this.menuDelete.setVisible(false);
				menuUpdated = true;
			}
		}

		if (menuUpdated) {
			this.supportInvalidateOptionsMenu();
		}

	}

	/**
	 * Puts the seek bar and the elapsed time back to the start; the total time is left alone.
	 */
	private void resetSeekBar() {
		if (this.getSeekBar() != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Finds the seek bar again on every call. When the service is prepared and holds the shown
	 * track, the service supplies the max, position and total time. Otherwise the position stored
	 * in the cache is shown. Without a seek bar or a bound service, nothing changes.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			boolean currentPlaying = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
			String timeText;
			if (this.audioService.isPrepared() && currentPlaying) {
				this.seekBar.setMax(this.audioService.getDuration());
				int newPosition = this.audioService.getPosition();
				if (newPosition > 0) {
					this.seekBar.setProgress(newPosition);
					timeText = FormatUtils.formatTime(newPosition);
					this.setCurrentTime(timeText);
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}

				// A duration of 0 or less shows "0:00" as the total time.
				int maxTime = this.audioService.getDuration();
				timeText = "0:00";
				if (maxTime > 0) {
					timeText = FormatUtils.formatTime(maxTime);
				}

				this.setTotalTime(timeText);
				// Polling begins only while playing; positionUpdater then posts itself again each
				// second.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.positionUpdater, 1000L);
				}
			} else {
				AudioItem item = null;
				if (this.playlist != null) {
					item = this.playlist.getItem(this.trackIndex);
				}

				// If the service is not on this track, the bar shows the position saved in the
				// cache, or 0 when none is saved.
				if (this.audioCacheService != null && item != null) {
					int newPosition = this.audioCacheService.getProgress(item.uri);
					if (newPosition > 0) {
						this.seekBar.setProgress(newPosition);
						timeText = FormatUtils.formatTime(newPosition);
						this.setCurrentTime(timeText);
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}

			// Installed on each call. Only user drags count. The service seeks only when it is on
			// the shown track, but the new position is stored in the cache either way, so a later
			// play starts from there through getSeekPosition.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Podcast33146_Episode.this.audioService != null) {
						boolean isCurrent = Podcast33146_Episode.this.playlist != null && Podcast33146_Episode.this.playlist.isSamePlaylist(Podcast33146_Episode.this.audioService.getPlaylist()) && Podcast33146_Episode.this.audioService.currentIndex == Podcast33146_Episode.this.trackIndex;
						if (isCurrent) {
							Podcast33146_Episode.this.audioService.seekTo(progress);
						}

						String currentText = FormatUtils.formatTime(progress);
						Podcast33146_Episode.this.setCurrentTime(currentText);
						if (Podcast33146_Episode.this.audioCacheService != null) {
							Podcast33146_Episode.this.audioCacheService.setProgress(Podcast33146_Episode.this.getCurrentFile(), progress);
						}
					}

				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause shows only when the service is playing this very track; playing another track
			// shows the play button.
			this.setButtons(this.audioService.isPlaying() && currentPlaying);
		}

	}

	// Refreshes the seek bar once a second while playback runs.
	private Runnable positionUpdater = new Runnable() {
		// Runs while the service is playing or paused. The bar moves only if the service is on the
		// shown track, and the runnable posts itself again only while playing, so a pause ends the
		// loop after one last update.
		public void run() {
			if (Podcast33146_Episode.this.seekBar != null && Podcast33146_Episode.this.audioService != null && (Podcast33146_Episode.this.audioService.isPlaying() || Podcast33146_Episode.this.audioService.isPaused())) {
				boolean currentPlaying = Podcast33146_Episode.this.playlist != null && Podcast33146_Episode.this.playlist.isSamePlaylist(Podcast33146_Episode.this.audioService.getPlaylist()) && Podcast33146_Episode.this.audioService.currentIndex == Podcast33146_Episode.this.trackIndex;
				if (currentPlaying) {
					int newPosition = Podcast33146_Episode.this.audioService.getPosition();
					if (newPosition > 0) {
						Podcast33146_Episode.this.seekBar.setProgress(newPosition);
						Podcast33146_Episode.this.setCurrentTime(FormatUtils.formatTime(newPosition));
					} else {
						Podcast33146_Episode.this.seekBar.setProgress(0);
						Podcast33146_Episode.this.setCurrentTime("0:00");
					}
				}

				if (Podcast33146_Episode.this.audioService.isPlaying()) {
					Podcast33146_Episode.this.seekBar.postDelayed(this, 1000L);
				}
			}

		}
	};

	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	// Toggles the elapsed time text so it blinks while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (Podcast33146_Episode.this.currentTimeText != null) {
				// Applies the current flag and then flips it, so two ticks give one visible and
				// one invisible phase.
				Podcast33146_Episode.this.currentTimeText.setVisibility(Podcast33146_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Podcast33146_Episode.this.blinkVisible = !Podcast33146_Episode.this.blinkVisible;
			}

		}
	});

	/**
	 * Starts the blink timer; stopBlink undoes it.
	 */
	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}

	}

	/**
	 * Stops only when the time text has been looked up, and makes the text visible again so it
	 * does not stay hidden in the middle of a blink.
	 */
	private void stopBlink() {
		if (this.blinkTimer != null && this.currentTimeText != null) {
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Title reported to the analytics layer. The calls elsewhere in this class ignore the returned
	 * value.
	 */
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast33146_activity_title);
	}

	/**
	 * Fixed type label for analytics.
	 */
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * false tells the base activity not to apply its custom window colour on this screen.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Marks this screen as a detail screen for the base activity.
	 */
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Parent reachability is checked by the shared ParentChecker with the "material" argument.
	 */
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * This screen uses a toolbar.
	 */
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish is called before the default back handling.
	 */
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 added in onCreateContextMenu; any other id goes to the base class.
	 * Entries that need the cache service fall back to a service intent when it is not bound.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			// Download and play. The cache service gets a PendingIntent that replays this track
			// once the download is done; without a bound service, the same request goes out as a
			// DOWNLOAD intent with AUTOPLAY true.
			case 11:
				if (this.playlist != null) {
					AudioItem playlistItem = this.playlist.getItem(this.trackIndex);
					if (playlistItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast33146.createPlayPendingIntent(this, this.playlist, this.trackIndex, playlistItem.title, requestCode);
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(this.getCurrentFile(), false, true, autoPlayIntent);
						}
						else {
							intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentFile());
							intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", true);
							intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT", autoPlayIntent);
							this.startService(intent);
						}
						this.getActivityTitleForAnalytics();
					}
				}

				break;
			// Download only, with no autoplay.
			case 12:
				if (this.audioCacheService != null) {
					this.audioCacheService.queueDownloadDefault(this.getCurrentFile(), false);
				}
				else {
					intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentFile());
					intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				break;
			// Cancel works only through a bound cache service; otherwise the entry does nothing.
			case 13:
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}

				break;
			// Stream forces STREAM mode whatever the preference is.
			case 14:
				this.startPlayback(PlayMode.STREAM);
				this.getActivityTitleForAnalytics();
				break;
			// Play uses the preferred mode, so an uncached remote episode is queued for download
			// unless the preference is STREAM.
			case 15:
				this.startPlayback(this.playMode);
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				if (this.isCurrentTrackPlaying()) {
					this.pausePlayback();
				}
				break;
			case 17:
				if (this.isPlaylistPlaying()) {
					intent = new Intent("com.pelvemex.JWPodEN.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
				}

				break;
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item. The seek
			// bar is zeroed only when that item is also the shown one.
			case 18:
				if (this.isPlaylistPlaying()) {
					this.audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem playlistItem = this.playlist.getCurrentItem();
						if (playlistItem != null) {
							this.audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}

					if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteFile(this.getCurrentFile());
				}
				else {
					intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentFile());
					this.startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Both ServiceConnections are created here so they exist before onStart binds with them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.audioConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder hands over the service through serviceRef. When get() returns null,
				// audioBound stays false and nothing else happens.
				Podcast33146_Episode.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				if (Podcast33146_Episode.this.audioService != null) {
					Podcast33146_Episode.this.audioBound = true;
					Podcast33146_Episode.this.updateSeekBar();
					if (Podcast33146_Episode.this.playlist != null) {
						Playlist originalPlaylist = Podcast33146_Episode.this.audioService.getPlaylist();
						// An empty service takes this playlist. A different playlist replaces the
						// service's only when that one is not preparing, playing or paused, so
						// running playback is not cut off. The same playlist is adopted from the
						// service, so both share its current index and state.
						if (originalPlaylist == null || originalPlaylist.size() == 0) {
							Podcast33146_Episode.this.audioService.setPlaylist(Podcast33146_Episode.this.playlist);
							Podcast33146_Episode.this.audioService.playerType = 2;
						}
						else if (!Podcast33146_Episode.this.playlist.isSamePlaylist(originalPlaylist)) {
							if (originalPlaylist.state != AudioState.Preparing && originalPlaylist.state != AudioState.Playing && originalPlaylist.state != AudioState.Paused) {
								Podcast33146_Episode.this.audioService.setPlaylist(Podcast33146_Episode.this.playlist);
								Podcast33146_Episode.this.audioService.playerType = 2;
							}
						} else {
							Podcast33146_Episode.this.playlist = originalPlaylist;
						}

						Podcast33146_Episode.this.supportInvalidateOptionsMenu();
						// On return to a paused episode, the blink is resumed when the playlist's
						// current item is the service's item and that item is shown.
						if (Podcast33146_Episode.this.audioService != null && Podcast33146_Episode.this.playlist.getCurrentIndex() == Podcast33146_Episode.this.trackIndex && Podcast33146_Episode.this.audioService.currentState == AudioState.Paused) {
							AudioItem currentItem = Podcast33146_Episode.this.playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameItem(Podcast33146_Episode.this.audioService.getCurrentItem())) {
								Podcast33146_Episode.this.startBlink();
							}
						}

					} else {
						// With no playlist of its own, the screen adopts the service's playlist
						// when it is not empty, has player type 2, and its owner matches this
						// class by exact class name or by ownerName contained in it. It then shows
						// that playlist's current track.
						Playlist originalPlaylist = Podcast33146_Episode.this.audioService.getPlaylist();
						if (originalPlaylist != null && originalPlaylist.size() > 0 && Podcast33146_Episode.this.audioService.getPlayerType() == 2) {
							String activityClassName = Podcast33146_Episode.this.getClass().getName();
							if (activityClassName.equals(originalPlaylist.ownerClassName) || activityClassName.contains(originalPlaylist.ownerName)) {
								Podcast33146_Episode.this.playlist = originalPlaylist;
								Podcast33146_Episode.this.showTrack(Podcast33146_Episode.this.playlist.getCurrentIndex());
							}
						}

					}
				}
			}

			// Called when the service goes away unexpectedly; onStop clears these fields itself
			// when unbinding.
			public void onServiceDisconnected(ComponentName className) {
				Podcast33146_Episode.this.audioBound = false;
				Podcast33146_Episode.this.audioService = null;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				// After binding, the cache selects audio_cache.dat and merges
				// Podcast33146_cache.dat, then the status and menus are refreshed for the shown
				// episode.
				Podcast33146_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				Podcast33146_Episode.this.cacheBound = true;
				if (Podcast33146_Episode.this.audioCacheService != null) {
					Podcast33146_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
					Podcast33146_Episode.this.audioCacheService.loadAndMerge("Podcast33146_cache.dat");
					if (Podcast33146_Episode.this.playlist != null) {
						AudioItem playlistItem = Podcast33146_Episode.this.playlist.getItem(Podcast33146_Episode.this.trackIndex);
						if (playlistItem != null) {
							Podcast33146_Episode.this.refreshStatus(playlistItem.uri);
							boolean serviceBound = Podcast33146_Episode.this.audioService != null;
							boolean restoreProgress = true;
							// When the service is already on this track, updateSeekBar shows the
							// live position, so the stored position is not restored over it.
							if (serviceBound && Podcast33146_Episode.this.playlist.isSamePlaylist(Podcast33146_Episode.this.audioService.getPlaylist()) && Podcast33146_Episode.this.audioService.currentIndex == Podcast33146_Episode.this.trackIndex) {
								restoreProgress = false;
							}

							if (restoreProgress) {
								Podcast33146_Episode.this.restoreProgress(playlistItem.uri);
							}
						}

						Podcast33146_Episode.this.updateCacheMenus();
					}

				}
			}

			public void onServiceDisconnected(ComponentName className) {
				Podcast33146_Episode.this.cacheBound = false;
				Podcast33146_Episode.this.audioCacheService = null;
			}
		};
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast33146_activity_title);
		// Inflates the controls layout into the stub. NO_ID lets the inflated root keep the id
		// from its own layout. If inflation gives no view, the stub is hidden.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		// Long-pressing the play button, the pause button or the buttons area opens the context
		// menu built in onCreateContextMenu.
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		if (this.analyticsCode == -1) {
			this.analyticsCode = AnalyticsIds.getAnalyticsId(this, "com.pelvemex.JWPodEN.Podcast33146");
		}

		if (savedInstanceState != null) {
			// The restored index is not -1, so onStart shows this episode again once it has
			// fetched the playlist.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				this.showTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast33146_PlaylistManager.getCurrentPlaylist();
				this.showTrack(intentTrackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The hardware volume keys change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyColors take the toolbar theme's text colour until onToolbarSwatchReady
		// provides another.
		this.applyColors(-1);
	}

	/**
	 * Entries are added only when the cache service is bound and a playlist exists. Local and
	 * cached items get play, pause and stop. Uncached remote items get download, cancel, stream,
	 * pause and stop. Rewind and delete are then added by position and by cache state.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.audioCacheService != null && this.playlist != null) {
				AudioItem playlistItem = this.playlist.getItem(this.trackIndex);
				if (playlistItem == null || !playlistItem.isRemote() || this.audioCacheService.isCached(this.getCurrentFile())) {
					if (this.audioService == null) {
						// With no audio service, isCurrentTrackPlaying returns false, so the play
						// entry is added without reading audioService.
						if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					} else {
						if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}

						if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				} else {
					if (cacheEnabled && this.isDownloadable(this.getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (this.isQueued(this.getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String uri = this.getCurrentFile();
					boolean canStream = false;
					if (this.audioCacheService != null) {
						CacheState currentState = this.audioCacheService.getState(uri);
						// Streaming is offered only when the file is not streaming, downloading,
						// downloaded, playing or paused; without a cache state it stays off.
						canStream = currentState != CacheState.STREAMING && currentState != CacheState.DOWNLOADING && currentState != CacheState.DOWNLOADED && currentState != CacheState.PLAYING && currentState != CacheState.PAUSED;
					}

					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// audioService may be null in this branch; isCurrentTrackPlaying is then false
					// and the rest of the test is skipped.
					if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}

				// Rewind is offered only when the seek bar has moved past 0.
				if (this.seekBar != null && this.seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (this.audioCacheService.isCached(this.getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}

			}
		}
	}

	/**
	 * References to the four toggled items are kept, so the update methods can change their
	 * visibility later without the Menu object. Share is forced into the action bar with its own
	 * icon, or removed when showShare is false.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.menuGoto = menu.findItem(R.id.goto_current_track);
		this.menuDownload = menu.findItem(R.id.download);
		this.menuCancelDownload = menu.findItem(R.id.cancel_download);
		this.menuDelete = menu.findItem(R.id.delete);
		if (this.showShare) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls see the new intent. The playlist is taken again from
	 * Podcast33146_PlaylistManager, and the track is shown only when the intent carries an index.
	 */
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			Playlist intentPlaylist = Podcast33146_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null) {
				this.playlist = intentPlaylist;
			}

			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				this.showTrack(intentTrackIndex);
			}
		}

	}

	/**
	 * Preferences and share build an intent and break out to the shared startActivity call at the
	 * end; every other handled item returns from inside its case.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			case R.id.cancel_download: {
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}
				return true;
			}
			case R.id.delete: {
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteFile(this.getCurrentFile());
				} else {
					intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentFile());
					this.startService(intent);
				}
				return true;
			}
			case R.id.download: {
				if (this.audioCacheService != null) {
					this.audioCacheService.queueDownloadDefault(this.getCurrentFile(), false);
				} else {
					intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentFile());
					intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track: {
				// A current index of -1 shows no_current_track, and a missing playlist shows
				// error_no_playlist; both only toast and return true.
				int messageId = 0;
				if (this.playlist != null) {
					int currentTrack = this.playlist.getCurrentIndex();
					if (currentTrack != -1) {
						this.showTrack(currentTrack);
						return true;
					} else {
						messageId = R.string.no_current_track;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}

				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind: {
				if (this.isPlaylistPlaying()) {
					this.audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem playlistItem = this.playlist.getCurrentItem();
						if (playlistItem != null) {
							this.audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}

					if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.share: {
				// Share text is the title, an optional parenthesis, a space and the uri. Title "Ep
				// 5" with artist "Host", album "Show" and a parsable date gives "Ep 5 (Host, Show,
				// <date>) <uri>". A date that does not parse is left out, and the parenthesis is
				// added only when artist, album or pubDate is non-empty.
				String description = this.getTitle().toString();
				if (this.playlist != null) {
					String shareText = "";
					AudioItem episode = this.playlist.getItem(this.trackIndex);
					if (episode != null) {
						String itemDescription = episode.title;
						String performer = episode.artist;
						String album = episode.album;
						String releaseDate = episode.pubDate;
						boolean hasPerformer = performer != null && performer.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
						if (hasPerformer || hasAlbum || hasReleaseDate) {
							itemDescription += " (";
							Date date;
							if (hasPerformer) {
								itemDescription += performer;
								if (hasAlbum) {
									itemDescription += ", " + album;
								}

								if (hasReleaseDate) {
									date = DateParser.parse(releaseDate);
									if (date != null) {
										itemDescription += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemDescription += album;
								if (hasReleaseDate) {
									date = DateParser.parse(releaseDate);
									if (date != null) {
										itemDescription += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasReleaseDate) {
								date = DateParser.parse(releaseDate);
								if (date != null) {
									itemDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							itemDescription += ")";
						}

						itemDescription += ' ';
						itemDescription = itemDescription + episode.uri;
						shareText = itemDescription;
					}
					description = shareText;
				}

				// Plain-text ACTION_SEND with the text wrapped in the listening_to string;
				// startActivity below sends it.
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, description));
				break;
			}
			case R.id.stop:
				if (this.isPlaylistPlaying()) {
					intent = new Intent("com.pelvemex.JWPodEN.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

		this.startActivity(intent);
		return true;
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sets the final visibility every time the menu is shown, recomputing goto and the cache items
	 * from the current state rather than relying on the earlier toggles.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.menuGoto != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int playlistCurrentTrackIndex = this.playlist.getCurrentIndex();
				// Goto shows only when the service holds this playlist and that playlist's current
				// index is set and differs from the shown one.
				boolean isOtherTrack = playlistCurrentTrackIndex != -1 && playlistCurrentTrackIndex != this.trackIndex;
				this.menuGoto.setVisible(isPlaylistPlaying && isOtherTrack);
			} else {
				this.menuGoto.setVisible(false);
			}
		}

		if (!cacheEnabled || this.audioCacheService == null || this.playlist == null) {
			if (this.menuDownload != null) {
				this.menuDownload.setVisible(false);
			}

			if (this.menuCancelDownload != null) {
				this.menuCancelDownload.setVisible(false);
			}

			if (this.menuDelete != null) {
				this.menuDelete.setVisible(false);
			}

			return super.onPrepareOptionsMenu(menu);
		} else {
			String uri = this.getCurrentFile();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean isPodcastEpisode = item != null && item.isRemote();
			// Download and cancel appear only for uncached remote episodes, delete only for a cached
			// one.
			if (isPodcastEpisode && !this.audioCacheService.isCached(uri)) {
				if (this.menuDownload != null) {
					this.menuDownload.setVisible(this.isDownloadable(uri));
				}

				if (this.menuCancelDownload != null) {
					this.menuCancelDownload.setVisible(this.isQueued(uri));
				}

				if (this.menuDelete != null) {
					this.menuDelete.setVisible(this.audioCacheService.isCached(this.getCurrentFile()));
				}

				return super.onPrepareOptionsMenu(menu);
			} else {
				if (this.menuDownload != null) {
					this.menuDownload.setVisible(false);
				}

				if (this.menuCancelDownload != null) {
					this.menuCancelDownload.setVisible(false);
				}

				if (this.menuDelete != null) {
					this.menuDelete.setVisible(this.audioCacheService.isCached(uri));
				}

				return super.onPrepareOptionsMenu(menu);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only the track index is saved; onCreate reads it back under the same key.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.trackIndex);
	}

	/**
	 * The episode is shown first from the playlist manager and the intent; parts that need a
	 * service fill in later from the connection callbacks. Both services are then bound, and the
	 * receivers are registered.
	 */
	protected void onStart() {
		super.onStart();
		if (this.playlist == null) {
			this.playlist = Podcast33146_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				this.showTrack(this.trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						this.showTrack(intentTrackIndex);
					}
				}
			}
		}

		// The preference is read on every start, so a change made in PodcastPreferences takes
		// effect on return.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.audioBound && !this.audioBinding) {
			this.audioBinding = true;
			Intent audioIntent = new Intent("com.pelvemex.JWPodEN.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
			this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// If it is already bound, the two cache files are selected and merged again.
		if (!this.cacheBound && !this.cacheBinding) {
			this.cacheBinding = true;
			Intent cacheIntent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(cacheIntent);
			this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheBound && this.audioCacheService != null) {
			this.audioCacheService.setCurrentFile("audio_cache.dat");
			this.audioCacheService.loadAndMerge("Podcast33146_cache.dat");
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so a start never registers twice.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Podcast33146_Episode.AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new Podcast33146_Episode.FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
			}
		}

		if (this.cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new Podcast33146_Episode.AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
			}
		}

		// Does nothing until audioService is set, so right after binding the real refresh comes
		// from onServiceConnected.
		this.updateSeekBar();
	}

	/**
	 * The cache is asked to save before its reference is cleared. Unbinding also happens while a
	 * bind is still pending. statusText and seekBar are nulled so the next start looks them up
	 * again.
	 */
	protected void onStop() {
		super.onStop();
		this.stopBlink();
		AudioCacheService.requestSave(this, this.audioCacheService);
		if (this.audioBound || this.audioBinding) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBinding = false;
			this.audioService = null;
		}

		if (this.cacheBound || this.cacheBinding) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.audioCacheService = null;
		}

		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * A darkToolbarColor of -1 leaves the backgrounds untouched. The text colour is passed on as
	 * it is, and -1 there makes applyColors use the theme colour.
	 */
	protected void onToolbarSwatchReady(final int darkToolbarColor, final int lightToolbarTextColor) {
		if (darkToolbarColor != -1) {
			this.toolbarColor = darkToolbarColor;
			LinearLayout controlsContainer = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(this.toolbarColor);
			}

			LinearLayout headerContainer = (LinearLayout)this.findViewById(R.id.episode_header);
			if (headerContainer != null) {
				headerContainer.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyColors(lightToolbarTextColor);
	}

	/**
	 * Layout for this screen; the controls stub inside it is inflated in onCreate.
	 */
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Listens to the audio service's local broadcasts and updates the screen only when they
	 * concern the episode on show.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.pelvemex.JWPodEN.extra.STATE");
				int playerType = intent.getIntExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.pelvemex.JWPodEN.extra.CURRENT_ITEM");
				// A state change counts only for player type 2, while this playlist's current
				// index is the shown track and the broadcast item is that current item. Any other
				// state change resets the controls to the stopped look.
				if (playerType == 2 && Podcast33146_Episode.this.playlist != null && currentItem != null && Podcast33146_Episode.this.playlist.getCurrentIndex() == Podcast33146_Episode.this.trackIndex && currentItem.isSameItem(Podcast33146_Episode.this.playlist.getCurrentItem())) {
					// The STATE extra must hold the exact name of an AudioState constant for
					// valueOf.
					Podcast33146_Episode.this.updateForState(AudioState.valueOf(newState));
					if (AudioState.valueOf(newState) == AudioState.Playing) {
						Podcast33146_Episode.this.updateGotoMenu();
					}
				} else {
					Podcast33146_Episode.this.resetSeekBar();
					Podcast33146_Episode.this.setButtons(false);
					Podcast33146_Episode.this.stopBlink();
				}
			} else if ("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only to the shown file; they move the bar and time and
				// also store the position in the cache.
				String file = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
				if (Podcast33146_Episode.this.isPlayingFile(file)) {
					int position = intent.getIntExtra("com.pelvemex.JWPodEN.extra.SEEK_POSITION", 0);
					if (Podcast33146_Episode.this.getSeekBar() != null) {
						Podcast33146_Episode.this.seekBar.setProgress(position);
						String currentTime = FormatUtils.formatTime(position);
						Podcast33146_Episode.this.setCurrentTime(currentTime);
					}

					if (Podcast33146_Episode.this.audioCacheService != null) {
						Podcast33146_Episode.this.audioCacheService.setProgress(file, position);
					}
				}
			} else if (!"com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED".equals(action)) {
					// Follows the service to its new track while it plays this playlist. An index of
					// -1, or one without an item, leaves the screen as it is, because showTrack does
					// nothing then.
					int newTrackIndex = intent.getIntExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", -1);
					if (newTrackIndex != Podcast33146_Episode.this.trackIndex && Podcast33146_Episode.this.isPlaylistPlaying()) {
						Podcast33146_Episode.this.showTrack(newTrackIndex);
					}
				} else if ("com.pelvemex.JWPodEN.broadcast.ERROR".equals(action) && Podcast33146_Episode.this.audioService != null) {
					Podcast33146_Episode.this.setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Listens to cache-service broadcasts. Each event except LOADED is matched against the shown
	 * file by uri before it touches the status, progress bar or menus.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				// Only loads of the two cache files that this screen uses refresh the menus.
				if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast33146_cache.dat"))) {
					Podcast33146_Episode.this.updateCacheMenus();
				}
			} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
					Podcast33146_Episode.this.updateCacheMenus();
				}
			} else if (!"com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED".equals(action)) {
					String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
						Podcast33146_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
						if (Podcast33146_Episode.this.handler != null) {
							// Replace the "deleted" message with the real status after a delay.
							Podcast33146_Episode.this.handler.postDelayed(new Runnable() {
								public void run() {
									if (Podcast33146_Episode.this.audioService != null) {
										if (Podcast33146_Episode.this.audioService.isPlaying()) {
											Podcast33146_Episode.this.setStatusText(CacheState.PLAYING);
										} else if (Podcast33146_Episode.this.audioService.isPaused()) {
											Podcast33146_Episode.this.setStatusText(CacheState.PAUSED);
										} else if (Podcast33146_Episode.this.audioCacheService != null) {
											CacheState cacheState = Podcast33146_Episode.this.audioCacheService.getState(Podcast33146_Episode.this.getCurrentFile());
											Podcast33146_Episode.this.setStatusText(cacheState);
										}
									} else if (Podcast33146_Episode.this.audioCacheService != null) {
										CacheState cacheState = Podcast33146_Episode.this.audioCacheService.getState(Podcast33146_Episode.this.getCurrentFile());
										Podcast33146_Episode.this.setStatusText(cacheState);
									}

									Podcast33146_Episode.this.updateCacheMenus();
								}
							}, 4500L);
						}

						Toast.makeText(Podcast33146_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED".equals(action)) {
					String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
						Podcast33146_Episode.this.setStatusText(CacheState.CANCELLED);
						Podcast33146_Episode.this.updateCacheMenus();
					}
				} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR".equals(action)) {
					// This action carries the file under the FILE extra, not FROM_URI.
					String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
					if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Podcast33146_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							Podcast33146_Episode.this.setStatusText(CacheState.ERROR);
						}

						Podcast33146_Episode.this.updateCacheMenus();
					}
				} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					String file = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
					if (file != null && file.length() > 0 && file.equals(Podcast33146_Episode.this.getCurrentFile())) {
						String status = intent.getStringExtra("com.pelvemex.JWPodEN.extra.STATUS");
						if (status != null) {
							// The STATUS extra must be the exact name of a CacheState constant.
							CacheState cacheState = CacheState.valueOf(status);
							Podcast33146_Episode.this.setStatusText(cacheState);
							Podcast33146_Episode.this.updateCacheMenus();
						}
					}
				}
			} else {
				// A finished or already cached file hides the progress bar, refreshes the menus,
				// shows DOWNLOADED, and stores that state with the playback position when the
				// service holds this file.
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
					Podcast33146_Episode.this.hideDownloadProgress();
					Podcast33146_Episode.this.updateCacheMenus();
					Podcast33146_Episode.this.setStatusText(CacheState.DOWNLOADED);
					Podcast33146_Episode.this.updateCacheProgress(fromUri, CacheState.DOWNLOADED);
				}
			}
		}
	}

	/**
	 * Listens to file-downloader broadcasts for progress, cancellation and errors concerning the
	 * shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
					long downloadProgressBytes = intent.getLongExtra("com.pelvemex.JWPodEN.extra.PROGRESS_BYTES", 0L);
					long downloadTotalBytes = intent.getLongExtra("com.pelvemex.JWPodEN.extra.TOTAL_BYTES", 0L);
					// With a known total, both sizes are shown and the bar moves. A total of 0
					// shows only the bytes received so far and leaves the bar as it is. Both
					// counts are converted to int values for the ProgressBar.
					if (downloadTotalBytes > 0L) {
						Podcast33146_Episode.this.setStatusMessage(FormatUtils.formatProgress(context, downloadProgressBytes, downloadTotalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressBytesInt = FormatUtils.toProgressValue(downloadProgressBytes);
						int totalBytesInt = FormatUtils.toProgressValue(downloadTotalBytes);
						Podcast33146_Episode.this.updateDownloadProgress(progressBytesInt, totalBytesInt);
					} else {
						Podcast33146_Episode.this.setStatusMessage(FormatUtils.formatBytes(context, downloadProgressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					Podcast33146_Episode.this.updateCacheMenus();
				}
			} else if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
					Podcast33146_Episode.this.setStatusText(CacheState.CANCELLED);
					Podcast33146_Episode.this.hideDownloadProgress();
					Podcast33146_Episode.this.updateCacheMenus();
				}
			} else if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast33146_Episode.this.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast33146_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast33146_Episode.this.setStatusText(CacheState.ERROR);
					}

					Podcast33146_Episode.this.hideDownloadProgress();
					Podcast33146_Episode.this.updateCacheMenus();
				}
			}
		}
	}

	/**
	 * Starts playback of the shown episode in the preferred play mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}

		public final void onClick(View view) {
			Podcast33146_Episode.this.startPlayback(Podcast33146_Episode.this.playMode);
			Podcast33146_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only if the service is on the shown episode; pausePlayback checks that.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}

		public final void onClick(View view) {
			Podcast33146_Episode.this.pausePlayback();
		}
	}
}
