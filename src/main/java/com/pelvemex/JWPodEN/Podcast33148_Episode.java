/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, time
 * and status text, and download, cache and share menu actions. onStart takes the playlist from
 * Podcast33148_PlaylistManager, shows the requested track, binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services, unregisters the receivers and clears some cached views. Playback commands reach
 * AudioService as PLAY, PAUSE or STOP intents or as direct calls. Cache commands go to the bound
 * AudioCacheService, or to it as intents while it is unbound. Broadcasts from the services then
 * refresh the seek bar, the status line, the blinking time and the menu items, and most playback
 * updates first check that the service is on the shown trackIndex of the same playlist.
 */
package com.pelvemex.JWPodEN;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast33148_Episode extends AndromoActivity {
	
	/**
	 * Whether the download items are offered in the menus.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Obtained in onCreate and used in onStart and onStop to register and unregister the three
	 * receivers, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so all instances share one checker; isParentReachable is its only user here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    /**
	 * Broadcast receiver that handles messages from {@link AudioService}
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Broadcast receiver that handles messages from the file downloader
	 */
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * Set when cacheConnection connects, even if the service reference turns out to be null, and
	 * cleared in onStop and on disconnect.
	 */
	private boolean cacheBound;
	
	/**
	 * True from the bind request in onStart until onStop. Together with cacheBound it stops
	 * onStart from binding a second time while a connection is pending.
	 */
	private boolean cacheBinding;
	
	/**
	 * Null until cacheConnection connects and again after onStop or a disconnect, which is why
	 * every use here is guarded by a null check.
	 */
	private AudioCacheService cacheService;

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Flipped by the blink timer on each tick, so the current-time text alternates between visible
	 * and invisible.
	 */
	private boolean blinkOn;
	
	/**
	 * Set from Podcast33148_PlaylistManager in onStart and onNewIntent. onServiceConnected may
	 * swap in the service's instance of the same playlist, so that current-index changes made by
	 * the service are seen here.
	 */
	private Playlist playlist;

	/**
	 * The four menu item fields are filled in onCreateOptionsMenu and stay null until then.
	 * updateMenuItems, updateGotoCurrentMenu and onPrepareOptionsMenu each skip a null item.
	 */
	private MenuItem gotoCurrentMenuItem;
	
	private MenuItem downloadMenuItem;
	
	private MenuItem cancelDownloadMenuItem;
	
	private MenuItem deleteMenuItem;
	
	/**
	 * -1 means the analytics id has not been looked up yet; onCreate resolves it only in that
	 * case.
	 */
	int podcastId = -1;

	//
	// State restored from a saved configuration
	//
	
	/**
	 * Index of the track (podcast item) currently being shown.
	 */
	private int trackIndex = -1;
	
	/**
	 * Indicates whether to show the Share menu item.
	 */
	private boolean showShareItem = true;
	
	/**
	 * User's selected streaming option (stream or download & play)
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	/**
	 * Handler for delayed status updates.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Colour filter and text colour for the controls until applyTint replaces it. If the theme
	 * lookup in applyTint finds nothing, this default stays in use.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Set only by onToolbarSwatchReady, and only for a non-white swatch.
	 */
	private int toolbarColor;
	
	/**
	 * Shared by the play button and, while nothing is playing, by the buttons container. It uses
	 * the mode read from preferences in onStart.
	 */
	private class PlayClickListener implements View.OnClickListener {
		
		@Override
		public final void onClick(View view) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * A single instance is reused, so setPlayPauseVisibility can swap listeners on the container
	 * without allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}

	}
	
	/**
	 * Swapped onto the buttons container by setPlayPauseVisibility while playback is running.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
    
    /**
     * Lazy lookup. Callers test the result and then use the seekBar field directly, which relies
     * on this method having just set it.
     */
    private SeekBar getSeekBar(){
    	if(seekBar == null){
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
  
    /**
     * The cache's state wins whenever it knows the file. For example, a cache reporting DOWNLOADED
     * yields DOWNLOADED, while an unbound cache gives NONE, so the fallback (say PLAYING) is
     * returned instead.
     */
    private CacheState resolveCacheState(String file, CacheState fallback) {

		CacheState state = (cacheService != null)
			? cacheService.getState(file)
			: CacheState.NONE;

		return (state != CacheState.NONE)
			? state
			: fallback;
	}
    

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Passing Color.WHITE means "use the toolbar theme's text colour". If that theme attribute is
	 * missing, tintColor keeps its previous value rather than becoming white.
	 */
	private void applyTint(int color){
		if(color == Color.WHITE){
			int colorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(colorResId != 0){
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorResId));
				tintColor = color;
			}
		}
		else{
			tintColor = color;	
		}
		// The play and pause images take the colour through SRC_IN, which replaces their pixel
		// colours while keeping their alpha. Each view is looked up and skipped if it is absent
		// from the layout.
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null){play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null){pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView!=null){currentTimeView.setTextColor(tintColor);}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if(statusView!=null) statusView.setTextColor(tintColor);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView!=null) totalTimeView.setTextColor(tintColor);
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if(trackView!=null) trackView.setTextColor(tintColor);
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if(dateView!=null) dateView.setTextColor(tintColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A white swatch leaves both backgrounds as they were, but the text colour is still
		// applied below.
		if(swatchColor != Color.WHITE){
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null){controls.setBackgroundColor(toolbarColor);}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if(header != null){header.setBackgroundColor(toolbarColor);}
		}
		applyTint(textColor);
	}
	
	
	/**
	 * True only after onServiceConnected obtained a non-null service. bindPending covers the gap
	 * between bindService and that callback.
	 */
	private boolean serviceBound;
	
	private boolean bindPending;
	
	/**
	 * Reconciles this screen's playlist with the service's. An empty service receives ours; an
	 * equal playlist is adopted from the service so both share one instance; a different playlist
	 * replaces the service's only when the service is not preparing, playing or paused. When this
	 * screen has no playlist yet, it adopts the service's playlist if that playlist belongs to
	 * this class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
    	public final void onServiceConnected(ComponentName className, IBinder binder) {
			
    		// The binder holds a reference to the service. If get() returns null the method stops
    		// with serviceBound still false and bindPending still true, so onStart will not bind
    		// again.
    		audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
    		if(audioService == null){return;}
    		serviceBound = true;
    		
    		updateSeekBarState();
    		
    		if(playlist != null){
    			// Inform service about current playlist
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// Handing the playlist over here lets the PLAY intents sent later refer to
    			// trackIndex in the same list.
    			if(servicePlaylist == null || servicePlaylist.size() == 0){
    				audioService.setPlaylist(playlist);
    				// The same player type value 2 goes into every PLAY intent here and is
    				// required by the STATE_CHANGED handler in AudioServiceReceiver.
    				audioService.playerType = 2;
    			}
    			else if(playlist.isSamePlaylist(servicePlaylist)){
    				// Use the service's instance of the same playlist
    				playlist = servicePlaylist;
    			}
    			else if(    servicePlaylist.state != AudioState.Preparing
    					 && servicePlaylist.state != AudioState.Playing
    					 && servicePlaylist.state != AudioState.Paused){
    				// Use the current activity's playlist to control playback
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    			}
    			
    			// Makes onPrepareOptionsMenu run again, so the goto-current item reflects the
    			// reconciled playlist.
    			supportInvalidateOptionsMenu();
    			// If the service is paused on the track shown here, the current time blinks.
    			if(    audioService != null 
    			    && playlist.getCurrentIndex() == trackIndex 
    			    && audioService.currentState == AudioState.Paused){
    				// The index check alone is not enough: the service's current item must also be
    				// the same item, so the blink runs only when the service is paused on the
    				// exact item shown.
    				AudioItem currentItem = playlist.getCurrentItem();
	    			if(currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())){
    					// Paused on the current track
    					startBlink();
    				}
	    		}
    		}
    		else{
    			// Reached when onStart found no playlist in the manager; the service's list is
    			// reused only if it is non-empty and was set up with player type 2.
    			Playlist managerPlaylist = audioService.getPlaylist();
    			if(managerPlaylist != null 
    			   && managerPlaylist.size() > 0 
    			   && audioService.getPlayerType() == 2)
    			{
	    			String activityClassName = Podcast33148_Episode.this.getClass().getName();
	    			// Matches either the exact class name or a class name that contains the
	    			// playlist's owner name, then shows the service's current track.
	    			if(activityClassName.equals(managerPlaylist.ownerClassName) || activityClassName.contains(managerPlaylist.ownerName)){
	    				// Adopt the service's playlist and show its current track
	    				playlist = managerPlaylist;
	    				showTrack(playlist.getCurrentIndex());
	    			}
    			}
    		}
    	}

		@Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the reference so every guarded use falls back to its unbound path;
            // bindPending is left as it was.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads this podcast's cache files, shows the cached status of the shown track and restores
     * its saved position. cacheBound is set before the null check, so a null reference still
     * counts as bound until onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			if(cacheService == null){return;}
			
			// Cache files used by this podcast
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast33148_cache.dat");

			if(playlist != null){
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					refreshCacheState(audioItem.uri);

					// When the service is already on this track its live position is shown by
					// updateSeekBarState, so the saved value is applied only otherwise, where it
					// would not overwrite the live position.
					boolean playlistOnService = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentIndex == trackIndex;
					if (!playlistOnService){
						restoreSavedProgress(audioItem.uri);
					}
				}

				updateMenuItems();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

    private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Each tick flips the current-time text; blinkOn changes only when the view has been looked
	 * up, so the timer does nothing before that.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentText != null){
				timeCurrentText.setVisibility(blinkOn ? View.VISIBLE: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * STOPPED and READY clear the line; every other state shows its own display text.
	 */
	private void setStatusText(CacheState state){
		if(statusText == null){
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else{
				statusText.setText(state.getDisplayText(this));
			}
		}
	}

	/**
	 * Does nothing while the cache is unbound, so the status line keeps whatever it showed before.
	 */
	private void refreshCacheState(String fromUri){
		if(cacheService != null){
			setStatusText(cacheService.getState(fromUri));
		}
	}

	/**
	 * Three paths. Local files, assets and live streams play directly and bypass the cache. Remote
	 * items play from the cache if present, otherwise they stream or are queued for download with
	 * autoplay, depending on playMode.
	 */
	private void playTrack(PlayMode playMode){
		// Nothing happens without a playlist or for an index the playlist rejects.
		if(playlist != null && playlist.isValid(trackIndex)){

			// This runs before the path is chosen, so even the download-with-autoplay path below
			// replaces the service's playlist and sets play-when-ready.
			if (audioService != null) {
				// Hand this playlist to the service and use the media player
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayWhenReady(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null){
				// These items bypass the cache: the PLAY intent goes out straight away with the
				// current seek position, which is also saved as the item's progress when the cache
				// is bound.
				if (audioItem.isLocal() || audioItem.isAsset() || audioItem.streamInfo.isLive()) {
					//
					// Local file, asset or live stream - no need to save in cache and/or download...
					//
					Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
					// The seek bar progress becomes SEEK_TO, so playback resumes at the position
					// the user last dragged to or that was restored from the cache.
					int seekTo = getSeekPosition();
					intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekTo);
					if(cacheService != null){
						cacheService.setProgress(audioItem.uri, seekTo);
					}
					setStatusText(CacheState.PLAYING);
					startPlaybackService(intent);
					return;
				}
		        // Only remote items reach the cache logic. An item that is neither local, asset,
		        // live nor remote is left without any action.
		        if(audioItem.isRemote()){
		        	// We are streaming or downloading to the local cache...
		        	if(cacheService == null){
		        		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		        		return;
						}
					
					if(cacheService.isCached(audioItem.uri)){
						// The file is in the cache -- play it
						Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekTo);
						cacheService.setProgress(audioItem.uri, seekTo);
						// The label starts as PLAYING and becomes STREAMING only when the service
						// already holds this very file and reports that it is streaming it.
						CacheState state = CacheState.PLAYING;
						if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)){
							if(audioService.isStreaming()){
								state = CacheState.STREAMING;
							}
						}
						setStatusText(state);
						startPlaybackService(intent);
						return;
					}
					
					// Stream or download as per user's Settings 
					if (playMode == PlayMode.STREAM) {
						// Stream the track, don't wait for the download to finish
						Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    	    		intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);
	    				intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekTo);
						cacheService.setProgress(audioItem.uri, seekTo);
						CacheState state = CacheState.STREAMING;
						if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)){
							if(audioService.isPlayingCachedFile()){
								state = CacheState.PLAYING;
							}
						}
						setStatusText(state);
	    	    		startPlaybackService(intent);
					}
					else {
						// Queue the download with autoplay
						if (!canDownload(audioItem.uri)) {
							// Already queued, downloading or cached
						}
						else {
							String fromUri = audioItem.uri;
							if (fromUri == null || fromUri.length() <= 0) {
								// Nothing to do without the source URI
							}
							else if(StorageUtils.isExternalStorageAvailable()){
								// The seek position is saved first, so the autoplay that follows
								// the download can resume from it.
								cacheService.setProgress(audioItem.uri, getSeekPosition());
								// Each call uses a fresh request code from RequestCodes.next(), so
								// Android does not merge this PendingIntent with an earlier one
								// that has the same code and an equal intent.
								PendingIntent playIntent = Podcast33148.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());
								// A false return means the cache service did not start the
								// download, and the user is told.
								if (!cacheService.queueDownload(fromUri, false, true, playIntent)) {
									// Indicate to the user that the download did not start
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} // cacheable
			} // audioItem		
		}
	}

	/**
	 * The service is started before binding, so Android keeps it running after onStop unbinds.
	 * While unbound, the seek bar refresh waits for onServiceConnected, which calls
	 * updateSeekBarState itself.
	 */
	private void startPlaybackService(Intent intent){
		startService(intent);
		if(!serviceBound){
			bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBarState();
	}
	
	/**
	 * The views are looked up lazily. The buttons container gets the listener for the opposite
	 * action: with playing true the pause button shows and a tap on the container pauses; with
	 * false the play button shows and a tap plays.
	 */
	private void setPlayPauseVisibility(boolean playing){
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(buttonsView == null){
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null){
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if(playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * False while the cache is unbound. Otherwise it is true for every state except the four
	 * listed; for example, a CANCELLED or ERROR file can be downloaded again.
	 */
	private boolean canDownload(String fromUri){
		if(cacheService == null){
			return false;
		}
		CacheState state = cacheService.getState(fromUri);
		return state != CacheState.QUEUED
		    && state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING;
	}

	/**
	 * Switches to the track (podcast item) specified by the given index.
	 * The playlist must already be initialized.
	 */
	private void showTrack(int trackIndex) {

    	// The index is stored and the views change only when the playlist has an item at that
    	// index; an invalid index leaves the screen untouched.
    	String trackTitle = null;
    	String description = null;
    	String artist = "";
    	String date = "";
		
		if(playlist != null){
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		if(audioItem != null){

    			// Set the index of the track to be viewed
    			this.trackIndex = trackIndex;
    			
    			trackTitle = audioItem.title;
    			description = audioItem.description;
    			
    			// A parsed date is shown relative to now with minute resolution and abbreviated
    			// units and month; if parsing fails the raw pubDate string is shown instead.
    			if(audioItem.pubDate != null && audioItem.pubDate.length() > 0){
					Date postDate = DateParser.parse(audioItem.pubDate);
					Date now = new Date();
					if(postDate != null){
						date = android.text.format.DateUtils.getRelativeTimeSpanString(postDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else{
						date = audioItem.pubDate;
					}
    			}
	    	
		    	TextView textView = (TextView)findViewById(R.id.title_text);
		    	if(textView != null){textView.setText(trackTitle);}
		    	
		    	textView = (TextView)findViewById(R.id.track_text);
		    	// The position is one-based: index 0 in a 12-item playlist is shown as item 1 of
		    	// 12.
		    	if(this.trackIndex != -1 && playlist != null){
		    		String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
		    		if(textView != null){
		    			textView.setText(trackText);
		    			textView.setVisibility(View.VISIBLE);
		    		}
	    		}
	    		else if(textView != null){
	    			textView.setVisibility(View.GONE);
	    		}

		    	textView = (TextView)findViewById(R.id.date_text);
		    	if(date != null && date.length() > 0){
		    		if(textView != null){
		    			textView.setText(date);
		    			textView.setVisibility(View.VISIBLE);
		    		}
	    		}
	    		else if(textView != null){
	    			textView.setVisibility(View.GONE);
	    		}

	    		textView = (TextView)findViewById(R.id.description_text);
	    		if(textView != null){
	    			// A null description shows the no_description string; an empty one is shown as
	    			// it is.
	    			textView.setText((description == null) ? getString(R.string.no_description) : description);
	    		}
	    		
	    		TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
	    		View artistLine = findViewById(R.id.artist_line);
	    		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
	    		if(artist != null && artist.length() > 0){
		    		if(artistHeader != null){artistHeader.setVisibility(View.VISIBLE);}
		    		if(artistLine != null){artistLine.setVisibility(View.VISIBLE);}
	    			if(artistTextView != null){
	    				artistTextView.setText(artist);
	    				artistTextView.setVisibility(View.VISIBLE);
		    		}	    		
	    		}
	    		else{
		    		if(artistHeader != null){artistHeader.setVisibility(View.GONE);}
		    		if(artistLine != null){artistLine.setVisibility(View.GONE);}
	    			if(artistTextView != null){
	    				artistTextView.setVisibility(View.GONE);
		    		}
	    		}
	    		
	    		refreshCacheState(audioItem.uri);

	    		// The progress bar stays only while the file is downloading; PROGRESS broadcasts
	    		// make it visible again.
	    		CacheState cacheState = (cacheService != null) ? cacheService.getState(audioItem.uri) : CacheState.NONE;
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
	    		
	    		// The saved position is shown first; the Playing branch below replaces it with the
	    		// live position through updateSeekBarState.
	    		restoreSavedProgress(audioItem.uri);
	    		
	    		// The seek bar maximum is the item's duration times 1000; for example 95 gives
	    		// 95000. A zero or missing duration leaves the previous maximum and total time in
	    		// place.
	    		if(audioItem.duration > 0){
	    			setTotalTimeText(FormatUtils.formatDuration(audioItem.duration));
		    		if(getSeekBar() != null){
		    			seekBar.setMax(audioItem.duration * 1000);
		    		}
	    		}
	        		
	    		updateGotoCurrentMenu();
	    		updateMenuItems();

	    		// These branches mirror the STATE_CHANGED handler in AudioServiceReceiver, so
	    		// opening the screen while the service is active shows the same state a broadcast
	    		// would.
	    		if (audioService != null) {
	    			// Initial state:
					setPlayPauseVisibility(audioService.isPlaying());

					AudioState state = audioService.getState();

					if (state == AudioState.Playing) {

						// Currently playing (may be in the middle of a playlist).
						updateSeekBarState();

						stopBlink();
						setStatusText(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if (state == AudioState.Paused) {
						startBlink();
						setStatusText(CacheState.PAUSED);
					}
					else if(state == AudioState.Stopped){
						resetSeekBar();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if (state == AudioState.Preparing){
						// The service is in between tracks
						stopBlink();
						// While the service prepares a remote item that is not cached, "buffering"
						// is shown; a cached or local item keeps the status line as it was.
						if(playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))){
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				// Screen names for analytics; not reported from here
				String screenName = getActivityTitleForAnalytics();
				screenName = "Podcast (" + AnalyticsIds.getAnalyticsName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * True when the service holds this screen's playlist, whatever track it is on;
	 * isPlayingCurrentTrack also requires the shown index.
	 */
	private boolean isPlaylistActive(){
		return audioService != null 
			&& playlist != null 
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String fromUri){
		if(cacheService == null){
			return false;
		}
		
		CacheState state = cacheService.getState(fromUri);
		return state == CacheState.QUEUED
			|| state == CacheState.DOWNLOADING;
	}
	
	/**
	 * Despite its name this does not check the play state: a paused or stopped service on the
	 * shown track also returns true.
	 */
	private boolean isPlayingCurrentTrack(){

		return audioService != null
			&& playlist != null 
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentIndex == trackIndex;
	}
	
	/**
	 * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback(){

		// when the Pause button is clicked
		
		if(audioService != null
			&& playlist != null
			&& (playlist.isSamePlaylist(audioService.getPlaylist())
		    && audioService.currentIndex == trackIndex)
		){
			// Route the control message through the service so that the state change broadcast is sent to pending receivers
			
			if(cacheService != null){
				cacheService.setState(getCurrentFileUrl(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns an empty string, not null, when there is no playlist or no item at trackIndex, so
	 * callers can call equals on it without a null check.
	 */
	private String getCurrentFileUrl(){
    	String fromUri = "";
        if(playlist != null){
        	AudioItem audioItem = playlist.getItem(trackIndex);
        	if(audioItem != null){
        		fromUri = audioItem.uri;
        	}
        }
        return fromUri;
	}

	/**
	 * Returns 0 when the seek bar is not in the layout, which makes playback start from the
	 * beginning.
	 */
	private int getSeekPosition(){
		int seekPosition = 0;
		if(getSeekBar() != null){
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}
	
	/**
	 * A null or empty url is never a match, so two missing file names are not treated as the same
	 * file.
	 */
	private boolean isCurrentFile(String url){
		return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
    }

	/**
	 * Only a positive saved progress is applied; 0 or a missing entry leaves the bar and time text
	 * unchanged.
	 */
	private void restoreSavedProgress(String fromUri){
		if(cacheService != null){
    		int savedProgress = cacheService.getProgress(fromUri);
    		if(savedProgress > 0 && getSeekBar() != null){
    			seekBar.setProgress(savedProgress);
    			setCurrentTimeText(FormatUtils.formatTime(savedProgress));
    		}
		}
	}
	
	private void setTotalTimeText(String text){
		if(timeTotalText == null){
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotalText != null){
			timeTotalText.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text){
		if(timeCurrentText == null){
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentText != null){
			timeCurrentText.setText(text);
		}
	}

	private void setStatusMessage(String status){
		if(statusText == null){
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) statusText.setText(status);
	}
	
	/**
	 * Lazy lookup; a layout without the progress bar makes this a no-op.
	 */
	private void hideDownloadProgress(){
		if(downloadProgress == null){
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
		if(downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Used when the service stops or is on another track; the time text is reset even if the seek
	 * bar is missing.
	 */
	private void resetSeekBar(){
		if(seekBar == null){
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null){
			// Reset progress for the current track
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Adds the item only when its id is not in the menu yet, so nothing is listed twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int textResId){
		MenuItem menuItem = menu.findItem(itemId);
		if(menuItem == null){
			menu.add(Menu.NONE, itemId, Menu.NONE, textResId);
		}
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu == null){
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if(cacheService != null && playlist != null){

			AudioItem currentItem = playlist.getItem(trackIndex);
			
			// A remote, uncached item is the only case that offers download and stream; a cached
			// or local item falls to the play branches below.
			if(currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentFileUrl())){
				if(downloadsEnabled){
					if(canDownload(getCurrentFileUrl())){
						// Download & play first
						addMenuItemIfMissing(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if(isQueuedOrDownloading(getCurrentFileUrl())){					
					addMenuItemIfMissing(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				String fromUri = getCurrentFileUrl(); 
				CacheState state = (fromUri != null && cacheService != null)
					? cacheService.getState(fromUri)
					: CacheState.NONE;
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused; a QUEUED file, for example, can still be
				// streamed.
				boolean canStream = cacheService != null
					&& state != CacheState.STREAMING
					&& state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED
					&& state != CacheState.PLAYING
					&& state != CacheState.PAUSED
				;
				if(canStream){
					addMenuItemIfMissing(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
				}

				// Currently playing or paused
				if(isPlayingCurrentTrack() && audioService.isPlaying()){
					addMenuItemIfMissing(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())){
					addMenuItemIfMissing(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if(audioService == null){
				// Not the current file and not playing - can play
				if(!isPlayingCurrentTrack() || !audioService.isPlaying()){
					addMenuItemIfMissing(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
				}
			}
			else{
				// Not the current file and not playing - can play
				if(!isPlayingCurrentTrack() || !audioService.isPlaying()){
					addMenuItemIfMissing(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
				}
				
				// Currently playing or paused
				if(isPlayingCurrentTrack() && audioService.isPlaying()){
					addMenuItemIfMissing(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())){
					addMenuItemIfMissing(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the seek bar shows a position above 0.
			if(seekBar != null){
				int seekProgress = seekBar.getProgress();
				if(seekProgress > 0){
					addMenuItemIfMissing(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			// Delete depends only on whether the file is cached, whatever branch ran above.
			if(cacheService.isCached(getCurrentFileUrl())){
				addMenuItemIfMissing(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Item ids for the context menu. They must stay distinct, because onContextItemSelected
	 * dispatches on them.
	 */
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;
	
	@Override 
	public boolean onContextItemSelected(MenuItem item){
		switch(item.getItemId()){
			case MENU_ID_PLAY:{
				// Use the play option selected by the user
				playTrack(playbackMode);
	        	getActivityTitleForAnalytics();
				return true;
			}
			case MENU_ID_DOWNLOAD_AND_PLAY:{
				if(playlist != null){
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem == null){
						return true;
					}
					// Download, then auto-play
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast33148.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
					if(cacheService != null){
						cacheService.queueDownload(getCurrentFileUrl(), false, true, playIntent);
					}
					else{
						Intent intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", true);
						intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
				return true;
			}
			case MENU_ID_DOWNLOAD:{
				
				if(cacheService != null){
					// With the service bound, the call returns at once and the intent fallback
					// below is skipped.
					cacheService.queueDownloadDefault(getCurrentFileUrl(), false);
					return true;
				}
				
				// Don't auto-play
				Intent intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}
			case MENU_ID_CANCEL_DOWNLOAD:{
				// With the cache unbound there is no intent fallback for cancelling; the item is
				// consumed without effect.
				if(cacheService != null){
					cacheService.cancelDownload(getCurrentFileUrl());
					return true;
				}
				
				return true;
			}
			case MENU_ID_STREAM:{
				// Stream only
	        	playTrack(PlayMode.STREAM);
	        	getActivityTitleForAnalytics();
				return true;
			}
			case MENU_ID_REWIND:{
				// Rewind to start
				if(isPlaylistActive()){
					audioService.seekTo(0);
					if(cacheService != null && playlist != null){
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null){
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if(getSeekBar() != null && isPlayingCurrentTrack()){
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case MENU_ID_PAUSE:{
				// Pause playback
				if(isPlayingCurrentTrack()){
					pausePlayback();
				}
				return true;
			}
			case MENU_ID_STOP:{
				// Stop playback
				if(isPlaylistActive()){
					Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case MENU_ID_DELETE:{
				if(cacheService != null){
					cacheService.deleteFile(getCurrentFileUrl());
					return true;
				}
				
				// Delete the downloaded file from the cache
				Intent intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast33148_activity_title);
 		
		// Initialize the music player controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null){
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
	
			View inflated = viewStub.inflate();
			if(inflated == null){
				viewStub.setVisibility(View.GONE);
			}
		}
			

		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(playClickListener);
			// Each registered view opens the context menu built by onCreateContextMenu when
			// long-pressed.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null){
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null){
			registerForContextMenu(buttonsView);
		}

    	if(podcastId == -1){
			podcastId = AnalyticsIds.getAnalyticsId(this, "com.pelvemex.JWPodEN.Podcast33148");
    	}
		
		// The saved index is restored; if the playlist is not set yet, onStart shows it because
		// trackIndex is no longer -1.
		if(savedInstanceState != null){
			this.trackIndex = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INDEX);
			if(playlist != null && this.trackIndex != -1){
				// Render the track now to restore the state
				showTrack(trackIndex);
			}
		}
		
		// Uses the TRACK_INDEX extra when no saved index exists; an index of -1 reaches showTrack,
		// which then leaves the screen unchanged.
		if(playlist != null && trackIndex == -1){
			Intent intent = getIntent();
			if(intent != null){
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast33148_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// White makes applyTint use the toolbar theme's text colour for the controls.
		applyTint(Color.WHITE);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Podcast33148_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor(){	
		return false;
	}
	
	/**
	 * Found lazily by hideDownloadProgress and by the PROGRESS handler.
	 */
	private ProgressBar downloadProgress;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    // Items are cached so visibility can change without reinflating; onPrepareOptionsMenu and
	    // updateMenuItems then set their visibility.
	    gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
	    downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
	    deleteMenuItem = menu.findItem(R.id.delete);
	    // The share item is always shown as an action with the share icon; when showShareItem is
	    // false it is removed from the menu.
	    if(showShareItem){
	    	MenuItem menuItem = menu.findItem(R.id.share);
	    	if(menuItem != null){
	    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
		    
	    	if (menuItem != null) {
	    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    }
	    else{
	    	menu.removeItem(R.id.share);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()) {
		case R.id.download:
			if(cacheService != null){
				cacheService.queueDownloadDefault(getCurrentFileUrl(), false);
				return true;
			}
			
			// Don't auto-play
			Intent intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUrl());
			intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		case R.id.cancel_download:
			if(cacheService != null){
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.delete:
			if(cacheService != null){
				cacheService.deleteFile(getCurrentFileUrl());
				return true;
			}
			
			// Delete the downloaded file from the cache
			intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUrl());
			startService(intent);
			return true;
		case R.id.preferences:
			// Start the preferences activity
	        intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
			
		case R.id.rewind:
			// Rewind to start
			if(isPlaylistActive()){
				audioService.seekTo(0);
				if(cacheService != null && playlist != null){
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null){
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				
				if(getSeekBar() != null && isPlayingCurrentTrack()){ 
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
			
		// Jumps to the track the playlist marks as current; a toast reports a missing current
		// track or a missing playlist.
		case R.id.goto_current_track:{
			int messageRes;
			if(playlist != null){
				int currentIndex = playlist.getCurrentIndex();
				if(currentIndex != -1){
					showTrack(currentIndex);
					return true;
				}
				messageRes = R.string.no_current_track;
			}
			else{
				messageRes = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.stop:
			// Stop playback
			if(isPlaylistActive()){
				intent = new Intent("com.pelvemex.JWPodEN.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// The shared text is the title, optional details in parentheses, then the URI; for example
		// title "Ep 5" with author "A" and no album gives "Ep 5 (A, <formatted date>) <uri>".
		case R.id.share:
			// Share the current track
			
	        String podcastTitle = "";
	        if(playlist != null){
	        	AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null){
					String title = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.pubDate;

					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;

					// Author comes first, then album, then a date formatted with abbreviations; a
					// date that fails to parse is left out.
					if(hasAuthor || hasAlbum || hasDate){
						title += " (";
						if(hasAuthor){
							title += author;
							if(hasAlbum){
								title += ", " + album;
							}
							if(hasDate){
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasAlbum){
							title += album;
							if(hasDate){
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasDate){
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
								);
							}
						}
						title += ")";
					}
					title += " ";
					podcastTitle = title + audioItem.uri;
				}
			}
			
			// Without a playlist the activity title is shared; with a playlist but no item at
			// trackIndex the text stays empty.
			if(playlist == null){
				podcastTitle = getTitle().toString();
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));

			startActivity(shareIntent);

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	// Goto-current is visible only when the service holds this playlist and its current index
    	// is set and differs from the shown track.
    	if(gotoCurrentMenuItem != null){
			if(playlist != null && audioService != null){
	    		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentIndex = playlist.getCurrentIndex();
				gotoCurrentMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else{
				gotoCurrentMenuItem.setVisible(false);
			}
		}

    	// Download shows for a remote, uncached file that canDownload allows, cancel shows while
    	// the file is queued or downloading, and delete shows for a cached file.
    	if(downloadsEnabled && cacheService != null && playlist != null){

			String audioFile = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
		    boolean showDownload = audioItem != null && audioItem.isRemote() && !cacheService.isCached(audioFile);
	    

			if(downloadMenuItem != null){
				downloadMenuItem.setVisible(showDownload && canDownload(audioFile));
			}
			if(cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(showDownload && isQueuedOrDownloading(audioFile));
			}
			if(deleteMenuItem != null){
				deleteMenuItem.setVisible(cacheService.isCached(getCurrentFileUrl()));
			}
		}
		else{
			if(downloadMenuItem != null){
				downloadMenuItem.setVisible(false);
			}
			if(cancelDownloadMenuItem != null){
				cancelDownloadMenuItem.setVisible(false);
			}
			if(deleteMenuItem != null){
				deleteMenuItem.setVisible(false);
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The menu is invalidated only when visibility actually changes, so frequent broadcasts do not
     * rebuild it each time.
     */
    private void updateGotoCurrentMenu(){
    	if(gotoCurrentMenuItem != null){
    		boolean prevVisible = gotoCurrentMenuItem.isVisible();
    		boolean currentVisible = false;
			if(audioService != null 
			   && trackIndex != -1
			   && isPlaylistActive()
			   && (playlist == null || playlist.getCurrentIndex() != trackIndex)
			){
    			currentVisible = true;
    		}
    		if(prevVisible != currentVisible){
	    		gotoCurrentMenuItem.setVisible(currentVisible);
		    	supportInvalidateOptionsMenu();
    		}
    	}
    }

    /**
     * Only the track index is saved; the playlist is fetched again from
     * Podcast33148_PlaylistManager in onStart.
     */
    private static final String BUNDLE_KEY_TRACK_INDEX = "Track";
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Saves -1 when no track has been shown yet, and onCreate restores that value as it is.
		savedInstanceState.putInt(BUNDLE_KEY_TRACK_INDEX, this.trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private AudioService audioService;
	
	@Override
	protected void onNewIntent(Intent intent){
		// A null playlist from the manager keeps the current one, and a TRACK_INDEX of -1 keeps
		// the shown track.
		if(intent != null){
			setIntent(intent);
			
			Playlist newPlaylist = Podcast33148_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null){
				playlist = newPlaylist;
			}
			
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(intentTrackIndex != -1){
				showTrack(intentTrackIndex);
			}
		}
	}

	/**
	 * Shows the requested track, binds to the audio and cache services
	 * and registers the broadcast receivers.
	 */	
	@Override
	protected void onStart(){

		super.onStart();
		
		// An existing playlist is kept across restarts; it is fetched only when none is set.
		if(playlist == null){
	    	playlist = Podcast33148_PlaylistManager.getCurrentPlaylist();
	    }

		if (playlist != null) {

			// Request the desired track index
			int trackIndex;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				// The track may have been set by onCreate or onSaveInstanceState
				showTrack(trackIndex);
			}
			else{
				Intent intent = getIntent();
				if(intent != null){
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on every start, so a change made in PodcastPreferences takes effect when the user
		// comes back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here; startPlaybackService starts it when the user plays
		// something.
		if(!serviceBound && !bindPending){

			bindPending = true;
			
			// Bind to the audio service
	        Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.START", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, with BIND_IMPORTANT raising its priority
		// while this screen is bound to it.
		if(!cacheBound && !cacheBinding){
			cacheBinding = true;
			// Start and bind to the cache service
			Intent intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && cacheService != null){
			// Cache files used by this podcast
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast33148_cache.dat");
		}
		
		// Listen for broadcasts from the audio service
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
	        if(audioReceiver != null){
                localBroadcastManager.registerReceiver(audioReceiver, filter);
	    	}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
		}
		
		if (cacheReceiver == null){
			IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR");
			filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED");
			filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if(cacheReceiver != null){
	        	localBroadcastManager.registerReceiver(cacheReceiver, filter);
	        }
		}
		
		// If the audio service is not connected yet this does nothing; onServiceConnected calls it
		// again.
		updateSeekBarState();
	}
	
	/**
	 * Reacts to state, position, track and error broadcasts from AudioService. State and position
	 * changes touch the controls only when they concern the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED".equals(action)){

				String stateText = intent.getStringExtra("com.pelvemex.JWPodEN.extra.STATE");
				int playerType = intent.getIntExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.pelvemex.JWPodEN.extra.CURRENT_ITEM");

				// Any broadcast about another player type, another item or another index resets
				// the controls to the not-playing look.
				if(playerType != 2
					|| playlist == null
					|| currentItem == null
					|| playlist.getCurrentIndex() != trackIndex
					|| !currentItem.isSameItem(playlist.getCurrentItem())
				){
					// Not playing this file
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopBlink();
					return;
				}

				// Playing this file

				AudioState state = AudioState.valueOf(stateText);
				setPlayPauseVisibility(state == AudioState.Playing);

				CacheState cacheState;

				if (state == AudioState.Playing) {

					// Currently playing (may be in the middle of a playlist).
					updateSeekBarState();

					stopBlink();

					cacheState = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
				}
				else if (state == AudioState.Paused) {
					startBlink();
					cacheState = CacheState.PAUSED;
				}
				else if(state == AudioState.Stopped){
					resetSeekBar();
					stopBlink();
					cacheState = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
				}
				else if (state == AudioState.Preparing){
					// The service is in between tracks
					stopBlink();
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))){
							setStatusMessage(getString(R.string.buffering));
						}
					}
					// Preparing returns early, so "buffering" is not overwritten by setStatusText
					// below.
					return;
				}
				else{
					return;
				}

				setStatusText(cacheState);

				// Only the move into Playing can change which track is current, so the
				// goto-current item is rechecked only then.
				if (state == AudioState.Playing) {
					updateGotoCurrentMenu();
				}
    		}
    		else if("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED".equals(action)){
    			// Each position broadcast for the shown file moves the seek bar and also stores
    			// the position in the cache, so the saved progress follows playback.
    			String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
    			if(isCurrentFile(fromUri)){
	    			int seekPosition = intent.getIntExtra("com.pelvemex.JWPodEN.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null){
						seekBar.setProgress(seekPosition);
		    			setCurrentTimeText(FormatUtils.formatTime(seekPosition));
	    			}
	    			if(cacheService != null){
	    				cacheService.setProgress(fromUri, seekPosition);
	    			}
    			}
    		}
    		else if("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
    			// Ignored
    		}
    		else if("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED".equals(action)){
    			int newTrackIndex = intent.getIntExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", -1);
    			// Only a change of track in this playlist redraws the screen. The same index repeated,
    			// or an index in another playlist, is ignored.
    			if(newTrackIndex != trackIndex && isPlaylistActive()){
	    			// Update all of the track info for this audio item
	    			// (called when the service moves to the next track)
	    			showTrack(newTrackIndex);
    			}
    		}
    		else if("com.pelvemex.JWPodEN.broadcast.ERROR".equals(action)){
    			// Errors are shown only while the audio service is bound, and they do not check
    			// which file failed.
    			if(audioService != null){
	    			setStatusText(CacheState.ERROR);
    			}
    		}
    	}
    }
	
	/** Broadcast receiver that handles messages sent by the file downloader. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent){
			
			// Each action handles only broadcasts whose FROM_URI equals the shown file's URI; a
			// missing or empty URI is ignored.
			String action = intent.getAction();
			if("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS".equals(action)){
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0){
					return;
				}
				
				if (fromUri.equals(getCurrentFileUrl())) {
					// Both extras default to 0. With a known total the status reads "x of y" and
					// the bar is filled; with total 0 only the downloaded byte count is shown.
					long totalBytes = 0;
					long progressBytes = intent.getLongExtra("com.pelvemex.JWPodEN.extra.PROGRESS_BYTES", totalBytes);
					totalBytes = intent.getLongExtra("com.pelvemex.JWPodEN.extra.TOTAL_BYTES", totalBytes);
					if(totalBytes > 0){
						String status = FormatUtils.formatProgress(context, progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);

						int totalKb = FormatUtils.toProgressValue(totalBytes);
						int progressKb = FormatUtils.toProgressValue(progressBytes);
						if(downloadProgress == null){
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if(downloadProgress != null){
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							// The bar hides itself once progress reaches the total, for example
							// when both values convert to the same number.
							downloadProgress.setVisibility(progressKb < totalKb 
									? View.VISIBLE 
									: View.GONE);
						}
					}
					else{
						String status = FormatUtils.formatBytes(context, progressBytes, 
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					
					// Refreshes the menus so the download item is replaced by cancel while bytes
					// arrive.
					updateMenuItems();
				}
			}
			else if("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED".equals(action)){
				// Download has been cancelled
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0){
					return;
				}
				
				if (fromUri.equals(getCurrentFileUrl())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR".equals(action)){
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0){
					return;
				}
				
				if (fromUri.equals(getCurrentFileUrl())) {
					String msg = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
					if(msg != null && msg.length() > 0){
						setStatusMessage(context.getString(R.string.error_message, msg));
					}
					else{
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent){
			// Handles cache broadcasts; apart from LOADED, each is acted on only when its file
			// matches the shown track's URI.
			String action = intent.getAction();
			if("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED".equals(action)){
				String fileName = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				// Only this podcast's two cache files trigger a menu refresh; loads of other files
				// are ignored.
				if(fileName != null){
					if(fileName.equals("audio_cache.dat")
					   || fileName.equals("Podcast33148_cache.dat")){
						// Update the queued/cached status
						updateMenuItems();
					}
				}
			}
			else if("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING".equals(action)){
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				
				if(fromUri.equals(getCurrentFileUrl())){
					// Starting the download
					updateMenuItems();
				}
			}
			else if("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED".equals(action)
			     || "com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				
				if(fromUri.equals(getCurrentFileUrl())){
					hideDownloadProgress();
					
					updateMenuItems();
	    			setStatusText(CacheState.DOWNLOADED);
					
	    			// The menus and status are updated even if the cache or playlist is missing;
	    			// only the position save below needs both.
	    			if(cacheService == null || playlist == null){
	    				return;
	    			}

	                // Save the playback position with the downloaded state, if the service holds this file
					int currentPosition = -1;
					if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)){
						currentPosition = audioService.getPosition();
					}
					if(currentPosition != -1){
						cacheService.setProgressState(fromUri, currentPosition, CacheState.DOWNLOADED);
					}
					else{
						cacheService.setState(fromUri, CacheState.DOWNLOADED);
					}
	    		}
			}
			else if("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED".equals(action)){
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				
				if(fromUri.equals(getCurrentFileUrl())){
					// The current item has been deleted
					setStatusMessage(context.getString(R.string.status_deleted));
					if(handler != null){
						// The "deleted" message stays for 4500 ms; the runnable then restores the
						// status from the player or cache state. If both services were released in
						// onStop, it only hides the menu items.
						handler.postDelayed(new Runnable(){
							@Override
				            public void run(){
	                			if(audioService != null){
	                				if(audioService.isPlaying()){ 
		                				setStatusText(CacheState.PLAYING);
	                				}
		    						else if(audioService.isPaused()){
		    	    					setStatusText(CacheState.PAUSED);
		                			}
		    						else if(cacheService != null){
	        							// Restore text for current state
		                				CacheState cacheState = cacheService.getState(getCurrentFileUrl());
		            					setStatusText(cacheState);
		                			}
	                			}
	                			else if(cacheService != null){
	    	    					// Restore text for current state
	                				CacheState cacheState = cacheService.getState(getCurrentFileUrl());
	    	    					setStatusText(cacheState);
	                			}
	                			updateMenuItems();
				            }
					      }, 4500);
	    			}
					// The toast is shown at once, while the status line changes back only after
					// the delay.
					Toast.makeText(Podcast33148_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED".equals(action)){
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				
				if(fromUri.equals(getCurrentFileUrl())){
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR".equals(action)){
				// This action carries the file in the FILE extra, unlike the FROM_URI used by the
				// other cache actions.
				String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				
				if(fromUri.equals(getCurrentFileUrl())){
					String errorMessage = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0){
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else{
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
				String file = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
				if (file == null || file.length() <= 0) {
					return;
				}
				
				if(file.equals(getCurrentFileUrl())){
					String stateName = intent.getStringExtra("com.pelvemex.JWPodEN.extra.STATUS");
					if(stateName != null) {
						// STATUS must be the exact name of a CacheState constant, or valueOf
						// throws.
						CacheState state = CacheState.valueOf(stateName);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only when one of
	 * them changed. Cancel becomes visible here only for DOWNLOADING, while onPrepareOptionsMenu
	 * also shows it for QUEUED.
	 */
	private void updateMenuItems(){
		if(cacheService != null && playlist != null){
			String fromUri = getCurrentFileUrl();
			boolean showMenuItems = true;
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Local, asset or already cached items hide download and cancel; delete depends on the
			// cached check alone.
			if(audioItem == null || !audioItem.isRemote() || cacheService.isCached(fromUri)){
				showMenuItems = false;
			}
			
			boolean updateRequired = false;
			if(downloadMenuItem != null){
				if(downloadMenuItem.isVisible() != (showMenuItems && canDownload(fromUri))){
					downloadMenuItem.setVisible(showMenuItems && canDownload(fromUri));
					updateRequired = true;
				}
			}
			if(cancelDownloadMenuItem != null && cacheService != null) {
				if(cancelDownloadMenuItem.isVisible() != (showMenuItems && cacheService.getState(fromUri) == CacheState.DOWNLOADING)){
					cancelDownloadMenuItem.setVisible(showMenuItems && cacheService.getState(fromUri) == CacheState.DOWNLOADING);
					updateRequired = true;
				}
			}
			if(deleteMenuItem != null){
				if(deleteMenuItem.isVisible() != cacheService.isCached(getCurrentFileUrl())){
					deleteMenuItem.setVisible(cacheService.isCached(getCurrentFileUrl()));
					updateRequired = true;
				}
			}
			if(updateRequired){ supportInvalidateOptionsMenu(); }
		}
		else{
			// Without the cache service or a playlist all three items are hidden.
			boolean updateRequired = false;
			if(downloadMenuItem != null && downloadMenuItem.isVisible()){
				downloadMenuItem.setVisible(false);
				updateRequired = true;
			}
			if(cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()){
				cancelDownloadMenuItem.setVisible(false);
				updateRequired = true;
			}
			if(deleteMenuItem != null && deleteMenuItem.isVisible()){
				deleteMenuItem.setVisible(false);
				updateRequired = true;
			}
			if(updateRequired){ supportInvalidateOptionsMenu(); }
		}
	}
	
	private void updateSeekBarState(){

		// Looked up on every call rather than lazily, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null){

			boolean isCurrentTrack = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;

			// For the prepared current track the bar uses the service's duration and live position
			// and keeps updating every 1000 ms while playing; otherwise it shows the saved
			// progress from the cache, or 0.
			if (audioService.isPrepared() && isCurrentTrack) {

				seekBar.setMax(audioService.getDuration());
				int seekProgress = audioService.getPosition();
				String timeText;
				if (seekProgress > 0) {
					seekBar.setProgress(seekProgress);
					timeText = FormatUtils.formatTime(seekProgress);
				}
				else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int duration = audioService.getDuration();
				String durationText = duration > 0
					? FormatUtils.formatTime(duration)
					: "0:00";

				setTotalTimeText(durationText);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				// Show the saved progress
				AudioItem audioItem = null;

				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (cacheService != null && audioItem != null) {
					int savedProgress = cacheService.getProgress(audioItem.uri);
					String timeText;
					if (savedProgress > 0) {
						seekBar.setProgress(savedProgress);
						timeText = FormatUtils.formatTime(savedProgress);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
				}
				else{
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on each call. A touch seeks the service only when it is
			// on the shown track, but the progress is always stored in the cache, so a seek on a
			// stopped track is used by the next PLAY.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch){

					if (fromTouch && audioService != null) {

						if( playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentIndex == trackIndex
						){
							audioService.seekTo(progress);
						}

						setCurrentTimeText(FormatUtils.formatTime(progress));
						
						if(cacheService != null){
	    					cacheService.setProgress(getCurrentFileUrl(), progress);
						}
	    			}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar){
					
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar){
					
				}
			});
			
			// The pause button shows only when the service is playing the shown track.
			setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrack);
		}

	}
	
	/**
	 * Reschedules itself every 1000 ms only while playing; a pause or stop ends the chain, and so
	 * does onStop, because it nulls seekBar and audioService.
	 */
	private Runnable positionUpdater = new Runnable(){
		@Override
		public void run(){
			if(seekBar != null && audioService != null){
				if(audioService.isPlaying() || audioService.isPaused()){

					boolean isCurrentTrack = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentIndex == trackIndex;

					// Position is written only for the shown track, but the loop keeps running
					// while another track of the playlist plays.
					if(isCurrentTrack){
						int seekProgress = audioService.getPosition();
						if(seekProgress > 0){
	    					seekBar.setProgress(seekProgress);
    						setCurrentTimeText(FormatUtils.formatTime(seekProgress));
	    				}
						else{
	    					seekBar.setProgress(0);
    						setCurrentTimeText("0:00");
	    				}
					}
	    			if(audioService.isPlaying()){
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Does nothing until the time text has been looked up; the text starts visible so the first
	 * tick hides it.
	 */
	private void startBlink(){
		if(blinkTimer != null && timeCurrentText != null){
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Forces the text visible so it is not left hidden halfway through a blink.
	 */
	private void stopBlink(){
		if(blinkTimer != null){
			blinkTimer.stop();
		}
		if(timeCurrentText != null){timeCurrentText.setVisibility(View.VISIBLE);}
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override 
	protected void onStop() {
		super.onStop();
		stopBlink();

		// The save runs before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		// bindPending is included because bindService was called even if no connection arrived,
		// and that binding still has to be released.
		if(serviceBound || bindPending){
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
			audioService = null;
		}
		
		if(cacheBound || cacheBinding){
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		if(audioReceiver != null){
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if(cacheReceiver != null){
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so the next lookups find views again after a restart.
		statusText = null;
		seekBar = null;
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected boolean isParentReachable(){
		// Delegates to the shared checker with the string key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity(){
		return true;
	}
	
	@Override
	public void onBackPressed(){
		// finish is called before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad(){
		// Loads the ad again into the same layout that onCreate used.
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

}
