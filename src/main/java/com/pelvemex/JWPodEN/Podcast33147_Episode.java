/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching through
 * two bound services, an audio player and an audio cache. onStart fetches the playlist, loads the
 * track, binds both services and registers three local broadcast receivers; onStop reverses all of
 * that, so service fields are null outside a connected window and methods check them before use.
 * loadTrack fills the header views and then shows the service and cache state in the status line,
 * seek bar and menus. User actions from the buttons, options menu and context menu go out as
 * direct service calls or as intents. Their results come back as broadcasts, and the receivers act
 * only on events for the URI at trackIndex or for the service sitting on that track.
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

import com.pelvemex.JWPodEN.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one episode. Its state is trackIndex (which playlist entry is shown) plus the
 * bound service references, and the screen is rebuilt from the services each time they connect or
 * broadcast.
 */
public class Podcast33147_Episode extends AndromoActivity {
	/**
	 * -1 until onCreate looks the id up; loadTrack also reads it to build an analytics name.
	 */
	int analyticsId = -1;

	/**
	 * Index into playlist of the episode on screen; -1 means none is loaded. loadTrack sets it
	 * only when the playlist has an item at that index, and it is saved under the "Track" key
	 * across recreation.
	 */
	private int trackIndex = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * True forces the share item into the action bar with an icon; false removes it from the
	 * options menu.
	 */
	private boolean showShareItem = true;

	/**
	 * Mode used by the play button for remote items that are not cached; onStart replaces this
	 * default with the stored preference on every start.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created with the looper of the thread that constructs the activity; used to delay restoring
	 * the status line after a deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether up navigation has
	 * a target.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray (R.array.activity_000_classes);
	}

	/**
	 * Menu item references stay null until onCreateOptionsMenu runs, so every update method checks
	 * them before use.
	 */
	private MenuItem gotoCurrentTrackItem;

	/**
	 * Non-null only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection;

	/**
	 * Each receiver is created and registered in onStart, then unregistered and set back to null
	 * in onStop; null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Last color applied to the player widgets; it is kept as is when applyToolbarColor(-1) finds
	 * no toolbar theme attribute.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	/**
	 * -1 is the sentinel for a theme lookup, so an explicit opaque white (0xFFFFFFFF, which equals
	 * -1 as an int) also takes the theme path. Each widget is looked up fresh and skipped if the
	 * layout lacks it.
	 */
	private void applyToolbarColor (int color) {
		// Apply the specified color to the player widgets.
		// If no color is specified, take it from the toolbar theme.

		if (color == -1) {
			int attrId = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);

			if (attrId != 0) {
				// The text color is resolved in a context themed with the toolbar theme, so the
				// player controls match the toolbar's text.
				color = ThemeUtils.getTextColor (ThemeUtils.createThemedContext (this, attrId));
				this.toolbarColor = color;
			}
		} else {
			this.toolbarColor = color;
		}

		ImageView playButton = (ImageView) this.findViewById (R.id.play);

		if (playButton != null) {
			// SRC_IN keeps the icon's shape and replaces its pixels with the color.
			playButton.setColorFilter (this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) this.findViewById (R.id.pause);

		if (pauseButton != null) {
			pauseButton.setColorFilter (this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) this.findViewById (R.id.time_current);

		if (currentTimeText != null) {
			currentTimeText.setTextColor (this.toolbarColor);
		}

		TextView statusText = (TextView) this.findViewById (R.id.status_text);

		if (statusText != null) {
			statusText.setTextColor (this.toolbarColor);
		}

		TextView totalTimeText = (TextView) this.findViewById (R.id.time_total);

		if (totalTimeText != null) {
			totalTimeText.setTextColor (this.toolbarColor);
		}

		TextView trackText = (TextView) this.findViewById (R.id.track_text);

		if (trackText != null) {
			trackText.setTextColor (this.toolbarColor);
		}

		TextView dateText = (TextView) this.findViewById (R.id.date_text);

		if (dateText != null) {
			dateText.setTextColor (this.toolbarColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString (R.string.Podcast33147_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * audioBound becomes true only when onServiceConnected gets a service; audioBindRequested is
	 * set when bindService is called, so onStart never binds twice and onStop unbinds even before
	 * the connection arrives.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;

	/**
	 * Same pair of flags for the cache service, used the same way by onStart and onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;

	private BlinkTimer blinkTimer;
	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean blinkVisible;

	/**
	 * Becomes the service's own instance when the service already holds the same playlist;
	 * isSamePlaylist checks against the service's playlist decide whether player events concern
	 * this screen.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	/**
	 * Posts itself again every 1000 ms while the service is playing.
	 */
	private Runnable seekUpdater;

	/**
	 * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; when false no download
	 * items are offered.
	 */
	private static boolean downloadsEnabled = true;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Single instances reused so updatePlayPauseButtons can swap the container's click listener
	 * between play and pause.
	 */
	private PlayClickListener playListener;
	private PauseClickListener pauseListener;

	/**
	 * View references are fetched lazily through findViewById; statusText and seekBar are cleared
	 * in onStop and fetched again on next use.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private TextView totalTimeText;

	private TextView currentTimeText;

	/**
	 * Background color last applied to the controls and header by onToolbarSwatchReady.
	 */
	private int swatchColor;

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick (View v) {
			// Uses the preference mode, so an uncached remote item is either streamed or queued
			// for download.
			playWithMode (playMode);

			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick (View v) {
			// pausePlayback itself checks that the service sits on this track, so this is a no-op
			// for other tracks.
			pausePlayback();
		}
	}

	private void setCurrentTime (final String currentTime) {
		// Looked up on first use; the blink code reads this field too and stays idle until it is
		// set here.
		if (currentTimeText == null) {
			currentTimeText = (TextView) this.findViewById (R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText (currentTime);
		}
	}

	private void setTotalTime (final String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById (R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText (totalTime);
		}
	}

	private void setStatusText (CacheState cacheState) {
		if (statusText == null) {
			this.statusText = (TextView) this.findViewById (R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the line, so an idle track shows no status; every other
			// state shows its display text.
			if ((cacheState == CacheState.STOPPED) ||
				(cacheState == CacheState.READY)) {
				statusText.setText ("");
			} else {
				statusText.setText (cacheState.getDisplayText (this));
			}
		}
	}

	/**
	 * Raw-text counterpart of setStatusText, used for buffering, byte progress, deletion and error
	 * messages.
	 */
	private void setStatusMessage (String message) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById (R.id.status_text);
		}

		if (statusText != null) {
			this.statusText.setText (message);
		}
	}

	private void hideDownloadProgress() {
		// Lazy lookup; calling this before the layout has the bar is harmless.
		if (this.downloadProgress == null) {
			downloadProgress = (ProgressBar) this.findViewById (R.id.download_progress);
		}

		if (this.downloadProgress != null) {
			downloadProgress.setVisibility (View.GONE);
		}
	}

	/**
	 * Shows the go-to-current item only when the service plays this playlist and sits on a
	 * different track; e.g. service on index 3 while the screen shows 5 gives visible. The menu is
	 * invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if (this.gotoCurrentTrackItem != null) {
			final boolean currentVisible = this.gotoCurrentTrackItem.isVisible();
			final boolean newVisible = (this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex));

			if (currentVisible != newVisible) {
				this.gotoCurrentTrackItem.setVisible (newVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible, and the surrounding container gets the matching
	 * listener, so a tap anywhere in it toggles playback.
	 */
	private void updatePlayPauseButtons (boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById (R.id.play);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById (R.id.pause);
		}

		if (this.buttonsView == null) {
			buttonsView = this.findViewById (R.id.buttons);
		}

		if (buttonsView != null) {
			this.buttonsView.setOnClickListener (isPlaying ? pauseListener : playListener);
		}

		if (this.playButton != null) {
			playButton.setVisibility (isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null) {
			pauseButton.setVisibility (isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Incremental version of onPrepareOptionsMenu: it computes visibility of the download, cancel
	 * and delete items and invalidates the menu only if one changed, which avoids rebuilding it on
	 * every progress broadcast. Without both the cache service and a playlist all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		if ((this.cacheService != null) && (this.playlist != null)) {
			String uri = this.getCurrentTrackUri();
			AudioItem item = this.playlist.getItem (this.trackIndex);
			// Only remote items not yet in the cache qualify; local, asset and already cached
			// items fail this test.
			final boolean isCacheable = ((item != null) && item.isRemote() && (!this.cacheService.isCached (uri)));
			boolean menuChanged = false;

			if (this.downloadItem != null) {
				final boolean currentVisible = this.downloadItem.isVisible();
				boolean newVisible = (isCacheable && this.canDownload (uri));

				if (currentVisible != newVisible) {
					this.downloadItem.setVisible (newVisible);
					menuChanged = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				final boolean currentVisible = this.cancelDownloadItem.isVisible();
				// Here cancel shows only while DOWNLOADING; onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean newVisible = (isCacheable && this.cacheService != null && this.cacheService.getState (uri) == CacheState.DOWNLOADING);

				if (currentVisible != newVisible) {
					this.cancelDownloadItem.setVisible (newVisible);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				final boolean currentVisible = deleteItem.isVisible();
				// Delete depends only on the file being cached, not on whether the item is remote.
				final boolean newVisible = this.cacheService.isCached (this.getCurrentTrackUri());

				if (currentVisible != newVisible) {
					this.deleteItem.setVisible (newVisible);
					menuChanged = true;
				}
			}

			if (menuChanged) {
				this.supportInvalidateOptionsMenu();
			}
		} else {
			boolean menuChanged = false;

			if ((this.downloadItem != null) && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible (false);
				menuChanged = true;
			}

			if ((this.cancelDownloadItem != null) && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible (false);
				menuChanged = true;
			}

			if ((this.deleteItem != null) && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible (false);
				menuChanged = true;
			}

			if (menuChanged) {
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex (including -1);
	 * isSameTrack never matches that empty value.
	 */
	private String getCurrentTrackUri() {
		String result = "";

		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem (this.trackIndex);

			if (item != null) {
				result = item.uri;
			}
		}

		return result;
	}

	/**
	 * The cache state wins; NONE, or no bound cache service, falls back to currentState. Example:
	 * a track whose cache state is STREAMING shows STREAMING while playing, and an unknown file
	 * shows the fallback PLAYING.
	 */
	private CacheState resolveCacheStatus (String uri, CacheState currentState) {
		CacheState result = (this.cacheService != null) ? this.cacheService.getState (uri) : CacheState.NONE;

		if (result == CacheState.NONE) {
			result = currentState;
		}

		return result;
	}

	/**
	 * Makes track the shown episode and refreshes every view from the item, then from the cache
	 * and audio services when bound. If the playlist has no item at track, neither the views nor
	 * trackIndex change. Called from onStart, onNewIntent, the go-to item, the audio connection
	 * and TRACK_CHANGED.
	 */
	private void loadTrack (int track) {
		if (this.playlist != null) {
			AudioItem item = playlist.getItem (track);

			if (item != null) {
				String titleText;
				String descriptionText;
				String dateText;
				this.trackIndex = track;
				titleText = item.title;
				descriptionText = item.description;

				// An empty or missing pubDate hides the date row; a parseable date becomes an
				// abbreviated relative phrase measured against now, with minute granularity.
				if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
					Date pubDate = DateParser.parse (item.pubDate);
					Date now = new Date();

					if (pubDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString (pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// The date format is not recognized: show it in the original form anyway
						dateText = item.pubDate;
					}
				} else {
					dateText = "";
				}

				TextView titleTextView = (TextView) this.findViewById (R.id.title_text);

				if (titleTextView != null) {
					titleTextView.setText (titleText);
				}

				TextView trackTextView = (TextView) this.findViewById (R.id.track_text);

				if ((trackIndex != -1) && (playlist != null)) {
					// Shown one-based: index 0 in a 12-item playlist formats with 1 and 12.
					String trackText = this.getString (R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (trackTextView != null) {
						trackTextView.setText (trackText);
						trackTextView.setVisibility (View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility (View.GONE);
					}
				}

				TextView dateTextView = (TextView) this.findViewById (R.id.date_text);

				if ((dateText != null) && (dateText.length() > 0)) {
					if (dateTextView != null) {
						dateTextView.setText (dateText);
						dateTextView.setVisibility (View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility (View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) this.findViewById (R.id.description_text);

				if (descriptionTextView != null) {
					// A null description shows the no_description string rather than an empty
					// view.
					descriptionTextView.setText ((descriptionText == null) ? this.getString (R.string.no_description) : descriptionText);
				}

				String artist = "";
				TextView artistHeading = (TextView) this.findViewById (R.id.artist_heading);
				View artistLine = this.findViewById (R.id.artist_line);
				TextView artistTextView = (TextView) this.findViewById (R.id.artist_text);

				// With artist set to the empty string above, the else branch runs and the heading,
				// divider and text are hidden.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility (View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility (View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText (artist);
						artistTextView.setVisibility (View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility (View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility (View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility (View.GONE);
					}
				}

				// Status from the cache comes first; the player-state block below may then
				// overwrite it.
				this.updateStatusFor (item.uri);

				// Keep the download progress bar visible while the file is being downloaded

				if ((this.cacheService != null ? this.cacheService.getState (item.uri) : CacheState.NONE) != CacheState.DOWNLOADING) {
					this.hideDownloadProgress();
				}

				// Shows the saved position before the player state is applied, so a track that is
				// not playing still opens where it was left.
				this.restoreProgress (item.uri);

				int durationInSeconds = item.duration;
				String durationText;

				// Duration is in seconds and the seek bar max is set in milliseconds: 90 s gives a
				// max of 90000. A non-positive duration leaves both the total time and the max as
				// they were.
				if (durationInSeconds > 0) {
					durationText = FormatUtils.formatDuration (durationInSeconds);
					this.setTotalTime (durationText);

					if (this.getSeekBar() != null) {
						seekBar.setMax (durationInSeconds * 1000);
					}
				}

				this.updateGotoCurrentItem();
				this.updateMenuItems();

				// Refresh the player status
				if (this.audioService != null) {
					this.updatePlayPauseButtons (this.audioService.isPlaying());

					AudioService.AudioState state = this.audioService.getState();

					// Playing resumes seek updates and shows the cache-derived status, Paused
					// blinks the time, Stopped zeroes the bar, and Preparing shows buffering only
					// for remote items that are not cached.
					if (state == AudioService.AudioState.Playing) {
						this.updateSeekBar();
						this.stopBlinking();
						CacheState cacheStatus = this.resolveCacheStatus (this.getCurrentTrackUri(), CacheState.PLAYING);
						this.setStatusText (cacheStatus);
					} else if (state == AudioService.AudioState.Paused) {
						this.startBlinking();
						this.setStatusText (CacheState.PAUSED);
					} else if (state == AudioService.AudioState.Stopped) {
						this.resetSeekBar();
						this.stopBlinking();

						CacheState cacheStatus = this.resolveCacheStatus (this.getCurrentTrackUri(), CacheState.STOPPED);
						this.setStatusText (cacheStatus);
					} else if (state == AudioService.AudioState.Preparing) {
						this.stopBlinking();

						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem (this.trackIndex);

							if ((audioItem != null) && audioItem.isRemote()) {
								// A cached remote file plays from local storage, so no buffering
								// message is shown for it.
								if ((cacheService == null) || (!cacheService.isCached (audioItem.uri))) {
									this.setStatusMessage (this.getString (R.string.buffering));
								}
							}
						}
					}
				}

				this.getActivityTitleForAnalytics();
				String activityTitle = "Podcast (" + AnalyticsIds.getAnalyticsName (this, this.analyticsId) + ")";
			}
		}
	}

	/**
	 * Acts only when the service holds this playlist and sits on trackIndex, so pausing from this
	 * screen never affects another episode. The cache state is marked PAUSED first, then the PAUSE
	 * action is delivered through startService.
	 */
	private void pausePlayback() {
		final boolean isPlaying = ((this.audioService != null) &&
								   (this.playlist != null) &&
								   this.playlist.isSamePlaylist (this.audioService.getPlaylist()) &&
								   (this.audioService.currentIndex == this.trackIndex));

		if (isPlaying) {
			// Tell the service to pause the audio stream

			if (this.cacheService != null) {
				this.cacheService.setState (this.getCurrentTrackUri(), CacheState.PAUSED);
			}

			startService (new Intent ("com.pelvemex.JWPodEN.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * True whether the track is playing, paused or preparing; callers test isPlaying or isPaused
	 * separately.
	 */
	private boolean isCurrentTrackActive() {
		final boolean isActive = ((this.audioService != null) &&
								  (this.playlist != null) &&
								  this.playlist.isSamePlaylist (audioService.getPlaylist()) &&
								  (this.audioService.currentIndex == this.trackIndex));

		return isActive;
	}

	/**
	 * Null and empty URIs never match, so events without a file, or a screen without a track, are
	 * ignored.
	 */
	private boolean isSameTrack (final String uri) {
		final boolean result = ((uri != null) &&
								(uri.length() > 0) &&
								uri.equals (this.getCurrentTrackUri()));

		return result;
	}

	/**
	 * Weaker than isCurrentTrackActive: the service may be on any track of this playlist.
	 */
	private boolean isPlaylistActive() {
		final boolean isActive = ((this.audioService != null) &&
								  (this.playlist != null) &&
								  this.playlist.isSamePlaylist (this.audioService.getPlaylist()));

		return isActive;
	}

	/**
	 * False while the cache service is unbound, so no cancel option is offered then.
	 */
	private boolean isQueuedOrDownloading (final String uri) {
		boolean result = false;

		if (this.cacheService != null) {
			CacheState cacheState = this.cacheService.getState (uri);
			result = ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING));
		}

		return result;
	}

	/**
	 * Returns 0 when the seek bar is missing; the value goes out as SEEK_TO and is also stored as
	 * saved progress.
	 */
	private int getSeekPosition() {
		int result = 0;

		if (this.getSeekBar() != null) {
			result = seekBar.getProgress();
		}

		return result;
	}

	/**
	 * Only positive saved positions are applied; a position of 0 leaves the bar where it is.
	 * Nothing happens until the cache service is bound.
	 */
	private void restoreProgress(final String uri) {
		if (cacheService != null) {
			int position = this.cacheService.getProgress (uri);

			if (position > 0) {
				final SeekBar control = this.getSeekBar();

				if (control != null) {
					this.seekBar.setProgress (position);
					this.setCurrentTime (FormatUtils.formatTime (position));
				}
			}
		}
	}

	/**
	 * False while the cache is unbound; otherwise true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, e.g. NONE or CANCELLED.
	 */
	private boolean canDownload (final String uri) {
		boolean result = false;

		if (this.cacheService != null) {
			CacheState cacheState = this.cacheService.getState (uri);

			result = ((cacheState != CacheState.QUEUED) && (cacheState != CacheState.DOWNLOADING) && (cacheState != CacheState.DOWNLOADED) && (cacheState != CacheState.PLAYING));
		}

		return result;
	}

	/**
	 * Leaves the status line untouched while the cache service is unbound.
	 */
	private void updateStatusFor (String uri) {
		if (this.cacheService != null) {
			CacheState cacheState = this.cacheService.getState (uri);

			this.setStatusText (cacheState);
		}
	}

	/**
	 * Lazy accessor; callers then use the seekBar field directly, which is set once this returns
	 * non-null.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById (R.id.seekbar);
		}

		return this.seekBar;
	}

	/**
	 * The time is made visible after stopping, so a tick that hid it does not leave it hidden.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * Requires currentTimeText to have been fetched by setCurrentTime; otherwise blinking is
	 * skipped silently.
	 */
	private void startBlinking() {
		if ((this.blinkTimer != null) && (this.currentTimeText != null)) {
			this.blinkTimer.start();
			this.currentTimeText.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * Zeroes both the bar and the elapsed label, e.g. when the service reports Stopped.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById (R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress (0);
		}

		this.setCurrentTime ("0:00");
	}

	private void updateSeekBar() {
		// Prepares the seek bar and time indicators: if the service is playing this track,
		// they follow the service; otherwise the saved position of the track is shown.
		// The periodic update is only started while the player is playing.

		this.seekBar = (SeekBar) this.findViewById (R.id.seekbar);

		// The seek bar is fetched again on every call because onStop clears it. Without both the
		// view and a bound service, nothing is changed.
		if ((this.seekBar != null) && (this.audioService != null)) {
			final boolean isSamePlaylist = ((this.playlist != null) && this.playlist.isSamePlaylist (this.audioService.getPlaylist()));
			final boolean isSameTrack = (isSamePlaylist && (this.audioService.currentIndex == this.trackIndex));

			if (this.audioService.isPrepared() && isSameTrack) {
				// Set seek bar and time indicators

				final int duration = this.audioService.getDuration();
				final int position = this.audioService.getPosition();

				// Seek bar units are the service's duration and position units. The same scale is
				// used in loadTrack, where max is duration * 1000.
				seekBar.setMax (duration);

				String positionText;

				// Zero or negative positions are shown as the start.
				if (position > 0) {
					seekBar.setProgress (position);
					positionText = FormatUtils.formatTime (position);
				} else {
					seekBar.setProgress (0);
					positionText = "0:00";
				}

				this.setCurrentTime (positionText);

				String durationText;

				if (duration > 0) {
					durationText = FormatUtils.formatTime (duration);
				} else {
					durationText = "0:00";
				}

				this.setTotalTime (durationText);

				// The one-second seekUpdater loop starts only while playing; when paused the bar
				// stays at the last position.
				if (this.audioService.isPlaying()) {
					seekBar.postDelayed (this.seekUpdater, 1000);
				}
			} else {
				// Another track or nothing is playing: show the saved position of the current file

				AudioItem playItem = (this.playlist != null) ? this.playlist.getItem (this.trackIndex) : null;

				// Without the cache service or an item, the bar is zeroed but the time label keeps
				// its text.
				if ((this.cacheService != null) && (playItem != null)) {
					final int cachedPosition = this.cacheService.getProgress (playItem.uri);

					if (cachedPosition > 0) {
						seekBar.setProgress (cachedPosition);
						this.setCurrentTime (FormatUtils.formatTime (cachedPosition));
					} else {
						seekBar.setProgress (0);
						this.setCurrentTime ("0:00");
					}
				} else {
					seekBar.setProgress (0);
				}
			}

			// Reinstalled on each call, and it reacts only to user drags. Dragging seeks the
			// service only when it is on this track; the saved progress is what a later play picks
			// up through getSeekPosition.
			this.seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						final boolean isSamePlaylist = ((playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist()));
						final boolean isSameTrack = (isSamePlaylist && (audioService.currentIndex == trackIndex));

						if (isSameTrack) {
							audioService.seekTo (progress);
						}

						// Always update the time text and the saved position, even if this track is not playing

						setCurrentTime (FormatUtils.formatTime (progress));

						if (cacheService != null) {
							cacheService.setProgress (getCurrentTrackUri(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch (SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch (SeekBar seekBar) {
				}
			});

			// Pause is shown only when the service plays this exact track; any other case shows
			// play.
			this.updatePlayPauseButtons (this.audioService.isPlaying() && isSameTrack);
		}
	}

	/**
	 * Builds the listeners, both service connections and the two runnables before onCreate; they
	 * read activity fields when invoked, not when built.
	 */
	public Podcast33147_Episode() {
		this.audioReceiver = null;
		this.cacheReceiver = null;
		this.downloadReceiver = null;

		this.audioBound = false;
		this.audioBindRequested = false;

		this.cacheBound = false;
		this.cacheBindRequested = false;

		this.playlist = null;
		this.playListener = new PlayClickListener();
		this.pauseListener = new PauseClickListener();

		// Definition of the ServiceConnection to bind/unbind from the AudioService
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected (ComponentName name, IBinder service) {
				// The binder exposes the service through serviceRef; a null result leaves
				// audioBound false and the screen unchanged.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceRef.get();

				if (audioService == null) {
					return;
				}

				audioBound = true;

				// Runs first so the controls reflect any playback already in progress before the
				// playlist is reconciled.
				Podcast33147_Episode.this.updateSeekBar();

				if (playlist != null) {
					// A playlist was set: check if the service is already playing it

					Playlist svcPlaylist = audioService.getPlaylist();

					// An empty or missing service playlist takes this one. playerType 2 is the
					// value matched later by getPlayerType() and by PLAYER_TYPE in
					// broadcasts.
					if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist (svcPlaylist)) {
						// Same playlist: the screen adopts the service's instance so later
						// getCurrentIndex calls see the service's position.
						playlist = svcPlaylist;
					} else if (!((svcPlaylist.state == AudioService.AudioState.Preparing) || (svcPlaylist.state == AudioService.AudioState.Playing) || (svcPlaylist.state == AudioService.AudioState.Paused))) {
						// The service is not busy with another playlist: hand it this one

						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					}

					// Menu visibility depends on the service's playlist, which the branches above
					// may have just changed.
					Podcast33147_Episode.this.supportInvalidateOptionsMenu();

					// Returning to a paused track of this playlist restarts blinking so the paused
					// state shows again.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.currentState == AudioService.AudioState.Paused)) {
						AudioItem item = playlist.getCurrentItem();

						if ((item != null) && item.isSameItem (audioService.getCurrentItem())) {
							startBlinking();
						}
					}

					// A screen that already has a playlist never adopts the service's playlist.
					return;
				}

				// No playlist: use the one from the service if it was started by a player of this type
				// and belongs to this activity

				Playlist svcPlaylist = audioService.getPlaylist();

				// The service's playlist is adopted only if it is non-empty, was started by player
				// type 2 and is owned by this class (exact name, or a name containing ownerName);
				// then the service's current track is shown.
				if ((svcPlaylist != null) && (svcPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					String currentClass = getClass().getName();

					if (currentClass.equals (svcPlaylist.ownerClassName) || (currentClass.contains (svcPlaylist.ownerName))) {
						playlist = svcPlaylist;

						loadTrack (playlist.getCurrentIndex());
					}
				}
			}

			@Override
			public final void onServiceDisconnected (ComponentName name) {
				// Clears the reference so later calls fall into their unbound paths;
				// audioBindRequested stays set.
				audioBound = false;
				audioService = null;
			}
		};

		// Definition of the ServiceConnection to bind/unbind from the cache service

		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected (ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				// cacheBound is set even if the reference is null, unlike the audio connection.
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;

				if (cacheService != null) {
					// Selects audio_cache.dat, then calls loadAndMerge with this podcast's cache
					// file; onStart repeats the pair when already bound, and the LOADED receiver
					// reacts to either name.
					cacheService.setCurrentFile ("audio_cache.dat");
					cacheService.loadAndMerge ("Podcast33147_cache.dat");

					if (playlist != null) {
						// With trackIndex -1 there is no item, and only the menu update below
						// runs.
						final AudioItem item = playlist.getItem (trackIndex);

						if (item != null) {
							Podcast33147_Episode.this.updateStatusFor (item.uri);

							// Don't restore the saved position if this track is the one currently playing

							boolean playingSameTrack = false;

							if (audioService != null) {
								playingSameTrack = (playlist.isSamePlaylist (audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
							}

							if (!playingSameTrack) {
								Podcast33147_Episode.this.restoreProgress (item.uri);
							}
						}

						// Update the menu options after service becomes available.

						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			}

			@Override
			public final void onServiceDisconnected (ComponentName name) {
				cacheBound = false;
				cacheService = null;
			}
		};

		// Each tick shows or hides the elapsed time according to blinkVisible and then flips it,
		// so successive ticks alternate.
		this.blinkTimer = new BlinkTimer (new Runnable() {
			@Override
			public final void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
					Podcast33147_Episode.this.blinkVisible = !Podcast33147_Episode.this.blinkVisible;
				}
			}
		});

		// Updates the seek bar every second while playing

		this.seekUpdater = new Runnable() {
			@Override
			public final void run() {
				// The loop ends once the seek bar reference is cleared or the service is neither
				// playing nor paused; while paused it updates once without posting again.
				if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
					final boolean isSamePlaylist = ((playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist()));
					final boolean isSameTrack = (isSamePlaylist && (audioService.currentIndex == trackIndex));

					// For another track the bar is left alone, but the loop keeps running while
					// the service plays.
					if (isSameTrack) {
						int position = audioService.getPosition();

						if (position > 0) {
							seekBar.setProgress (position);
							setCurrentTime (FormatUtils.formatTime (position));
						} else {
							seekBar.setProgress (0);
							setCurrentTime ("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed (seekUpdater, 1000);
					}
				}
			}
		};
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance (this);

		this.setToolbarTitle (R.string.Podcast33147_activity_title);

		// The stub is replaced by episode_controls; NO_ID lets the inflated root keep its own id.
		// If inflation yields nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub) this.findViewById (R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource (R.layout.episode_controls);
			controlsStub.setInflatedId (View.NO_ID);

			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility (View.GONE);
			}
		}

		// Register a context menu for the media controls

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById (R.id.play);
		}

		// A long press on play, pause or the container opens the menu built in
		// onCreateContextMenu.
		if (this.playButton != null) {
			this.playButton.setOnClickListener (this.playListener);
			this.registerForContextMenu (this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById (R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener (this.pauseListener);
			this.registerForContextMenu (this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById (R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.registerForContextMenu (this.buttonsView);
		}

		// Retrieve analytics ID for this activity
		if (this.analyticsId == -1) {
			// Looked up once per instance; later calls keep the stored id.
			this.analyticsId = AnalyticsIds.getAnalyticsId (this, "com.pelvemex.JWPodEN.Podcast33147");
		}

		if (savedInstanceState != null) {
			// Restore the track shown before the activity was recreated

			this.trackIndex = savedInstanceState.getInt ("Track");

			if ((this.playlist != null) && (this.trackIndex != -1)) {
				this.loadTrack (this.trackIndex);
			}
		}

		if ((this.playlist != null) && (this.trackIndex == -1)) {
			Intent intent = this.getIntent();

			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
				this.playlist = Podcast33147_PlaylistManager.getCurrentPlaylist();
				this.loadTrack (intentTrackIndex);
			}
		}

		// onDelayedAdLoad repeats this load into the same layout.
		AdManager.loadAd (this, (LinearLayout) this.findViewById (R.id.contentAdLayout));

		// Hardware volume buttons control the media volume
		this.setVolumeControlStream (AudioManager.STREAM_MUSIC);

		this.applyToolbarColor (-1);	// Load the theme color
	}

	/**
	 * Full recomputation each time the menu is prepared, as opposed to the change-only
	 * updateMenuItems.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		if (this.gotoCurrentTrackItem != null) {
			if ((this.playlist != null) && (this.audioService != null)) {
				final boolean isSamePlaylist = this.playlist.isSamePlaylist (this.audioService.getPlaylist());
				int currentItemIndex = this.playlist.getCurrentIndex();
				// Visible when the service shares the playlist and its current index is set and
				// differs from trackIndex.
				boolean visible = (isSamePlaylist && (currentItemIndex != -1) && (currentItemIndex != this.trackIndex));

				this.gotoCurrentTrackItem.setVisible (visible);
			} else {
				this.gotoCurrentTrackItem.setVisible (false);
			}
		}

		if (downloadsEnabled && (this.cacheService != null) && (this.playlist != null)) {
			String uri = this.getCurrentTrackUri();
			AudioItem item = this.playlist.getItem (this.trackIndex);
			// Same cacheable rule as updateMenuItems: remote and not cached.
			final boolean isCacheable = ((item != null) && item.isRemote() && (!this.cacheService.isCached (uri)));

			if (this.downloadItem != null) {
				this.downloadItem.setVisible (isCacheable && this.canDownload (uri));
			}

			if (this.cancelDownloadItem != null) {
				// Cancel covers both QUEUED and DOWNLOADING here.
				this.cancelDownloadItem.setVisible (isCacheable && this.isQueuedOrDownloading (uri));
			}

			if (deleteItem != null) {
				this.deleteItem.setVisible (this.cacheService.isCached (this.getCurrentTrackUri()));
			}
		} else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible (false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible (false);
			}

			if (deleteItem != null) {
				this.deleteItem.setVisible (false);
			}
		}

		return super.onPrepareOptionsMenu (menu);
	}

	/**
	 * Captures the item references used by the incremental updates, then applies the share
	 * setting. The base overload's result decides whether the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate (R.menu.podcast_episode_options_menu, menu);

		this.gotoCurrentTrackItem = menu.findItem (R.id.goto_current_track);
		this.downloadItem = menu.findItem (R.id.download);
		this.cancelDownloadItem = menu.findItem (R.id.cancel_download);
		this.deleteItem = menu.findItem (R.id.delete);

		if (this.showShareItem) {
			MenuItem item = menu.findItem (R.id.share);

			if (item != null) {
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}

		boolean result = super.onCreateOptionsMenu (inflater, menu, true);

		return result;
	}

	/**
	 * Share and preferences break to the shared startActivity call at the end; every other item
	 * returns early.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// STOP goes out whenever the service holds this playlist, even if it plays another
			// track of it.
			case R.id.stop:
				if (this.isPlaylistActive()) {
					startService (new Intent ("com.pelvemex.JWPodEN.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}

				return true;

			// Seeks the service to 0 and zeroes the saved progress of the playlist's current item,
			// which may differ from the shown track; the seek bar is reset only when the shown
			// track is the active one.
			case R.id.rewind:
				if (this.isPlaylistActive()) {
					this.audioService.seekTo (0);

					if ((this.cacheService != null) && (this.playlist != null)) {
						AudioItem currentItem = this.playlist.getCurrentItem();

						if (currentItem != null) {
							this.cacheService.setProgress (currentItem.uri, 0);
						}
					}

					if ((this.getSeekBar() != null) && this.isCurrentTrackActive()) {
						this.seekBar.setProgress (0);
						this.setCurrentTime ("0:00");
					}
				}

				return true;

			// Jumps to the playlist's current index; otherwise a toast explains whether the index
			// or the playlist is missing.
			case R.id.goto_current_track: {
				int msgId;

				if (this.playlist != null) {
					int currentItemIndex = this.playlist.getCurrentIndex();

					if (currentItemIndex != -1) {
						this.loadTrack (currentItemIndex);
						return true;
					}

					msgId = R.string.no_current_track;
				} else {
					msgId = R.string.error_no_playlist;
				}

				Toast.makeText (this, msgId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.download:
				// With the cache bound the download is queued directly; otherwise a DOWNLOAD
				// intent starts the cache service with the URI and autoplay off.
				if (cacheService != null) {
					this.cacheService.queueDownloadDefault (this.getCurrentTrackUri(), false);
				} else {
					Intent downloadIntent = new Intent ("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra ("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentTrackUri());
					downloadIntent.putExtra ("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
					this.startService (downloadIntent);
				}

				return true;

			case R.id.cancel_download:
				// Without a bound cache service, cancel does nothing.
				if (this.cacheService != null) {
					this.cacheService.cancelDownload (this.getCurrentTrackUri());
				}

				return true;

			case R.id.delete:
				// Same split as download: direct call when bound, otherwise a DELETE intent.
				if (cacheService != null) {
					cacheService.deleteFile (this.getCurrentTrackUri());
				} else {
					Intent deleteIntent = new Intent ("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra ("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentTrackUri());
					this.startService (deleteIntent);
				}

				return true;

			// Builds "title (author, album, date) uri"; for example, title "Episode 5", author
			// "Host" and a parseable date give "Episode 5 (Host, short date) uri". Empty parts are
			// skipped, and a pubDate that does not parse is left out.
			case R.id.share: {
				String message = "";
				String sharedText = this.getTitle().toString();

				if (this.playlist != null) {
					AudioItem currentItem = this.playlist.getItem (this.trackIndex);

					if (currentItem != null) {
						String titleText = currentItem.title;
						String author = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.pubDate;
						boolean hasAuthor = ((author != null) && (author.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));

						if (hasAuthor || hasAlbum || hasPubDate) {
							// Append author, album and publication date between parentheses

							titleText += " (";

							if (hasAuthor) {
								titleText += author;

								if (hasAlbum) {
									titleText += ", " + album;
								}

								if (hasPubDate) {
									Date date = DateParser.parse (pubDate);

									if (date != null) {
										titleText += ", " + DateUtils.formatDateTime (this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								titleText += album;

								if (hasPubDate) {
									Date date = DateParser.parse (pubDate);

									if (date != null) {
										titleText += ", " + DateUtils.formatDateTime (this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse (pubDate);

								if (date != null) {
									titleText += DateUtils.formatDateTime (this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							titleText += ")";
						}

						message = titleText;
						message += " ";
						message += currentItem.uri;
					}

					// With a playlist but no item at trackIndex, the message stays empty; without
					// a playlist the window title is shared.
					sharedText = message;
				}

				// Share the text
				intent = new Intent (Intent.ACTION_SEND);
				intent.setType ("text/plain");
				// The text is wrapped in the listening_to string before it is sent.
				intent.putExtra (Intent.EXTRA_TEXT, this.getString (R.string.listening_to, sharedText));

				break;
			}

			case R.id.preferences:
				// Preferences also set the play mode that onStart reads.
				intent = new Intent (Podcast33147_Episode.this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected (item);
		}

		this.startActivity (intent);
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView (R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegated to the shared checker with the "material" key.
		final boolean result = parentHelper.isReachable (this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady (final int swatch, final int textColor) {
		// -1 means no swatch, so backgrounds are left alone; the text color is still applied and,
		// if it is -1 too, falls back to the theme.
		if (swatch != -1) {
			this.swatchColor = swatch;

			LinearLayout audioIndicators = (LinearLayout) this.findViewById (R.id.music_controls);

			if (audioIndicators != null) {
				audioIndicators.setBackgroundColor (this.swatchColor);
			}

			LinearLayout metadata = (LinearLayout) this.findViewById (R.id.episode_header);

			if (metadata != null) {
				metadata.setBackgroundColor (this.swatchColor);
			}
		}

		this.applyToolbarColor (textColor);
	}

	/**
	 * Ids 11 to 19 are the ones added in onCreateContextMenu. Cases that break reach the analytics
	 * call and return true; the rest return directly.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case 11: {	// DOWNLOAD_AND_PLAY
				if (this.playlist != null) {
					AudioItem currentItem = this.playlist.getItem (this.trackIndex);

					if (currentItem != null) {
						// A request code from RequestCodes.next() is used for the play
						// PendingIntent; with or without a bound cache, the request carries
						// autoplay true and that callback.
						int requestCode = RequestCodes.next();
						PendingIntent callback = Podcast33147.createPlayPendingIntent (this, this.playlist, this.trackIndex, currentItem.title, requestCode);

						if (this.cacheService != null) {
							this.cacheService.queueDownload (this.getCurrentTrackUri(), false, true, callback);
						} else {
							Intent intent = new Intent ("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra ("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentTrackUri());
							intent.putExtra ("com.pelvemex.JWPodEN.extra.AUTOPLAY", true);
							intent.putExtra ("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT", callback);

							this.startService (intent);
						}

						// The break is reached only when an item exists; otherwise the case
						// returns true without the analytics call.
						break;
					}
				}

				return true;
			}

			case 12: {	// DOWNLOAD
				if (this.cacheService != null) {
					this.cacheService.queueDownloadDefault (this.getCurrentTrackUri(), false);
				} else {
					Intent intent = new Intent ("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra ("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentTrackUri());
					intent.putExtra ("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
					this.startService (intent);
				}

				return true;
			}

			case 13:	// CANCEL_DOWNLOAD
				if (this.cacheService != null) {
					this.cacheService.cancelDownload (this.getCurrentTrackUri());
				}

				return true;

			case 14:	// STREAM
				// Streams regardless of the preference mode.
				this.playWithMode (PlayMode.STREAM);
				break;

			case 15:	// START_TRACK
				// Uses the preference mode, like the play button.
				this.playWithMode (this.playMode);
				break;

			case 16: {	// PAUSE_TRACK
				// Pause only the current track if it's playing
				if (this.isCurrentTrackActive()) {
					this.pausePlayback();
				}

				return true;
			}

			case 17: {	// STOP_TRACK
				if (this.isPlaylistActive()) {
					Intent intent = new Intent ("com.pelvemex.JWPodEN.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService (intent);
				}

				return true;
			}

			case 18:	// REWIND
				// Same as the rewind options item: the service and the playlist's current item are
				// reset, and the bar only for the active track.
				if (this.isPlaylistActive()) {
					this.audioService.seekTo (0);

					if (this.cacheService != null && this.playlist != null) {
						AudioItem currentItem = this.playlist.getCurrentItem();

						if (currentItem != null) {
							this.cacheService.setProgress (currentItem.uri, 0);
						}
					}

					if ((this.getSeekBar() != null) && this.isCurrentTrackActive()) {
						this.seekBar.setProgress (0);
						this.setCurrentTime ("0:00");
					}
				}

				return true;

			case 19:	// DELETE
				if (this.cacheService != null) {
					this.cacheService.deleteFile (this.getCurrentTrackUri());
				} else {
					Intent intent = new Intent ("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra ("com.pelvemex.JWPodEN.extra.FROM_URI", this.getCurrentTrackUri());
					this.startService (intent);
				}

				return true;

			default:
				return super.onContextItemSelected (item);
		}

		this.getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Items are added only when both the cache service and a playlist exist; otherwise the menu
	 * has only its header. Remote uncached items get download, cancel, stream, pause and stop
	 * choices; other items get play, pause and stop. Rewind needs positive progress and delete
	 * needs a cached file.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu (menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle (R.string.audio_context_menu_title);

		if ((this.cacheService != null) && (this.playlist != null)) {
			AudioItem item = this.playlist.getItem (this.trackIndex);
			final boolean isCacheable = ((item != null) && item.isRemote() && (!this.cacheService.isCached (this.getCurrentTrackUri())));

			if (isCacheable) {
				if (downloadsEnabled && this.canDownload (this.getCurrentTrackUri())) {
					addMenuItem (menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem (menu, 12, R.string.audio_context_menu_download);
				}

				if (this.isQueuedOrDownloading (this.getCurrentTrackUri())) {
					addMenuItem (menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheState cacheState;
				final String uri = this.getCurrentTrackUri();
				boolean streamable = false;

				if (this.cacheService != null) {
					cacheState = this.cacheService.getState (uri);
					// Stream is offered only for states other than STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING and PAUSED.
					streamable = ((cacheState != CacheState.STREAMING) && (cacheState != CacheState.DOWNLOADING) && (cacheState != CacheState.DOWNLOADED) && (cacheState != CacheState.PLAYING) && (cacheState != CacheState.PAUSED));
				}

				if (streamable) {
					addMenuItem (menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause only when this track is active and playing.
				if (this.isCurrentTrackActive()) {
					if (this.audioService.isPlaying()) {
						addMenuItem (menu, 16, R.string.audio_context_menu_pause);
					}
				}

				if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItem (menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// isCurrentTrackActive is false without a service, so the || short-circuits and
				// Play is added without reading audioService.
				if (this.audioService == null) {
					if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
						addMenuItem (menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
						addMenuItem (menu, 15, R.string.audio_context_menu_play);
					}

					if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
						addMenuItem (menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem (menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Reads the cached field, so no rewind is offered until something has fetched the seek
			// bar again after onStop.
			if (this.seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem (menu, 18, R.string.audio_context_menu_rewind);
				}
			}

			if (this.cacheService.isCached (this.getCurrentTrackUri())) {
				addMenuItem (menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already present, so the same choice is never added twice.
	 */
	private static void addMenuItem (ContextMenu menu, int id, int titleId) {
		MenuItem existingItem = menu.findItem (id);

		if (existingItem == null) {
			menu.add (Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * Does nothing unless the playlist validates trackIndex. If bound, the service gets this
	 * playlist, player type 2 and play-when-ready before any intent is sent. Assets, local files
	 * and live streams play directly; remote items play from cache, stream, or are downloaded with
	 * autoplay, depending on the cache and playMode.
	 */
	private void playWithMode (final PlayMode playMode) {
		if ((this.playlist != null) && this.playlist.isValid (this.trackIndex)) {
			// Hand the playlist to the audio service

			if (this.audioService != null) {
				this.audioService.setPlaylist (this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setPlayWhenReady (true);
			}

			final AudioItem item = this.playlist.getItem (this.trackIndex);
			Intent intent;

			if ((item != null) && (item.isAsset() || item.isLocal() || item.streamInfo.isLive())) {
				// Each PLAY intent carries trackIndex, player type 2 and the current seek bar
				// position; the same position is also stored as saved progress.
				intent = new Intent ("com.pelvemex.JWPodEN.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				intent.putExtra ("com.pelvemex.JWPodEN.extra.TRACK_INDEX", this.trackIndex);
				intent.putExtra ("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
				final int seekPosition = this.getSeekPosition();
				intent.putExtra ("com.pelvemex.JWPodEN.extra.SEEK_TO", seekPosition);

				if (this.cacheService != null) {
					this.cacheService.setProgress (item.uri, seekPosition);
				}

				this.setStatusText (CacheState.PLAYING);
				this.startPlaybackService (intent);
			} else if ((item != null) && item.isRemote()) {
				// Cacheable item: play it from the cache if it's there, otherwise stream or download it

				if (cacheService == null) {
					// Without the cache service, an uncached remote item cannot be resolved, so
					// only a toast is shown.
					Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				} else if (cacheService.isCached (item.uri)) {
					// Load audio from cache
					intent = new Intent ("com.pelvemex.JWPodEN.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra ("com.pelvemex.JWPodEN.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra ("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
					final int seekPosition = this.getSeekPosition();
					intent.putExtra ("com.pelvemex.JWPodEN.extra.SEEK_TO", seekPosition);
					this.cacheService.setProgress (item.uri, seekPosition);

					CacheState cacheState = CacheState.PLAYING;

					if (this.audioService != null) {
						// STREAMING is shown only when the service is already on this track and
						// streaming; otherwise PLAYING.
						final boolean isStreaming = (this.isSameTrack (this.audioService.getCurrentItem().uri) && this.audioService.isStreaming());

						cacheState = isStreaming ? CacheState.STREAMING : CacheState.PLAYING;
					}

					this.setStatusText (cacheState);
					this.startPlaybackService (intent);
				} else {
					// Item not in cache: stream or download it
					if (playMode == PlayMode.STREAM) {
						intent = new Intent ("com.pelvemex.JWPodEN.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra ("com.pelvemex.JWPodEN.extra.TRACK_INDEX", this.trackIndex);
						intent.putExtra ("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
						final int seekPosition = this.getSeekPosition();
						intent.putExtra ("com.pelvemex.JWPodEN.extra.SEEK_TO", seekPosition);
						this.cacheService.setProgress (item.uri, seekPosition);

						CacheState cacheState = CacheState.STREAMING;

						if (this.audioService != null) {
							// PLAYING replaces STREAMING only when the service is already on this
							// track and plays a cached file.
							final boolean isPlaying = (this.isSameTrack (this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCachedFile());

							cacheState = isPlaying ? CacheState.PLAYING : CacheState.STREAMING;
						}

						this.setStatusText (cacheState);
						this.startPlaybackService (intent);
					} else {
						// Download mode: nothing is queued if the cache already reports QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING.
						boolean canDownload = this.canDownload (item.uri);

						if (canDownload) {
							String uri = item.uri;

							if ((uri != null) && (uri.length() > 0)) {
								if (StorageUtils.isExternalStorageAvailable()) {
									// Save the playback offset for the item before it is downloaded

									final int seekPosition = this.getSeekPosition();
									this.cacheService.setProgress (item.uri, seekPosition);

									// Autoplay with the play intent, as context item 11 does. A
									// result of false means the download was not queued.
									PendingIntent callback = Podcast33147.createPlayPendingIntent (this, this.playlist, this.trackIndex, item.title, RequestCodes.next());
									boolean requested = this.cacheService.queueDownload (uri, false, true, callback);

									if (!requested) {
										Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	private void startPlaybackService (final Intent intent) {
		// Start the service so it keeps playing when the activity goes away, and bind to it

		startService (intent);

		// Binding uses the PLAY intent itself. When already bound no connection callback will
		// come, so the seek bar is refreshed right away.
		if (!this.audioBound) {
			this.audioBindRequested = true;
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// The service is already bound: update the seek bar immediately

			Podcast33147_Episode.this.updateSeekBar();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent (Intent intent) {
		// Switch to the current playlist and show the requested track

		if (intent != null) {
			// Stored so a later onStart with no trackIndex reads the new TRACK_INDEX.
			this.setIntent (intent);

			Playlist playlist = Podcast33147_PlaylistManager.getCurrentPlaylist();

			// The current playlist is kept if the manager has none.
			if (playlist != null) {
				this.playlist = playlist;
			}

			final int currentTrack = intent.getIntExtra ("TRACK_INDEX", -1);

			// Without a TRACK_INDEX extra the screen keeps the episode it shows.
			if (currentTrack != -1) {
				this.loadTrack (currentTrack);
			}
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);

		// Save activity state
		outState.putInt ("Track", this.trackIndex);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		this.finish();

		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the ad into the same layout as onCreate.
		AdManager.loadAd (this, (LinearLayout) this.findViewById (R.id.contentAdLayout));
	}

	/**
	 * Order matters: the playlist and track come first so connection callbacks find them, then the
	 * play mode, bindings and receivers. updateSeekBar at the end does nothing until the audio
	 * service has connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (this.playlist == null) {
			this.playlist = Podcast33147_PlaylistManager.getCurrentPlaylist();
		}

		final boolean hasPlaylist = (this.playlist != null);

		if (hasPlaylist) {
			int trackIndex = -1;

			// An index already set (restored or previously loaded) takes priority over the launch
			// intent's TRACK_INDEX.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				this.loadTrack (trackIndex);
			} else {
				Intent intent = this.getIntent();

				if (intent != null) {
					trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);

					if (trackIndex != -1) {
						this.loadTrack (trackIndex);
					}
				}
			}
		}

		// Refresh default play mode from preferences
		this.playMode = PodcastPreferences.getDefaultPlayMode (this);

		// Bind to the audio service

		if (!audioBound) {
			// The audio service is only bound here with BIND_AUTO_CREATE, not started, so it stops
			// with the binding unless a PLAY intent started it.
			if (!audioBindRequested) {
				this.audioBindRequested = true;

				Intent audioIntent = new Intent ("com.pelvemex.JWPodEN.audio.action.START", null, this.getApplicationContext(), AudioService.class);
				audioIntent.putExtra ("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);

				bindService (audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound) {
			if (!cacheBindRequested) {
				this.cacheBindRequested = true;

				// The cache service is both started and bound, so it keeps running after onStop
				// unbinds it.
				Intent cacheIntent = new Intent ("com.pelvemex.JWPodEN.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
				this.startService (cacheIntent);
				bindService (cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (this.cacheService != null) {
			// Reload the cache files to recover the current state

			this.cacheService.setCurrentFile ("audio_cache.dat");
			this.cacheService.loadAndMerge ("Podcast33147_cache.dat");
		}

		// The null check on each receiver field stops a second registration if onStart runs
		// without an onStop in between.
		if (this.audioReceiver == null) {
			IntentFilter audioReceiverIntentFilter = new IntentFilter ("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED");
			audioReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED");
			audioReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED");
			audioReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.broadcast.ERROR");
			audioReceiverIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();

			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver (this.audioReceiver, audioReceiverIntentFilter);
			}
		}

		if (this.downloadReceiver == null) {
			IntentFilter downloadReceiverIntentFilter = new IntentFilter ("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADED");
			downloadReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS");
			downloadReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED");
			downloadReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR");
			downloadReceiverIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			this.downloadReceiver = new FileDownloaderReceiver();

			if (this.downloadReceiver != null) {
				this.broadcastManager.registerReceiver (this.downloadReceiver, downloadReceiverIntentFilter);
			}
		}

		if (this.cacheReceiver == null) {
			IntentFilter cacheReceiverIntentFilter = new IntentFilter ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE");
			cacheReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED");
			cacheReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED");
			cacheReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR");
			cacheReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED");
			cacheReceiverIntentFilter.addAction ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING");
			cacheReceiverIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			this.cacheReceiver = new AudioCacheServiceReceiver();

			if (this.cacheReceiver != null) {
				this.broadcastManager.registerReceiver (this.cacheReceiver, cacheReceiverIntentFilter);
			}
		}

		// Brings the controls in line with the service if it is already bound.
		this.updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Mirror of onStart: stop blinking, save the cache, unbind and unregister, and drop cached
	 * views that onStart fetches again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.stopBlinking();

		// Save pending cache changes
		AudioCacheService.requestSave (this, this.cacheService);

		// Unbind from the services; playback goes on in the background

		if (this.audioBound || this.audioBindRequested) {
			// Unbinds whenever a bind was requested, even if the connection never arrived, so the
			// pending binding is released.
			unbindService (this.audioConnection);
			this.audioBound = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}

		if (this.cacheBound || this.cacheBindRequested) {
			unbindService (this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.cacheService = null;
		}

		// Unregister the receivers (they are registered again in onStart)
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver (this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.downloadReceiver != null) {
			this.broadcastManager.unregisterReceiver (this.downloadReceiver);
			this.downloadReceiver = null;
		}

		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver (this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// Cleared so the next use after a restart looks the views up again.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Receives player broadcasts. State changes reach the controls only for the service's current
	 * item on this track; position and error events are handled with their own checks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED".equals (action)) {
				// Update the player status only if the service plays the track shown by this activity

				String stateName = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.STATE");
				int playerType = intent.getIntExtra ("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra ("com.pelvemex.JWPodEN.extra.CURRENT_ITEM");
				// Requires player type 2, a CURRENT_ITEM extra, this playlist's current index
				// equal to trackIndex, and the same item. Example: service and screen both on
				// index 4 gives a match; screen on 2 resets the controls.
				final boolean serviceMatchesActivity = ((playerType == 2) && (Podcast33147_Episode.this.playlist != null) && (currentItem != null) && (Podcast33147_Episode.this.playlist.getCurrentIndex() == Podcast33147_Episode.this.trackIndex) && currentItem.isSameItem (Podcast33147_Episode.this.playlist.getCurrentItem()));

				if (serviceMatchesActivity) {
					AudioService.AudioState state = AudioService.AudioState.valueOf (stateName);

					Podcast33147_Episode.this.updatePlayPauseButtons (state == AudioService.AudioState.Playing);

					if (state == AudioService.AudioState.Playing) {
						// Reflect playback progress
						Podcast33147_Episode.this.updateSeekBar();

						Podcast33147_Episode.this.stopBlinking();

						CacheState cacheStatus = Podcast33147_Episode.this.resolveCacheStatus (Podcast33147_Episode.this.getCurrentTrackUri(), CacheState.PLAYING);
						Podcast33147_Episode.this.setStatusText (cacheStatus);
					} else if (state == AudioService.AudioState.Paused) {
						// Blink the elapsed time while paused
						Podcast33147_Episode.this.startBlinking();

						Podcast33147_Episode.this.setStatusText (CacheState.PAUSED);
					} else if (state == AudioService.AudioState.Stopped) {
						// Clear current progress
						Podcast33147_Episode.this.resetSeekBar();
						Podcast33147_Episode.this.stopBlinking();

						CacheState cacheStatus = Podcast33147_Episode.this.resolveCacheStatus (Podcast33147_Episode.this.getCurrentTrackUri(), CacheState.STOPPED);
						Podcast33147_Episode.this.setStatusText (cacheStatus);
					} else if (state == AudioService.AudioState.Preparing) {
						Podcast33147_Episode.this.stopBlinking();

						if (Podcast33147_Episode.this.playlist != null) {
							AudioItem audioItem = Podcast33147_Episode.this.playlist.getItem (Podcast33147_Episode.this.trackIndex);

							if ((audioItem != null) && audioItem.isRemote()) {
								if ((Podcast33147_Episode.this.cacheService == null) || (!Podcast33147_Episode.this.cacheService.isCached (audioItem.uri))) {
									Podcast33147_Episode.this.setStatusMessage (Podcast33147_Episode.this.getString (R.string.buffering));
								}
							}
						}
					}

					// The go-to-current item is refreshed only on a change to Playing.
					final boolean isPlaying = AudioService.AudioState.valueOf (stateName) == AudioService.AudioState.Playing;

					if (isPlaying) {
						Podcast33147_Episode.this.updateGotoCurrentItem();
					}
				} else {
					// The service plays something else: reset the player controls

					Podcast33147_Episode.this.resetSeekBar();
					// Play is shown because this screen's track is not the one the service is
					// playing.
					Podcast33147_Episode.this.updatePlayPauseButtons (false);
					Podcast33147_Episode.this.stopBlinking();
				}
			} else if ("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED".equals (action)) {
				// If this event refers to the file shown by this activity, update progress in seek bar
				String file = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FILE");

				// Matches on URI, not index, and also stores the position as saved progress for
				// the file.
				if (Podcast33147_Episode.this.isSameTrack (file)) {
					int seekPosition = intent.getIntExtra ("com.pelvemex.JWPodEN.extra.SEEK_POSITION", 0);

					if (Podcast33147_Episode.this.getSeekBar() != null) {
						Podcast33147_Episode.this.seekBar.setProgress (seekPosition);
						Podcast33147_Episode.this.setCurrentTime (FormatUtils.formatTime (seekPosition));
					}

					if (Podcast33147_Episode.this.cacheService != null) {
						Podcast33147_Episode.this.cacheService.setProgress (file, seekPosition);
					}
				}
			} else if ("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
			} else if ("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED".equals (action)) {
				// -1 when the extra is missing; loadTrack leaves the screen as is when the
				// playlist has no item at that index.
				int currentTrack = intent.getIntExtra ("com.pelvemex.JWPodEN.extra.TRACK_INDEX", -1);

				// Reload the track only if it has changed in this activity's playlist
				if ((currentTrack != Podcast33147_Episode.this.trackIndex) && Podcast33147_Episode.this.isPlaylistActive()) {
					Podcast33147_Episode.this.loadTrack (currentTrack);
				}
			} else if ("com.pelvemex.JWPodEN.broadcast.ERROR".equals (action)) {
				// The error status is shown only while bound, and without checking which track
				// failed.
				if (Podcast33147_Episode.this.audioService != null) {
					Podcast33147_Episode.this.setStatusText (CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives cache broadcasts; except for LOADED, each branch acts only when the event's URI
	 * equals the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String eventName = intent.getAction();

			if ("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED".equals (eventName)) {
				String filename = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FILENAME");

				if (filename != null) {
					// Refreshes the menu when either of the two cache files set up in
					// onServiceConnected finishes loading.
					if (filename.equals ("audio_cache.dat") || filename.equals ("Podcast33147_cache.dat")) {
						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING".equals (eventName)) {
				final String fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED".equals (eventName) || "com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE".equals (eventName)) {
				final String fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						Podcast33147_Episode.this.hideDownloadProgress();
						Podcast33147_Episode.this.updateMenuItems();
						Podcast33147_Episode.this.setStatusText (CacheState.DOWNLOADED);

						// Save the "downloaded" state of the file, with the playback position if known
						if ((fromUri != null) && (Podcast33147_Episode.this.cacheService != null) && (Podcast33147_Episode.this.playlist != null)) {
							// -1 means no position is known because the audio service is unbound or
							// holds another track. In that case only the state is stored.
							int position = ((Podcast33147_Episode.this.audioService != null) && Podcast33147_Episode.this.isSameTrack (Podcast33147_Episode.this.audioService.getCurrentItem().uri)) ? Podcast33147_Episode.this.audioService.getPosition() : -1;

							// With a known position the state and position are stored together,
							// otherwise only the state.
							if (position != -1) {
								Podcast33147_Episode.this.cacheService.setProgressState (fromUri, position, CacheState.DOWNLOADED);
							} else {
								Podcast33147_Episode.this.cacheService.setState (fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED".equals (eventName)) {
				final String fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						// The deleted message stays for 4.5 s, then the runnable puts the player
						// or cache status back.
						Podcast33147_Episode.this.setStatusMessage (context.getString (R.string.status_deleted));

						if (Podcast33147_Episode.this.handler != null) {
							// Show the deleted status for 4.5 seconds, then show the current state of the track
							Podcast33147_Episode.this.handler.postDelayed (new Runnable() {
								@Override
								public final void run() {
									// Player state wins over cache state; without either service
									// the line keeps the deleted message.
									if (Podcast33147_Episode.this.audioService != null) {
										if (Podcast33147_Episode.this.audioService.isPlaying()) {
											Podcast33147_Episode.this.setStatusText (CacheState.PLAYING);
										} else if (Podcast33147_Episode.this.audioService.isPaused()) {
											Podcast33147_Episode.this.setStatusText (CacheState.PAUSED);
										} else if (Podcast33147_Episode.this.cacheService != null) {
											Podcast33147_Episode.this.setStatusText (Podcast33147_Episode.this.cacheService.getState (Podcast33147_Episode.this.getCurrentTrackUri()));
										}
									} else if (Podcast33147_Episode.this.cacheService != null) {
										Podcast33147_Episode.this.setStatusText (Podcast33147_Episode.this.cacheService.getState (Podcast33147_Episode.this.getCurrentTrackUri()));
									}

									// Regardless of player status, fix the menu

									Podcast33147_Episode.this.updateMenuItems();
								}
							},
							4500);
						}

						// The toast appears at once, alongside the temporary status message.
						Toast.makeText (Podcast33147_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED".equals (eventName)) {
				final String fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						// Shows CANCELLED and refreshes the menu so the download option returns.
						Podcast33147_Episode.this.setStatusText (CacheState.CANCELLED);
						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR".equals (eventName)) {
				// This event carries the URI in the FILE extra, not FROM_URI.
				final String fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FILE");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						// Show the error message, or the generic error status if there is none

						String errorText = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");

						if ((errorText != null) && (errorText.length() > 0)) {
							Podcast33147_Episode.this.setStatusMessage (context.getString (R.string.error_message, errorText));
						} else {
							Podcast33147_Episode.this.setStatusText (CacheState.ERROR);
						}

						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE".equals (eventName)) {
				// Update the status if this file is the current track

				final String file = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FILE");

				// Applies the broadcast status only for the current track's URI.
				if ((file != null) && (file.length() > 0) && file.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
					String stateName = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.STATUS");

					if (stateName != null) {
						// The STATUS extra is read as a CacheState name; a null extra is skipped.
						CacheState cacheState = CacheState.valueOf (stateName);
						Podcast33147_Episode.this.setStatusText (cacheState);
						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives raw downloader broadcasts to show byte progress, cancellation and errors for the
	 * current track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String eventName = intent.getAction();
			String fromUri;

			if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS".equals (eventName)) {
				fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						final long progressBytes = intent.getLongExtra ("com.pelvemex.JWPodEN.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra ("com.pelvemex.JWPodEN.extra.TOTAL_BYTES", 0);

						// A known total gives "x of y" text and a progress bar; a total of 0 or
						// less shows only the bytes received.
						if (totalBytes > 0) {
							Podcast33147_Episode.this.setStatusMessage (FormatUtils.formatProgress (context, progressBytes, totalBytes, context.getString (R.string.downloading_x_of_y_bytesize)));

							// Show the download progress bar until the download is complete
							final int progressUnits = FormatUtils.toProgressValue (progressBytes);
							// Both byte counts go through the same conversion, so the bar's max
							// and progress share one scale.
							final int totalUnits = FormatUtils.toProgressValue (totalBytes);

							if (Podcast33147_Episode.this.downloadProgress == null) {
								Podcast33147_Episode.this.downloadProgress = (ProgressBar) Podcast33147_Episode.this.findViewById (R.id.download_progress);
							}

							if (Podcast33147_Episode.this.downloadProgress != null) {
								Podcast33147_Episode.this.downloadProgress.setMax (totalUnits);
								Podcast33147_Episode.this.downloadProgress.setProgress (progressUnits);
								// The bar hides once progress reaches the total, e.g. 5 of 5
								// units; any smaller value keeps it shown.
								Podcast33147_Episode.this.downloadProgress.setVisibility ((progressUnits >= totalUnits) ? View.GONE : View.VISIBLE);
							}
						} else {
							Podcast33147_Episode.this.setStatusMessage (FormatUtils.formatBytes (context, progressBytes, context.getString (R.string.downloading_x_bytesize)));
						}

						// Called on every progress event, but updateMenuItems redraws the menu
						// only when item visibility changes.
						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED".equals (eventName)) {
				fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						// Cancellation clears the progress bar and brings back the download
						// option.
						Podcast33147_Episode.this.setStatusText (CacheState.CANCELLED);
						Podcast33147_Episode.this.hideDownloadProgress();
						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR".equals (eventName)) {
				fromUri = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals (Podcast33147_Episode.this.getCurrentTrackUri())) {
						// Show the error message, or the generic error status if there is none
						String errorText = intent.getStringExtra ("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");

						if ((errorText != null) && (errorText.length() > 0)) {
							// An error message from the downloader is shown inside the
							// error_message string; without one the generic ERROR status is shown.
							Podcast33147_Episode.this.setStatusMessage (context.getString (R.string.error_message, errorText));
						} else {
							Podcast33147_Episode.this.setStatusText (CacheState.ERROR);
						}

						Podcast33147_Episode.this.hideDownloadProgress();
						Podcast33147_Episode.this.updateMenuItems();
					}
				}
			}
		}
	}
}
