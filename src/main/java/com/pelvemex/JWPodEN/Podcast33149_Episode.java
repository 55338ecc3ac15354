/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download
 * or delete it. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers; onStop undoes all of that, so the service fields are only usable between
 * those two callbacks. The shared state is playlist plus trackIndex: loadTrack sets the index and
 * redraws the metadata, and getCurrentFileUri turns them into the file key that every broadcast
 * and cache call is matched against. Before touching the service's position, playback code checks
 * that the service holds this playlist at this index. Seek positions are written back to the cache
 * service so a later visit can restore them.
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

import java.util.Date;

/**
 * A detail screen for one track. Lifecycle order matters here: onCreate creates the broadcast
 * manager and wires the buttons, onStart fetches the playlist, binds both services and registers
 * receivers, and onStop saves the cache list, unbinds and unregisters. Any code that uses
 * audioService, audioCacheService or the menu item fields must cope with them being null, because
 * they are filled in asynchronously by the connection callbacks and by onCreateOptionsMenu.
 */
public class Podcast33149_Episode extends AndromoActivity
{
	/**
	 * Static, so it is shared by every instance of this screen. When false, onPrepareOptionsMenu
	 * hides the download, cancel and delete items, and the context menu leaves out the two
	 * download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker materialThemeChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Stays -1 until onCreate looks up the analytics id for this podcast; loadTrack only uses it
	 * to build a name.
	 */
	int podcastId = -1;
	/**
	 * -1 means no track is shown. loadTrack sets it only after playlist.getItem returned an item,
	 * and onCreate restores it from the saved "Track" value, so an index that does not exist in
	 * the playlist cannot be stored through loadTrack.
	 */
	private int trackIndex = -1;
	/**
	 * Can be swapped for the service's own Playlist object when isSamePlaylist matches. After
	 * that, getCurrentIndex and the service's current index read the same object.
	 */
	private Playlist playlist;
		
	// UI
	private TextView statusText;
	/**
	 * Found lazily by setTotalTimeText.
	 */
	private TextView totalTimeText;
	/**
	 * Found lazily by setCurrentTimeText. Blinking does nothing until this has been set.
	 */
	private TextView currentTimeText;
	/**
	 * The next visibility blinkRunnable will apply; it flips on every run.
	 */
	private boolean blinkVisible;
	/**
	 * Play is shown and pause hidden while stopped or paused, and the other way round while
	 * playing (see updatePlayPauseButtons).
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The area around the buttons; its click listener is switched between play and pause so a tap
	 * does the opposite of the current state.
	 */
	private View buttonsView;
	
	/**
	 * Created in onCreate. The receivers are registered and unregistered through it, so
	 * setupCoreServiceBroadcastReceiver must not run before onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	// Menu
	private MenuItem goToCurrentTrackItem;
	/**
	 * Null until onCreateOptionsMenu runs, so every use is null-checked.
	 */
	private MenuItem downloadItem;
	/**
	 * Cancel download item; its visibility is set by onPrepareOptionsMenu and
	 * updateCacheMenuItems.
	 */
	private MenuItem cancelDownloadItem;
	/**
	 * Delete item; shown only when the current file is in the cache.
	 */
	private MenuItem deleteItem;
	/**
	 * When true, the share item is forced into the toolbar with its icon; when false, it is
	 * removed from the menu.
	 */
	private boolean shareEnabled = true;

	// Services
	private AudioService audioService;
	/**
	 * True only after onServiceConnected got a live service object. onStop and
	 * onServiceDisconnected clear it.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before bindService is called, so a second onStart before the connection arrives does not
	 * bind a second time. onStop unbinds if either this or the bound flag is set.
	 */
	private boolean audioServiceBindRequested;
	/**
	 * Set by audioCacheServiceConnection and cleared in onStop and on disconnect.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set by the cache connection callback and cleared by onStop and onServiceDisconnected.
	 */
	private boolean cacheServiceBound;
	/**
	 * Same role as audioServiceBindRequested, for the cache service.
	 */
	private boolean cacheBindRequested;
	
	// Defaults
	private PlayMode playMode = PlayMode.STREAM;
	
	// UI
	private final Handler handler = new Handler();

	/**
	 * Background colour from the toolbar swatch; it is painted onto the control bar and the
	 * episode header.
	 */
	private int toolbarSwatchColor;
	/**
	 * The colour applied to button tints and text. applyToolbarColor overwrites it, except when
	 * the theme gives no toolbar theme.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	/**
	 * Found lazily the first time download progress is shown or hidden.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Cached view. onStop clears it and updateSeekBar looks it up again, so a reused screen gets
	 * the current view.
	 */
	private SeekBar seekBar;
	
    /**
     * A helper method for retrieving our seekbar control.
     *  
     * @return the SeekBar object
     */
    private SeekBar getSeekBar() {
		// Lazy lookup; after onStop clears the field the next call finds the view again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
    }
    
    /*
     * Determine the correct state to display in the status indicator:
     * if we don't have any cache item, then we can use the service's state if it exists
     * if we do have a cache item, we use the cache item's state when possible
     */
    private CacheItem.CacheState resolveCacheState(String filepath, CacheItem.CacheState serviceState) {
        // NONE is the fallback. It is kept when the cache service is not bound, and then the
        // service state below is used.
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;	// initial value to show no display by default
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(filepath);
		}
		// The cache state wins whenever it says anything. Example: service reports PLAYING while
		// the cache holds DOWNLOADED for this file, so DOWNLOADED is shown; with no cache entry
		// (NONE), PLAYING is shown.
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
    	else {
        	return serviceState;
    	}
    }

    /*
     * Set color for all toolbar elements based on passed in color (text only)
     * Also set the non-toolbar text elements like currentTimeText
     * and statusText (if they exist) to the same color
     * @param color - color to use for the elements
     */
    private void applyToolbarColor(int color) {
    	// When a real colour is passed it is stored directly; the theme lookup below is used only
    	// for -1.
    	if (color == 0xffffffff) {	// -1 means we want to get this color from the theme (has not been set)
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// getAttributeResourceId gives 0 when the attribute is not set. In that case
			// toolbarTextColor keeps its previous value, initially 0xDFFFFFFF, which is white at
			// alpha 0xDF (223 of 255, about 87%).
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				toolbarTextColor = color;
			}
    	}
    	else {	// otherwise set toolbarTextColor to color
    		toolbarTextColor = color;
    	}
		// SRC_IN keeps the icon's shape and replaces its pixels with the text colour, so the icons
		// match the text. Each view may be missing from the layout, hence the null checks.
		ImageView playButtonImage = (ImageView)findViewById(R.id.play);	// change the color of the play button
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);	// change the color of the pause button
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);	// change the color of the currentTimeText
		if (timeTextView != null) {
			timeTextView.setTextColor(toolbarTextColor);
		}
		
		TextView statusTextView = (TextView) findViewById(R.id.status_text);	// change the color of the statusText
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarTextColor);
		}
		
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);	// change the color of the totalTimeText
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(toolbarTextColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);	// change the color of the track text
		if (trackTextView != null) {
			trackTextView.setTextColor(toolbarTextColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);	// change the color of the date text
		if (dateTextView != null) {
			dateTextView.setTextColor(toolbarTextColor);
		}
		
    }

	/*
	 * This connection will be established when we call bindService()
	 * for the AudioService.
	 * The "onServiceConnected" method is called when the connection
	 * is established.
	 */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
    	/*
    	 * When we connect with the service, initialize UI
    	 * and if new or different playlist, set it in service
    	 */
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use
            // to interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The binder's reference can yield null; then the bound flag stays false and nothing
            // else is set up, so later calls keep treating the service as absent.
            if (audioService == null) {
            	return;
            }
            
            // Raise bound flag so we know we can call through audioService
            audioServiceBound = true;
            
            // Make sure our seekBar gets initialized since it may have changed
	        updateSeekBar();
            
            // Compare our playlist (if we have one) with the service playlist
            if (playlist != null) {
            	// A playlist held by the activity is compared with whatever the service is already
            	// playing.
            	Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance means this screen sees the same current
					// index and state the service is using.
					if (playlist.isSamePlaylist(servicePlaylist)) {	// if a match, we have an existing playlist so just use it (service may be in a current state and active)
						playlist = servicePlaylist;
					}
					else {	// the playlist in the activity is different from the service one
						// A different playlist that is preparing, playing or paused is left alone.
						// This screen's playlist is only pushed to the service later, when the
						// user presses play in startPlaybackInMode.
						if (servicePlaylist.state == AudioService.AudioState.Preparing
								|| servicePlaylist.state == AudioService.AudioState.Playing
								|| servicePlaylist.state == AudioService.AudioState.Paused) {
							// the service playlist is busy, so leave it
						}
						else {	// service is in the stopped state so we're ok to replace the existing playlist
				            // Here the service is idle with another playlist, so it can take this
				            // one without interrupting anything.
				            audioService.setPlaylist(playlist);
				            // 2 is the player type this activity uses everywhere: the service
				            // field, intent extras and the check in AudioServiceReceiver. All of them
				            // must stay the same value.
				            audioService.playerType = 2;
						}
					}
				}
				else {	// there was no playlist started - set ours
					// The service holds no playlist, or an empty one, so this screen's playlist is
					// installed.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
	        	// audioService is now set, so onPrepareOptionsMenu can work out the
	        	// go-to-current-track visibility.
	        	supportInvalidateOptionsMenu();	// re-invoke the options menu to enable now-active context-sensitive menu items
	            	        	
				if (audioService != null) {
					// Blinking starts only when the service is paused on this exact item, not on an
					// equal index from another playlist.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.currentState == AudioService.AudioState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								if (audioItem.isSameItem(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				}	        
            }
            else {	            	
	            // The screen has no playlist of its own, for example when it is re-entered with no
	            // intent. It adopts the service's playlist only when the service is in this player
	            // type and the playlist's owner matches this class, either by the exact class name
	            // or by the class name containing ownerName.
	            Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast33149_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;
							// Shows the track the service is on, which also sets trackIndex.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
            }
        }
        
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public final void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
        	audioServiceBound = false;
        	// Dropping the reference makes every later check treat the service as absent until
        	// onStart binds again.
        	audioService = null;
        }
	};

	/*
	 * This connection will be established when we call bindService()
	 * for the AudioCacheService.
	 * The "onServiceConnected" method is called when the connection
	 * is established.
	 */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
    	/*
    	 * When we connect with the service, load it with our cache list
    	 * if we have one, and display cache state of our initial track
    	 */
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use
            // to interact with the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The flag is set before the null check on the service object.
            cacheServiceBound = true;
            
            if (audioCacheService != null) {
            	// load the cache lists
    			audioCacheService.setCurrentFile("audio_cache.dat");
    			audioCacheService.loadAndMerge("Podcast33149_cache.dat");
    			if (playlist != null) {
    				// getItem with the current trackIndex; while no track is loaded (-1) no item
    				// is expected and only the menu refresh runs.
    				AudioItem audioItem = playlist.getItem(trackIndex);
    				if (audioItem != null) {
        				updateCacheStatus(audioItem.uri);
        				// If the service is already on this playlist and index, its live position
        				// is what counts, so the stored position is not restored over it.
        				boolean serviceProcessing = false;
        				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
        					serviceProcessing = true;
        				}
        				if (!serviceProcessing) {
        					// Moves the seek bar and time text to the position saved for this
        					// file, if one is saved.
        					restoreSavedProgress(audioItem.uri);
        				}
    				}
    		        // Download, cancel and delete visibility depend on the cache service, which
    		        // has only now arrived.
    		        updateCacheMenuItems();
    			}

            }
            
        }
        
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public final void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
        	cacheServiceBound = false;
        	audioCacheService = null;
        }
	};

	// local broadcast receivers to intercept events
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Reacts to cache events for the file on screen. Each branch compares the file extra with
     * getCurrentFileUri and ignores other files. The error and status broadcasts carry the path in
     * the FILE extra, while the others carry it in FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	/*
		 * Intercept broadcasts from the AudioCacheService looking for updates related to this activity.
		 *
		 */
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A reload of the shared list or of this podcast's list can change which items are
            // cached, so the menu is recomputed.
            if ("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
            	if (filename != null) {
                	if (filename.equals("audio_cache.dat")
                			|| filename.equals("Podcast33149_cache.dat")) {				// cache list reloaded - we may have different items in this playlist now
                		updateCacheMenuItems();
                	}
            	}
            }
            else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
            	if (fromFilepath != null) {		// filepath being processed updated
            		// The length check matters: getCurrentFileUri returns "" when no track is
            		// loaded, and an empty extra would otherwise match it.
            		if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
                		updateCacheMenuItems();
            		}
            	}
            }
            else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
            	if (fromFilepath != null) {		// filepath being processed updated
            		if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
            	        // The file is complete, so the progress bar goes away and the status reads
            	        // downloaded.
            	        hideDownloadProgress();
                		updateCacheMenuItems();
            			showCacheStatus(CacheItem.CacheState.DOWNLOADED);

            			if (audioCacheService != null && playlist != null) {
		            		// -1 marks "no audio service" or one holding another file. In that case only
		            		// the state is saved, and the stored position is left as it was.
		            		int currentPosition = -1;
		            		// Only a service holding this same file has a position worth keeping.
		            		if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
		            			currentPosition = audioService.getPosition();
		            		}
		            		// Example: service at 42000 on this file stores 42000 together with
		            		// DOWNLOADED; with no service, only the state changes.
		            		if (currentPosition != -1) {
		            			audioCacheService.setProgressState(fromFilepath, currentPosition, CacheItem.CacheState.DOWNLOADED);	// set the position to the current position
		            		}
		            		else {
		            			audioCacheService.setState(fromFilepath, CacheItem.CacheState.DOWNLOADED);
		            		}
            			}
            		}
            	}
            }
            else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED".equals(action)) {
            	final String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
            	if (fromFilepath != null) {		// filepath being processed updated
            		if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
            			// The deleted message stays up for 4500 ms before the status is restored.
            			showStatusText(context.getString(R.string.status_deleted));
                		
            			// handler is a final field created with the activity, so the delayed
            			// restore runs on the thread that created it.
            			if (handler != null) {
            				handler.postDelayed(	// restore the status text after a small delay, so user has a chance to see the status message
            						new Runnable() {
            							@Override
            							public void run() {
	                            			// Once the delay ends, the service's live state takes
	                            			// priority: playing or paused is shown from the
	                            			// service, and the cache state for the file is used
	                            			// otherwise.
	                            			if (audioService != null) {
		                                   	    if (audioService.isPlaying()) {
		                                   	    	showCacheStatus(CacheItem.CacheState.PLAYING);
			                                   	}
			                                	else if (audioService.isPaused()) {
			                                   	    showCacheStatus(CacheItem.CacheState.PAUSED);
			                                   	}
			                              	else if (audioCacheService != null) {
				            					CacheItem.CacheState cacheState = audioCacheService.getState(getCurrentFileUri());
		                                		showCacheStatus(cacheState);
			                              	}
	                            			}
	                            			else if (audioCacheService != null) {
		            					        // No audio service, so the cache's own state for the
		            					        // file is shown.
		            					        CacheItem.CacheState cacheState = audioCacheService.getState(getCurrentFileUri());
		                                		showCacheStatus(cacheState);
	                            			}
		                                	
		                                	// The delete changed what the menu should offer, so it
		                                	// is recomputed after the status.
		                                	updateCacheMenuItems();

            							}
            						}, 4500);
            			}
						// Shown right away, while the status text still reads deleted.
						Toast.makeText(Podcast33149_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            		}
            	}
            }
            else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
            	if (fromFilepath != null) {		// filepath being processed updated
        	        if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
		        		// Shows the cancelled state from the cache service and drops any cancel
		        		// entry from the menu.
		        		showCacheStatus(CacheItem.CacheState.CANCELLED);	
		        		updateCacheMenuItems();
        	        }
            	}
            }
            else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR".equals(action)) {
            	// This broadcast carries the path in FILE, not FROM_URI.
            	String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
            	if (fromFilepath != null) {		// filepath being processed updated
            		if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
            			String errorMessage = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
            			if (errorMessage != null && errorMessage.length() > 0) {
            	        	// A non-empty message is shown through the error_message format;
            	        	// otherwise the generic ERROR state text is used.
            	        	showStatusText(context.getString(R.string.error_message, errorMessage));
            			}
            			else {
                			showCacheStatus(CacheItem.CacheState.ERROR);
            			}
    		        	updateCacheMenuItems();
            		}
            	}
            }
            else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	String filepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");		// filepath being processed updated
            	if (filepath != null) {
            		if (filepath.length() > 0 && filepath.equals(getCurrentFileUri())) {
                		String stateString = intent.getStringExtra("com.pelvemex.JWPodEN.extra.STATUS");
                		if (stateString != null) {
                			// valueOf needs the exact enum constant name; any other string throws
                			// IllegalArgumentException.
                			CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                			showCacheStatus(state);
                			updateCacheMenuItems();
                		}
            		}
            	}
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Reacts to raw download progress, cancel and error for the file on screen. It owns the
     * download progress bar, which the cache receiver only hides.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
    	/*
		 * Intercept broadcasts from the FileDownloader looking for updates related to this activity.
		 *
		 */
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
            	if (fromFilepath != null) {		// filepath being processed updated
            		if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
            	        // A missing extra reads as 0, so a broadcast without TOTAL_BYTES takes the
            	        // unknown-size branch.
            	        long bytesDownloaded = intent.getLongExtra("com.pelvemex.JWPodEN.extra.PROGRESS_BYTES", 0);
            	        long totalBytes = intent.getLongExtra("com.pelvemex.JWPodEN.extra.TOTAL_BYTES", 0);
            	        if (totalBytes > 0) {	// we know total size
		        			showStatusText(FormatUtils.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		        			// Both byte counts go through the same conversion, so the bar shows
		        			// their ratio. When current reaches max the bar is hidden, so a
		        			// finished download does not leave a full bar behind.
		        			int current = FormatUtils.toProgressValue(bytesDownloaded);
		        			int max = FormatUtils.toProgressValue(totalBytes);
	        		        if (downloadProgress == null) {
	        		        	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	        		        }
	        		        if (downloadProgress != null) {
	        		        	downloadProgress.setMax(max);
	        		        	downloadProgress.setProgress(current);
	        		        	downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
	        		        }
            	        }
            	        else {	// we do NOT know total size
		        			// With the total unknown, only the byte count so far is shown and the
		        			// bar is left as it was.
		        			showStatusText(FormatUtils.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
            	        }
            	        // A download in progress changes which menu items apply, for example
            	        // whether cancel is offered.
            	        updateCacheMenuItems();
            		}
            	}
            }
            else if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
            	if (fromFilepath != null) {		// filepath being processed updated
            		if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
                		// A cancelled transfer shows the cancelled state and hides the progress
                		// bar before the menu is recomputed.
                		showCacheStatus(CacheItem.CacheState.CANCELLED);	
                        hideDownloadProgress();
                		updateCacheMenuItems();
            	    }
            	}
            }
            else if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR".equals(action)) {
            	// Same file filter as the progress branch, using FROM_URI.
            	String fromFilepath = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
            	if (fromFilepath != null) {		// filepath being processed updated
            		if (fromFilepath.length() > 0 && fromFilepath.equals(getCurrentFileUri())) {
            			String errorMessage = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
            			if (errorMessage != null && errorMessage.length() > 0) {
            	        	showStatusText(context.getString(R.string.error_message, errorMessage));
            			}
            			else {
                			// No message came with the error, so the generic ERROR state text is
                			// shown.
                			showCacheStatus(CacheItem.CacheState.ERROR);
            			}
            	        hideDownloadProgress();
    		        	updateCacheMenuItems();
            		}
            	}
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the audio service: state changes, position ticks, track changes and errors. The
     * state branch acts only on broadcasts that concern the item this screen shows; all others
     * reset the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	/*
		 * Intercept broadcasts from the AudioService looking for state changes, position changes, etc.
		 *
		 */
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelvemex.JWPodEN.extra.STATE");
                // Defaults to 0 when the extra is missing, so such a broadcast is never treated as
                // this screen's.
                int playerType = intent.getIntExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 0);
                AudioItem broadcastAudioItem = intent.getParcelableExtra("com.pelvemex.JWPodEN.extra.CURRENT_ITEM");
                // All four must hold: this player type, a playlist, an item in the broadcast, and
                // the broadcast item being the playlist's current item at the displayed index.
                boolean taken = (playerType == 2
            	&& playlist != null	&& broadcastAudioItem != null
                && (playlist.getCurrentIndex() == trackIndex)	// note: playlist might have the same trackIndex for another track from a different playlist
                && (broadcastAudioItem.isSameItem(playlist.getCurrentItem())));
            	if (taken) {
                	// update the statusText text and others based on state change
                	AudioService.AudioState state = AudioService.AudioState.valueOf(stateString);
                	updatePlayPauseButtons(state == AudioService.AudioState.Playing);
                	
                   	if (state == AudioService.AudioState.Playing) {
                   		updateSeekBar();
                   		stopBlinking();
                   		// PLAYING is only the fallback; a cached state for the file, such as
                   		// DOWNLOADED, is shown in its place.
                   		CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                   		showCacheStatus(cacheState);
                   	}
                   	else if (state == AudioService.AudioState.Paused) {
                		// Paused is shown by blinking the current time text.
                		startBlinking();
                   		showCacheStatus(CacheItem.CacheState.PAUSED);
                   	}
                   	else if (state == AudioService.AudioState.Preparing) {
                   		stopBlinking();
		            	if (playlist != null) {
		            		AudioItem audioItem = playlist.getItem(trackIndex);
		            		// Buffering text appears only for remote items that are not in the
		            		// cache; local or cached files start without it.
		            		if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
		                		showStatusText(getString(R.string.buffering));
		            		}
		            	}
                   	}
                   	else if (state == AudioService.AudioState.Stopped) {
                   		// Stopped puts the bar and time back to zero before the status is
                   		// resolved.
                   		resetSeekBar();
                   		stopBlinking();
                   		CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                   		showCacheStatus(cacheState);
                   	}
                   	// Playing can move the service's current index away from the shown track,
                   	// which changes whether go-to-current-track applies.
                   	if (AudioService.AudioState.valueOf(stateString) == AudioService.AudioState.Playing) {
                   		// the audio is playing, so the "Go to current track" item may need to be shown
                		refreshGotoTrackItem();
                   	}
            	}
            	else {
            		// Another player or another track changed state, so this screen shows a
            		// stopped track: bar at zero, play button, no blinking.
            		resetSeekBar();
            		updatePlayPauseButtons(false);
            		stopBlinking();
            	}
            }
            else if ("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are matched by file path rather than by index.
                String currentFile = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILE");
            	if (isCurrentFile(currentFile)) {
	            	int currentPosition = intent.getIntExtra("com.pelvemex.JWPodEN.extra.SEEK_POSITION", 0);
	        		if (getSeekBar() != null) {
	        			seekBar.setProgress(currentPosition);
	                	setCurrentTimeText(FormatUtils.formatTime(currentPosition));
	        		}
	        		if (audioCacheService != null) {
	        			// Storing each tick means the next visit to this track can restore the
	        			// position through restoreSavedProgress.
	        			audioCacheService.setProgress(currentFile, currentPosition); 
	        		}
            	}
            }
            else if ("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED".equals(action)) {
            	int newTrackIndex = intent.getIntExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", -1);
        		// The track is reloaded only when the index really changed in this screen's
        		// playlist.
        		if (newTrackIndex != trackIndex && isPlayingCurrentPlaylist()) {
    				// loadTrack ignores an index with no item, so -1 from a missing extra leaves
    				// the screen unchanged.
    				loadTrack(newTrackIndex);	// display the new track
        		}
            }
            else if ("com.pelvemex.JWPodEN.broadcast.ERROR".equals(action)) {
        		// The error text is shown only while the audio service is bound.
        		if (audioService != null) {
        			showCacheStatus(CacheItem.CacheState.ERROR);
        		}
            }
        }
    }

	/**
	 * Each receiver is created and registered only if its field is null, so repeated onStart calls
	 * do not register twice. onStop unregisters them and sets the fields to null, and then the
	 * next onStart registers fresh ones.
	 */
	private void setupCoreServiceBroadcastReceiver() {		
        // Register for AudioService local broadcasts so we can update our UI with state changes, etc. from AudioService
		if (audioServiceReceiver == null) {
	        // These are the five audio service actions AudioServiceReceiver handles.
	        IntentFilter audioServiceFileFilter = new IntentFilter("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED");
	        audioServiceFileFilter.addAction("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioServiceFileFilter.addAction("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED");
	        audioServiceFileFilter.addAction("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED");
	        audioServiceFileFilter.addAction("com.pelvemex.JWPodEN.broadcast.ERROR");
	        audioServiceFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            // Registered with the local broadcast manager only, so these receivers get
	            // broadcasts sent through that manager in this process.
	            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFileFilter);				// register the receiver
	        }
		}
		if (fileDownloaderReceiver == null) {
	        // The downloader actions routed to FileDownloaderReceiver.
	        IntentFilter fileDownloaderFilter = new IntentFilter("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADED");
	        fileDownloaderFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS");
	        fileDownloaderFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED");
	        fileDownloaderFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR");
	        fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null) {
	            localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);				// register the receiver
	        }
		}
		if (audioCacheServiceReceiver == null) {
	        // All eight cache service actions that AudioCacheServiceReceiver checks.
	        IntentFilter audioCacheServiceFilter = new IntentFilter("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED");
	        audioCacheServiceFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE");
	        audioCacheServiceFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE");
	        audioCacheServiceFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED");
	        audioCacheServiceFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED");
	        audioCacheServiceFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR");
	        audioCacheServiceFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED");
	        audioCacheServiceFilter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING");
	        audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null) {
	            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);				// register the receiver
	        }
		}
	}

	/*
	 * onCreate does the following:
	 * Initializes standard stuff.
	 * Inflates the episode controls and hooks up the play and pause buttons.
	 * Restores the track after a reload or rotation.
	 * Sets the volume control stream to music.
	 */
    @Override
    /*--------------------------------------------------------------------------------------------*/
    public void onCreate(Bundle savedInstanceState) {
    	// The superclass must run first; it sets up the layout that the findViewById calls below
    	// depend on.
    	super.onCreate(savedInstanceState);

    	// Must exist before onStart registers the receivers.
    	localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		// Uses the same string resource that getActivityTitleForAnalytics returns.
		setToolbarTitle(R.string.Podcast33149_activity_title);

	    // The stub is replaced by the episode control layout. With NO_ID as the inflated id, the
	    // inflated root keeps the id from its own layout.
	    ViewStub container = (ViewStub)findViewById(R.id.music_controls);
	    if(container!=null) {
	    	container.setLayoutResource(R.layout.episode_controls);
	    	container.setInflatedId(View.NO_ID);
	    	
	    	// If inflation yields nothing, the stub is hidden instead.
	    	if(container.inflate() == null)
	    	container.setVisibility(View.GONE);
	    	}

		// Each button gets a click action and a long-press context menu, which onCreateContextMenu
		// builds from the current cache and playback state.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Looked up only once per instance.
		if (podcastId == -1) {
	    	podcastId = AnalyticsIds.getAnalyticsId(this, "com.pelvemex.JWPodEN.Podcast33149");
		}
		
		// initialize data after load or rotation
		if (savedInstanceState != null) {
			// After rotation or process restore, the saved index is taken back. It is shown right
			// away only if a playlist is already present; otherwise onStart loads it once it has
			// fetched the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With a playlist and no index yet, the launch intent's TRACK_INDEX picks the track from
		// the manager's current playlist. A missing extra gives -1, which loadTrack ignores.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast33149_PlaylistManager.getCurrentPlaylist();
				loadTrack(intentTrackIndex);
			}
		}

        // Loads the ad into the content area; onDelayedAdLoad makes the same call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Set up volume keys to control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(0xffffffff);

    }
    
    @Override
    protected void onStart() {
    	// Runs on first display and each time the screen comes back from the background.
    	super.onStart();
    	    	
    	// Set playlist if playlist is null
    	if (playlist == null) {
			// The manager's current playlist is used only when none is held yet, so one adopted
			// from the service is kept.
			playlist = Podcast33149_PlaylistManager.getCurrentPlaylist();
    	}
    	
    	// This method is called each time the activity is displayed
    	// (even when it's already been created, e.g. when re-entered
    	// from another activity)
    	if (playlist != null) {
    		// The local hides the field; only loadTrack writes the field.
    		int trackIndex;
	    	// A track already shown is redrawn, so its cache state and times reflect anything that
	    	// changed while away.
	    	if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
	    		loadTrack(trackIndex);
			}
			else {
		    	Intent intent = getIntent();
		    	if (intent != null) {
		    		// With no track yet, the intent picks one; -1 means nothing is loaded.
		    		trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
		    	}
			}
		}
    	
		// restore default playmode from shared preferences since it may have been changed
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService
        if (!audioServiceBound && !audioServiceBindRequested) {
        	// Marked before bindService so another onStart before the callback does not bind
        	// twice.
        	audioServiceBindRequested = true;
            Intent startIntent = new Intent("com.pelvemex.JWPodEN.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The player type extra matches the value set on the service in the connection
            // callback.
            startIntent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Bind to AudioCacheService
        if (!cacheServiceBound && !cacheBindRequested) {
        	cacheBindRequested = true;
            Intent startIntent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting it as well as binding keeps the cache service running after onStop unbinds,
            // since a started service lasts until it is stopped.
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
			// Already bound, so the cache lists are reloaded and merged directly instead of in the
			// connection callback.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast33149_cache.dat");
        }

        // Registering here pairs with unregistering in onStop, so events arrive only while the
        // screen is visible.
        setupCoreServiceBroadcastReceiver();
        
		// make sure current seekbar gets initialized for position since it may have changed
        updateSeekBar();
    }

    @Override
    /*--------------------------------------------------------------------------------------------*/
    protected void onStop() {
    	// Saving, unbinding and unregistering happen here, so the service fields and receivers are
    	// only live between onStart and onStop.
    	super.onStop();
    	// Stops the blink so the time text is not left hidden.
    	stopBlinking();
    	
		// Runs before the service reference is cleared below, so a bound cache service is passed
		// in.
		AudioCacheService.requestSave(this, audioCacheService);	// ask the cache service to save its cache list

		// unbind from the services
		if (audioServiceBound || audioServiceBindRequested) {
			// Unbinds even if only a request was made, so a connection still pending is also
			// released. Then both flags are cleared so onStart binds again.
			this.unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested) {
			// Same for the cache service. The service started in onStart keeps running after this.
			this.unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

        // The receiver fields are set to null so setupCoreServiceBroadcastReceiver registers new
        // ones on the next onStart.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);			// unregister the AudioServiceReceiver
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);			// unregister the FileDownloaderReceiver
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);			// unregister the AudioCacheServiceReceiver
            audioCacheServiceReceiver = null;
        }
        
        // Disassociate the references
        statusText = null;
    	// Views are looked up again on the next use.
    	seekBar = null;
    }
    
	/*
	 * When back button is pressed, finish the activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
    @Override
    /*--------------------------------------------------------------------------------------------*/
    protected void onDestroy() {
    	super.onDestroy();
    }   

    @Override
    /*--------------------------------------------------------------------------------------------*/
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// Read back in onCreate under the same "Track" key.
    	savedInstanceState.putInt("Track", trackIndex);   
    }

    @Override
	protected void onNewIntent (Intent intent) {
    	// Take the current playlist and track from the new intent
		if (intent != null) {
			// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
			// see the new TRACK_INDEX.
			setIntent(intent);
			// The manager's playlist replaces the current one only when it exists.
			Playlist intentPlaylist = Podcast33149_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null) {
				playlist = intentPlaylist;
	    	}
			// A missing TRACK_INDEX gives -1, and the shown track is then left as it is.
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				loadTrack(intentTrackIndex);
			}
		}
    }


    @Override
    /*--------------------------------------------------------------------------------------------*/
	protected String getActivityTitleForAnalytics() {
		// Same string as the toolbar title set in onCreate.
		return getString(R.string.Podcast33149_activity_title);
	}

    @Override
    /*--------------------------------------------------------------------------------------------*/
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
    /*--------------------------------------------------------------------------------------------*/
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    @Override
    /*--------------------------------------------------------------------------------------------*/
    protected boolean isDetailActivity() {
    	return true;
    }

	@Override
	/*--------------------------------------------------------------------------------------------*/
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
    /*--------------------------------------------------------------------------------------------*/
	public String[] getParentClassNamesArray() {
		// The class names of the possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	/*--------------------------------------------------------------------------------------------*/
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the "material" parent can be reached from here.
		return materialThemeChecker.isReachable(this, "material");
	}

    @Override
    /*--------------------------------------------------------------------------------------------*/
	protected void setContentView() {
		// Layout loaded for this screen; onCreate then inflates the episode controls into its
		// stub.
		setContentView(R.layout.audio_episode_main);
	}
    
    @Override
    /*--------------------------------------------------------------------------------------------*/
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The item references are kept so onPrepareOptionsMenu and updateCacheMenuItems can show
		// or hide them later without searching the menu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

	    if(shareEnabled) {
	        // Pinned to the toolbar with the share icon.
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
        }
	    else {
	        menu.removeItem(R.id.share);
	    }

		// Passes the inflater and menu on to the superclass's three-argument version.
		return super.onCreateOptionsMenu(inflater, menu, true);
    }
        
    @Override
    /*--------------------------------------------------------------------------------------------*/
    public boolean onPrepareOptionsMenu(Menu menu) {

    	// configuration
    	if (goToCurrentTrackItem != null) {
    		// Without a playlist or a bound service there is no current track to jump to.
    		if (playlist == null || audioService == null) {
	    		goToCurrentTrackItem.setVisible(false);
        	}
	        else {
	        	// Shown only when the service plays this playlist, has a current index, and that
	        	// index is not the one on screen. Example: service on index 2 while index 5 is
	        	// shown makes it visible; showing 2 hides it.
	        	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int currentIndex = playlist.getCurrentIndex();
        		goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
	        }
    	}
    	
		// Download-related items need the cache service, a playlist and downloads enabled. Download
		// and cancel need a remote item not yet cached, delete a cached one.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
	        // For the file on screen, download needs a remote item that is not cached and a cache
	        // state that allows a start; cancel needs such an item in QUEUED or DOWNLOADING;
	        // delete needs the file to be cached.
	        final String filepath = getCurrentFileUri();
        	AudioItem audioItem = playlist.getItem(trackIndex);
        	boolean downloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(filepath));
	        if (downloadItem != null) {
        		downloadItem.setVisible(downloadable && canStartDownload(filepath));
	        }
	        if (cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filepath));
	        }
	        if (deleteItem != null) {
        		deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUri()));
	        }
		}
		else {
	        if (downloadItem != null) {
        		downloadItem.setVisible(false);
	        }
	        if (cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(false);
	        }
	        if (deleteItem != null) {
        		deleteItem.setVisible(false);
	        }
		}
			
		// The superclass still gets to prepare its own items.
		return super.onPrepareOptionsMenu(menu);  
    }

    @Override
	/*--------------------------------------------------------------------------------------------*/
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays null for actions that return early; only preferences and share reach startActivity
    	// at the end.
    	Intent intent = null;
		switch (item.getItemId()) {
			case R.id.stop:
				if (isPlayingCurrentPlaylist()) {
					// Stops through a start intent, so the existing binding is left as it is. It
					// only acts when the service holds this playlist.
					this.startService(new Intent("com.pelvemex.JWPodEN.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case R.id.rewind:
				if (isPlayingCurrentPlaylist()) {
					// Rewind moves the service to 0 and stores 0 for the playlist's current item.
					// The bar is reset only when that item is the one shown.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);	// reset current item to start of file
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
			            	seekBar.setProgress(0);
			            	setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					// Bound, so the download is queued by a direct call with autoplay off.
					audioCacheService.queueDownloadDefault(getCurrentFileUri(), false);
					return true;
				}
				else {
					// Not bound, so the request goes to the cache service as a DOWNLOAD intent;
					// AUTOPLAY false means no playback when it finishes.
					intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
					this.startService(intent);
					return true;
				}
			case R.id.cancel_download:
				if (audioCacheService != null) {
					// Cancelling needs a bound service; when it is not bound the item is consumed
					// and nothing happens.
					audioCacheService.cancelDownload(getCurrentFileUri());
					return true;
				}
				else {
					return true;
				}
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
					return true;
				}
				else {
					// Not bound, so deletion is asked for through a DELETE intent carrying the
					// file URI.
					intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUri());
					this.startService(intent);
					return true;
				}
			case R.id.preferences:
				// Opens the podcast preferences; playMode is read again from there in onStart.
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.goto_current_track: {
				int currentIndex = -1;
				int errorMessageId = -1;
				if (playlist != null) {
		    		// Jumps to the playlist's current track. If there is none, or no playlist, the
		    		// matching message is shown as a toast.
		    		currentIndex = playlist.getCurrentIndex();			
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					}
					else {
						errorMessageId = R.string.no_current_track;
					}
				}
				else {
					errorMessageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.share:
			{
            	// Without a playlist the text is the screen title. With a playlist but no item at
            	// trackIndex, titleValue becomes the still-empty shareBody.
            	String shareBody = "";
            	String titleValue = getTitle().toString();
            	if(playlist != null) {
                	AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                	if (selectedAudioItem != null) {
                    	titleValue = selectedAudioItem.title;
                		boolean hasArtist = false;
                		String artist = selectedAudioItem.artist;
                		if (artist != null && artist.length() > 0) {
                			hasArtist = true;
                		}
                		boolean hasAlbum = false;
                		String album = selectedAudioItem.album;
                		if (album != null && album.length() > 0) {
                			hasAlbum = true;
                		}
                		boolean hasDate = false;
                		String dateString = selectedAudioItem.pubDate;
                		if (dateString != null && dateString.length() > 0) {
                			hasDate = true;
                		}
                		// Builds "Title (artist, album, date)", for example "Ep (A, B, Mar 3)".
                		// An album alone gives "Ep (B, Mar 3)", and a date alone gives "Ep (Mar
                		// 3)".
                		if (hasArtist || hasAlbum || hasDate) {
                    		titleValue += " (";
                    		if (hasArtist) {
                        		titleValue += artist;
                        		if (hasAlbum) {
                            		titleValue += ", " + album;
                        		}
                        		if (hasDate) {
	                        		Date date = DateParser.parse(dateString);
	                            	if (date != null) {
	                            		titleValue += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	                            	}
                        		}
                    		}
                    		else {
                        		if (hasAlbum) {
                            		titleValue += album;
                            		if (hasDate) {
    	                        		Date date = DateParser.parse(dateString);
    	                            	if (date != null) {
    	                            		titleValue += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    	                            	}
                            		}
                        		}               		
                    		}
                    		if (hasDate && !hasArtist && !hasAlbum) {	// date alone; otherwise it was appended above
                        		Date date = DateParser.parse(dateString);
                            	if (date != null) {
                            		titleValue += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            	}
                    		}
                    		titleValue += ")";
                		}
                		// The composed title, a space, then the item's URI.
                		shareBody = titleValue + " " + selectedAudioItem.uri;
                	}
                	// From here the shared text is the full body, not just the title.
                	titleValue = shareBody;
            	}

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string format and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleValue));
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached only by preferences and share; every other case has already returned.
		startActivity(intent);
		return true;
	}
	
    @Override
    /*--------------------------------------------------------------------------------------------*/
	protected void onResume() {
		super.onResume();
	}
	    
    @Override
    /*--------------------------------------------------------------------------------------------*/
    protected void onPause() {
    	super.onPause();
    }

    @Override
    /*--------------------------------------------------------------------------------------------*/
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    /*--------------------------------------------------------------------------------------------*/
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	// Repeats the onCreate ad load once a delayed load is signalled.
    	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /*--------------------------------------------------------------------------------------------*/
	private void startBlinking() {
	  // Blinking needs the time text view, which is only set once setCurrentTimeText has run, so a
	  // pause before any time was shown does not blink.
	  if (blinkTimer != null) {
		  if (currentTimeText != null) {
			  blinkTimer.start();
			  currentTimeText.setVisibility(View.VISIBLE);
		  }
	  }
	}
		
    /*--------------------------------------------------------------------------------------------*/
	private void stopBlinking() {
		// The text is made visible afterwards, so a blink stopped while the text is hidden does
		// not leave it invisible.
		if (blinkTimer != null) {
				blinkTimer.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
		   
	/*--------------------------------------------------------------------------------------------*/
	private final Runnable blinkRunnable = new Runnable()
    {
        /*--------------------------------------------------------------------------------------------*/
    	public void run()
        {
            // Toggle the visibility of the current time text
            if (currentTimeText != null) {
            	// Each run sets the current visibility and flips the flag, so two runs make one
            	// hide and show cycle.
            	currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            	blinkVisible = !blinkVisible;
            }
        }
    };
	
    /*--------------------------------------------------------------------------------------------*/
	private final BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

   
    /*--------------------------------------------------------------------------------------------*/
    private final PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Both the play button and the button area use this one instance.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
    	/*
    	 * Start playback of the current track in the default play mode.
    	 */
        @Override
        /*--------------------------------------------------------------------------------------------*/
    	public final void onClick(View view)
        {
			// Uses the default play mode, which onStart reloads from preferences.
			startPlaybackInMode(playMode);
            getActivityTitleForAnalytics();
    	}
    }
    
    /*--------------------------------------------------------------------------------------------*/
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
			// Pauses only if the service is on this exact track; otherwise the tap does nothing.
			pausePlayback();
    	}
    }
    

    /*-------------------------------------------------------------------------------------*/
    @Override
    /*-------------------------------------------------------------------------------------*/
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {    
    	// -1 means no swatch colour, so the backgrounds are left alone. Text colour is still
    	// applied, and a textColor of -1 makes it come from the theme.
    	if (backgroundColor != 0xffffffff) {	// we have a color for a swatch
    		toolbarSwatchColor = backgroundColor;
    		// The control bar and the episode header get the swatch background. Both lookups may
    		// find nothing, hence the null checks.
    		LinearLayout buttonBar = (LinearLayout)findViewById(R.id.music_controls);
    		if (buttonBar != null) {
    			buttonBar.setBackgroundColor(toolbarSwatchColor);
    		}
    		
    		LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
    		if (header != null) {
    			header.setBackgroundColor(toolbarSwatchColor);
    		}
    	}
    	// Text colour is applied in both cases; -1 here falls back to the theme colour.
    	applyToolbarColor(textColor);
    }
    
    /*--------------------------------------------------------------------------------------------*/
	private void startPlaybackInMode(PlayMode mode) {
		// Nothing happens unless the playlist accepts the displayed index.
		if (playlist != null && playlist.isValid(trackIndex)) {
			if (audioService != null) {
				// Pushing this playlist and setting play-when-ready makes the service switch to it
				// even if it was busy with another, unlike the connection callback, which leaves a
				// busy service alone.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayWhenReady(true);	// force new playlist to start (e.g. user may have tapped on different track from same playlist)
			}
        	        	
        	AudioItem audioItem = playlist.getItem(trackIndex);
        	if (audioItem != null) {
        		// Local files and assets need no cache, so playback starts at once from the seek
        		// bar position, which is also saved as the file's progress.
        		if (audioItem.isLocal() || audioItem.isAsset()) {	// not cacheable? play it directly
					Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekPosition); 
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					// Starts the service with the PLAY intent and binds if not yet bound.
					this.bindAudioService(intent);
					return;
        		}
        		// Local items have already returned above, so this branch takes only items that
        		// are not remote, and for them nothing is started.
        		if (audioItem.isLocal() || !audioItem.isRemote()) {	// already downloaded or not remote - nothing to do here
        			
        		}
        		else {
        			// not in cache
            		if (audioCacheService == null) {
                    	// Remote items need the cache service to decide between cached playback,
                    	// streaming and download.
                    	Toast.makeText(Podcast33149_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	                	return;
            		}
            		// A cached file plays at once. The status is guessed as PLAYING, or STREAMING
            		// when the service is already streaming this same file, until a later
            		// broadcast corrects it.
            		if (audioCacheService.isCached(audioItem.uri)) {		// already in cache? play directly
    					Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    					intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);
    					intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
    					int seekPosition = getSeekPosition();
    					intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekPosition);
    					audioCacheService.setProgress(audioItem.uri, seekPosition); 
    					CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
    					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
    						cacheState = CacheItem.CacheState.STREAMING;
    					}
    					showCacheStatus(cacheState);	// best guess at this point; this can be overridden later in onReceive()
    					this.bindAudioService(intent);
    					return;
            		}
            		// Stream mode plays the remote URI without downloading. The status starts as
            		// STREAMING unless the service is already playing a cached copy of this file.
            		if (mode == PlayMode.STREAM) {								// play it directly via streaming
    					Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    					intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);
    					intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
    					int seekPosition = getSeekPosition();
    					intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekPosition);
    					audioCacheService.setProgress(audioItem.uri, seekPosition);
   						CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
    					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
    						cacheState =  CacheItem.CacheState.PLAYING;
    					}
    					showCacheStatus(cacheState);	// best guess at this point; this can be overridden later in onReceive()
    					this.bindAudioService(intent);
            		}
            		else {			// start a download
            			// The seek position is saved before the download starts so playback can
            			// resume from it afterwards. The play intent is passed as context item 11
            			// does, so playback starts once the download is done. A false return
            			// means the download did not start.
            			if (canStartDownload(audioItem.uri)) {		// only start a download if the file isn't already queued, downloading, downloaded or playing
                			// A null or empty URI starts nothing.
                			if (audioItem.uri != null && audioItem.uri.length() > 0) {
    	            			if (StorageUtils.isExternalStorageAvailable()) {
    	            				int seekPosition = getSeekPosition();
    	                			audioCacheService.setProgress(audioItem.uri, seekPosition);
    	                			// The request code comes from RequestCodes.next().
    	                			PendingIntent pendingIntent = Podcast33149.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());
    	                			// A false return leaves the saved progress written above in
    	                			// place and shows a toast.
    	                			if (!audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent)) {
	                                	Toast.makeText(Podcast33149_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	                           		}
    	            			}
    	            			else {
	                            	Toast.makeText(Podcast33149_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();    	            			
    	            			}
                			}	            			
            			}
            		}
        		}
        	}    	
        }
	}

    /*--------------------------------------------------------------------------------------------*/
	private void pausePlayback() {
		// Pausing applies only to the track the service is actually on; any other track leaves the
		// service alone.
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) {
				if (audioCacheService != null) {
		        	// The PAUSED state is stored before the pause is requested.
		        	audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				this.startService(intent);	// use startService here since don't want to rebind
			}
		}
	}

    /*--------------------------------------------------------------------------------------------*/
	private void updateSeekBar() {
		// Update the UI based on Playlist
		seekBar = (SeekBar) findViewById(R.id.seekbar);		// find our seekbar control since it may have changed
		// Without a seek bar or a bound service nothing is updated, not even the buttons.
		if (seekBar != null && audioService != null) {

			// The service's position is used only when it holds this playlist at this index.
			boolean taken = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
				taken = true;
			}
			
			// The bar is scaled to the service's duration and placed at its position. Zero or
			// negative values show "0:00".
			if (audioService.isPrepared() && taken) {
            	seekBar.setMax(audioService.getDuration());

            	// Track progress events from the AudioService
               	int currentPosition = audioService.getPosition();
               	String timeText = "0:00";
               	if (currentPosition > 0) {
                	seekBar.setProgress(currentPosition);
                	timeText = FormatUtils.formatTime(currentPosition);
               	}
               	else {
                	seekBar.setProgress(0);
               	}
               	setCurrentTimeText(timeText);
   
               	int duration = audioService.getDuration();
               	timeText = "0:00";
               	if (duration > 0) {
               		timeText = FormatUtils.formatTime(duration);
                }
               	setTotalTimeText(timeText);
               	
               	// Starts the one-second progress loop only while playing.
               	if (audioService.isPlaying()) {
               		seekBar.postDelayed(progressUpdater, 1000);
               	}
           }
           else {
        	   
         		// When the service is not on this track, the bar shows the position saved in the
         		// cache for this file, or 0 if none is saved.
         		AudioItem audioItem = null;
         		if (playlist != null) {
         			audioItem = playlist.getItem(trackIndex);
         		}
        	   
               	// Initialize the seekBar from the saved position if there is one
        	   if (audioCacheService != null && audioItem != null) {
        		   int position = audioCacheService.getProgress(audioItem.uri);
        		   String timeText = "0:00";
        		   if (position > 0) {
                	   seekBar.setProgress(position);
                	   timeText = FormatUtils.formatTime(position);
                   }
                   else {
                	   seekBar.setProgress(0);
                   }
        		    setCurrentTimeText(timeText);
        	   }
        	   else {
        		   // Without a cache service or an item, the bar is put at 0 and the time text is
        		   // left alone.
        		   seekBar.setProgress(0);
        	   }
           }
  		
           // input content of seekbar
           seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
           {  
                   // When dragging, update the playback position
                   /*--------------------------------------------------------------------------------------------*/
                   @Override
                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  
                	   // Only drags by the user count; setProgress calls from this code also
                	   // trigger this callback, with fromUser false.
                	   if(fromUser) {
                		   // Update our media and UI
                		   if (audioService != null) {
                   				boolean taken = false;
                   				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                       				taken = true;
                   				}
                   				// Seeks the service only when it is on this track. Otherwise only
                   				// the saved position and the text change, and play later starts
                   				// from the bar's position through getSeekPosition.
                   				if (taken) {
                           		   audioService.seekTo(progress);
                   				}
                        	   setCurrentTimeText(FormatUtils.formatTime(progress));
                         	   if (audioCacheService != null) {
                                   // Every drag step is saved as the file's progress, so it lasts
                                   // past this screen.
                                   audioCacheService.setProgress(getCurrentFileUri(), progress);
                     	       }
                        }
                	   }
                   }  
                 
                   /*--------------------------------------------------------------------------------------------*/
                   @Override
                   public void onStartTrackingTouch(SeekBar seekBar) { 
                   }  
                   
                   /*--------------------------------------------------------------------------------------------*/
                   @Override
                   public void onStopTrackingTouch(SeekBar seekBar) {  
                   }  
           });  
           // Pause is shown only when the service is playing this exact track.
           updatePlayPauseButtons(audioService.isPlaying() && taken);
		}
	}


    
    /*--------------------------------------------------------------------------------------------*/
    private void bindAudioService(Intent startIntent) {
		// The start intent is sent every time so the service gets the PLAY action; binding happens
		// only when not already bound.
		this.startService(startIntent);
		if (! audioServiceBound) { 
			audioServiceBindRequested = true;
			this.bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);	
       }
       else {
    	   // Already bound, so no connection callback will come; the seek bar is refreshed
    	   // directly.
    	   updateSeekBar();	// re-register the seekbar
       }	   
    }

    /*--------------------------------------------------------------------------------------------*/
    private void updatePlayPauseButtons(boolean playing) {
		// The views are looked up lazily in case this runs before onCreate found them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {	// tapping the button area pauses while playing, otherwise plays
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			// Exactly one of the two buttons is visible at a time.
			playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
    }
    
    /*--------------------------------------------------------------------------------------------*/
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        /*--------------------------------------------------------------------------------------------*/
        public void run()
        {
            // Update our seekbar control as we play
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
    			boolean taken = false;
    			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
        			taken = true;
    			}
    			// A service on another track gets no position updates here, but the loop keeps
    			// running while it plays.
    			if (taken) {	// it's ours - copy the current position
        	    	int currentPosition = audioService.getPosition();
                	// A zero or negative position shows 0 and "0:00".
                	if (currentPosition > 0) {
		                	seekBar.setProgress(currentPosition);

                    		setCurrentTimeText(FormatUtils.formatTime(currentPosition));
    		       	}
    		        else {
    		        	seekBar.setProgress(0);
    		        		setCurrentTimeText("0:00");
    		        }	        		

    			}
            	if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /*--------------------------------------------------------------------------------------------*/
    private void showStatusText(String message) {
        // The view is looked up lazily and the call does nothing if the layout lacks it.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
		}    	
    }
    
    /*--------------------------------------------------------------------------------------------*/
    private void updateCacheStatus(String filepath)
	{
		// Without a bound cache service the status text is left as it is.
		if (audioCacheService != null) {
        	CacheItem.CacheState cacheState = audioCacheService.getState(filepath);
    		showCacheStatus(cacheState);
    	}
	}

    /*--------------------------------------------------------------------------------------------*/
    private void restoreSavedProgress(String filepath)
	{
		if (audioCacheService != null) {
    		// Only a positive saved position moves the bar; 0 or no entry leaves the bar where it
    		// was.
    		int seekPosition = audioCacheService.getProgress(filepath);
    		if (seekPosition > 0)	{
    			if (getSeekBar() != null) {
	    			seekBar.setProgress(seekPosition);
	        		setCurrentTimeText(FormatUtils.formatTime(seekPosition));
    			}
    		}
    	}
	}
  
    /*--------------------------------------------------------------------------------------------*/
    private boolean isCurrentFile(String filePath) {
    	// Null or empty paths return false, so they cannot match the "" that getCurrentFileUri
    	// returns when no track is loaded.
    	if (filePath != null && filePath.length() > 0) {
    		if (filePath.equals(getCurrentFileUri())) {
    			return true;
    		}
    	}
    	return false;
    }

    /*--------------------------------------------------------------------------------------------*/
    private boolean canStartDownload(String filepath) {
		// Without the cache service no download is offered.
		if (audioCacheService == null) {
			return false;
		}
    	CacheItem.CacheState cacheState = audioCacheService.getState(filepath);
    	// A download can start from any state except these four. Calling queueDownloadDefault while
    	// queued, downloading, downloaded or playing would duplicate work.
    	if (cacheState != CacheItem.CacheState.QUEUED
    		&& cacheState != CacheItem.CacheState.DOWNLOADING
    		&& cacheState != CacheItem.CacheState.DOWNLOADED
    		&& cacheState != CacheItem.CacheState.PLAYING) {
    		// Example: CANCELLED, ERROR or NONE return true, while QUEUED returns false.
    		return true;
    	}
    	return false;
	}

    /*--------------------------------------------------------------------------------------------*/
    private boolean isQueuedOrDownloading(String filepath) {
		// Used for the cancel entries; false when the cache service is not bound.
		if (audioCacheService == null) {
			return false;
		}
    	CacheItem.CacheState cacheState = audioCacheService.getState(filepath);
    	if (cacheState == CacheItem.CacheState.QUEUED
    		|| cacheState == CacheItem.CacheState.DOWNLOADING) {
    		return true;
    	}
    	return false;
	}

    /*--------------------------------------------------------------------------------------------*/
    private boolean isPlayingCurrentPlaylist() {
		// Checks only the playlist, not the index; isCurrentTrackActive also checks the index.
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

    /*--------------------------------------------------------------------------------------------*/
    private boolean isCurrentTrackActive() {
		// True only when the service holds this playlist and its current index is the displayed
		// one.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) {
			return true;
		}
		return false;
	}
	        
    /*--------------------------------------------------------------------------------------------*/
	private void hideDownloadProgress() {
        // The progress bar is found lazily and hidden if it exists.
        if (downloadProgress == null) {
        	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
        	downloadProgress.setVisibility(View.GONE);
        }
	}		
    	
    /*--------------------------------------------------------------------------------------------*/
	private String getCurrentFileUri() {
		// This URI is the key shared by the cache service, the broadcasts and the saved progress.
		// It is "" when there is no playlist or item.
		if (playlist != null) {
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		if (audioItem != null) {
    			return audioItem.uri;
    		}
    	}
    	return "";
	}
	
    /*--------------------------------------------------------------------------------------------*/
    private void showCacheStatus(CacheItem.CacheState cacheState) {
        // The view is looked up lazily; the status is skipped if the layout has none.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
        	// Stopped and ready need no status line, so the text is cleared.
        	if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
            	statusText.setText("");			// clear if there is nothing to display
        	}
        	else {
        		// Every other state shows its own display text.
        		statusText.setText(cacheState.getDisplayText(this));
        	}
		}
    }
    
    /*--------------------------------------------------------------------------------------------*/
    private void setTotalTimeText(String totalTime) {
    	// The view is found on first use.
    	if (totalTimeText == null) {
    		totalTimeText = (TextView) findViewById(R.id.time_total);
    	}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
    }
       
    /*--------------------------------------------------------------------------------------------*/
    private void resetSeekBar() {
   		// Zeros the bar and the time text, for example on a stop broadcast.
   		if (getSeekBar() != null) {
           	seekBar.setProgress(0);
   		}
       	setCurrentTimeText("0:00");
    }

    /*--------------------------------------------------------------------------------------------*/
    private void setCurrentTimeText(String currentTime) {
    	// The first call here also makes blinking possible, since startBlinking needs this view.
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) findViewById(R.id.time_current);
    	}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
    }
    /*--------------------------------------------------------------------------------------------*/
    private int getSeekPosition() {
   		// The bar's progress is the position playback starts from; 0 when there is no bar.
   		if (getSeekBar() != null) {
   			return seekBar.getProgress();
    	}
    	return 0;
    }
    
    /*--------------------------------------------------------------------------------------------*/
    private void refreshGotoTrackItem() {
		// The menu is invalidated only when the visibility really changes, which keeps frequent
		// state broadcasts from rebuilding it.
		if (goToCurrentTrackItem != null) {
			boolean currentlyVisible = goToCurrentTrackItem.isVisible();
        	boolean visible = (audioService != null && trackIndex != -1 && isPlayingCurrentPlaylist() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
        	if (currentlyVisible != visible) {
            	goToCurrentTrackItem.setVisible(visible);
            	supportInvalidateOptionsMenu();
        	}
		}
    }
    
    /*--------------------------------------------------------------------------------------------*/
    private void loadTrack(int trackIndex) {
    	// Load and display the metadata for the track with the specified index from the playlist
    	if (playlist != null) {
        	// An index with no item leaves the screen and trackIndex untouched.
        	AudioItem audioItem = playlist.getItem(trackIndex);
        	if (audioItem != null) {
        		this.trackIndex = trackIndex;
        		String title = audioItem.title;
        		String description = audioItem.description;
        		String dateString = "";
        		// A parseable pubDate is shown relative to now at minute resolution with
        		// abbreviations, for example "3 days ago"; an unparseable one is shown as the raw
        		// string.
        		String rfc822DateString = audioItem.pubDate;
            	if (rfc822DateString != null && rfc822DateString.length() > 0) {
            		Date date = DateParser.parse(rfc822DateString);
            		Date now = new Date();
                	if (date != null) {
                		dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                	}
                	else {
                		dateString = rfc822DateString;
                	}
            	}

            	TextView titleTextView = (TextView) findViewById(R.id.title_text);	                        
            	if (titleTextView != null) {
            		titleTextView.setText(title);
            	}

            	String trackText = "";
            	TextView trackTextView = (TextView) findViewById(R.id.track_text);	                        
            	if (this.trackIndex != -1 && playlist != null){
            		// The shown number is one-based: trackIndex 0 in a 12-item playlist gives the
            		// values 1 and 12.
            		trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            		if (trackTextView != null) {
            			trackTextView.setText(trackText);
            			trackTextView.setVisibility(View.VISIBLE);
            		}
            	}
            	else if (trackTextView != null) {
            		trackTextView.setVisibility(View.GONE);
            	}
            	
            	TextView dateTextView = (TextView) findViewById(R.id.date_text);	                        
            	if (dateString != null && dateString.length() > 0) {
            		if (dateTextView != null) {
            			dateTextView.setText(dateString);
            			dateTextView.setVisibility(View.VISIBLE);
            		}
            	}
            	else if (dateTextView != null) {
            		dateTextView.setVisibility(View.GONE);
            	}
            	
            	TextView descriptionTextView = (TextView) findViewById(R.id.description_text);	                        
            	if (descriptionTextView != null) {
            		// A null description shows the no_description string; an empty one is shown as
            		// it is.
            		if (description == null) {
            			descriptionTextView.setText(getString(R.string.no_description));
            		}
            		else {
                		descriptionTextView.setText(description);
            		}
            	}

           		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
         		View artistLine = findViewById(R.id.artist_line);
         		String artist = "";
           		TextView artistName = (TextView)findViewById(R.id.artist_text);
        		if (artist.length() > 0) {	// Show the artist heading horizontal line and "Artist :" text if we have an Artist
           			if (artistHeading != null) {
           				artistHeading.setVisibility(View.VISIBLE);
           			}
           			if (artistLine != null) {
           				artistLine.setVisibility(View.VISIBLE);
           			}
           			if (artistName != null) {
               			artistName.setText(artist);
               			artistName.setVisibility(View.VISIBLE);
               		}	                				
        		}
        		else {	// Hide the artist heading horizontal line and "Artist :" text if we do not have an artist
           			if (artistHeading != null) {
           				artistHeading.setVisibility(View.GONE);
           			}
           			if (artistLine != null) {
           				artistLine.setVisibility(View.GONE);
           			}
           			if (artistName != null) {
           				artistName.setVisibility(View.GONE);
               		}	                				
        		}

        		// Update cache state
        		updateCacheStatus(audioItem.uri);
				
        		// The download progress bar stays only while this file is downloading; switching
        		// tracks hides a bar left from another file.
        		CacheItem.CacheState state = CacheItem.CacheState.NONE;
        		if (audioCacheService != null) {
        			state = audioCacheService.getState(audioItem.uri);
        		}
        		if (state != CacheItem.CacheState.DOWNLOADING) {
        			hideDownloadProgress();
        		}
        		
        		// Update the UI based on current seek position
        		restoreSavedProgress(audioItem.uri);
                		
        		// Update the UI based on duration
        		int duration = audioItem.duration;
            	// A zero or unknown duration leaves the total text and bar max as they were.
            	// Otherwise the duration is scaled by 1000 for the bar, so 90 becomes a max of
            	// 90000.
            	if (duration > 0) {
            		setTotalTimeText(FormatUtils.formatDuration(duration));
                   	if (getSeekBar() != null) {
                   		seekBar.setMax(duration * 1000);
                   	}
        		}
            	
            	// Refresh menu items
        		refreshGotoTrackItem();
        		// The download, cancel and delete entries follow the new file.
        		updateCacheMenuItems();
        	
	    		// Update the UI
	        	if (audioService != null) {
	    			// The button and status follow the service's overall state at this moment.
	    			updatePlayPauseButtons(audioService.isPlaying());
	        		
	            	// Check the status of this track in case the service was in the middle of something
	           		AudioService.AudioState audioState = audioService.getState();
	            	// Each of the four states sets the seek bar, blinking and status the same way
	            	// as the matching state broadcast in AudioServiceReceiver.
	            	if (audioState == AudioService.AudioState.Playing) {
	            		updateSeekBar();
	            		stopBlinking();
	                	showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
	            	}
	            	else if (audioState == AudioService.AudioState.Paused) {
	            		startBlinking();
	            		showCacheStatus(CacheItem.CacheState.PAUSED);

	            	}
	                else if (audioState == AudioService.AudioState.Preparing) {
	            		stopBlinking();
		            	if (playlist != null) {
		            		AudioItem previewAudioItem = playlist.getItem(this.trackIndex);
		            		if (previewAudioItem != null && previewAudioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(previewAudioItem.uri))) {
				        		showStatusText(getString(R.string.buffering));
		            		}
		            	}
	                }
	            	else if (audioState == AudioService.AudioState.Stopped) {
		                resetSeekBar();
		            	stopBlinking();
	            		showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
	            	}
	        	}

	        	// analytics label for this podcast (not sent anywhere)
	        	getActivityTitleForAnalytics();
	        	new StringBuilder("Podcast (").append(AnalyticsIds.getAnalyticsName(this, podcastId)).append(")");
        	}
        }
    }
    
    /*--------------------------------------------------------------------------------------------*/
    private void updateCacheMenuItems() {
    	// Only items whose visibility really changes are touched, and the menu is invalidated at
    	// most once at the end.
    	boolean refreshNeeded = false;
		// Without the cache service or a playlist all three items are hidden.
		if (audioCacheService == null || playlist == null) {
	        if (downloadItem != null && downloadItem.isVisible()) {
	        	// only turn off if currently on
	        	downloadItem.setVisible(false);
				refreshNeeded = true;
	        }
	        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	        	cancelDownloadItem.setVisible(false);
				refreshNeeded = true;
	        }
	        if (deleteItem != null && deleteItem.isVisible()) {
	        	// only turn off if currently on
	        	deleteItem.setVisible(false);
				refreshNeeded = true;
	        }
	        
	        if (refreshNeeded) {
				supportInvalidateOptionsMenu();	// re-invoke the options menu so the changed items show
	        }
	        return;
		}
    	final String filepath = getCurrentFileUri();
    	AudioItem audioItem = playlist.getItem(trackIndex);
    	// Same downloadable rule as onPrepareOptionsMenu: a remote item that is not cached.
    	boolean downloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(filepath));

    	if (downloadItem != null) {
    		boolean currentlyVisible = downloadItem.isVisible();
    		boolean visible = (downloadable && canStartDownload(filepath));
    		if (currentlyVisible != visible) {
    			downloadItem.setVisible(visible);
    			refreshNeeded = true;
    		}
        }
    	
        if (cancelDownloadItem != null) {
    		boolean currentlyVisible = cancelDownloadItem.isVisible();
    		// Here cancel is shown only in DOWNLOADING, while onPrepareOptionsMenu also shows it
    		// for QUEUED.
    		boolean visible = (downloadable && audioCacheService.getState(filepath) == CacheItem.CacheState.DOWNLOADING);
    		if (currentlyVisible != visible) {
    			cancelDownloadItem.setVisible(visible);
				refreshNeeded = true;
    		}
        }
        
        if (deleteItem != null) {
        	boolean currentlyVisible = deleteItem.isVisible();
        	// Delete follows only whether the file is cached, whatever the item type.
        	boolean visible = audioCacheService.isCached(getCurrentFileUri());
        	if (currentlyVisible != visible) {
            	deleteItem.setVisible(visible);
            	refreshNeeded = true;
        	}
        }

        if (refreshNeeded) {
			supportInvalidateOptionsMenu();	// re-invoke the options menu so the changed items show
        }
    }

    /*-------------------------------------------------------------------------------------*/
    @Override
    /*-------------------------------------------------------------------------------------*/
	public boolean onContextItemSelected(MenuItem item) {
    	// Handles the numeric ids 11 to 19 that onCreateContextMenu adds.
    	Intent intent = null;
		switch (item.getItemId()) {
		// Download and play: the pending intent starts playback of this track when the download
		// finishes.
		case 11:
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast33149.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					// start the download but pass in a pending intent to automatically start playback once it has downloaded
					
					if (audioCacheService != null/*download using local call to service*/) {
						// Bound: queued directly with the pending intent.
						audioCacheService.queueDownload(getCurrentFileUri(), false, true, pendingIntent);
					}
					else/*download using remote call to service*/ {
						// Not bound: the DOWNLOAD intent carries AUTOPLAY true and the same
						// pending intent.
						intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", true);
						intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT", pendingIntent);
						this.startService(intent);
					}
					// Leaves the switch for the shared ending; when there is no playlist or item
					// the case returns true without doing anything.
					break;
				}
			}
			return true;
		}
		case 12:
			if (audioCacheService != null) {
				// Download only, with no autoplay; this matches the options menu's download item.
				audioCacheService.queueDownloadDefault(getCurrentFileUri(), false);
				return true;
			}
			else {
				intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
				this.startService(intent);
				return true;
			}
		case 13:
			if (audioCacheService != null) {
				// Cancel needs the bound cache service; without it nothing is done.
				audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			}
			else {
				return true;
			}
		case 14:
			// Streams even if the default mode would download.
			startPlaybackInMode(PlayMode.STREAM);
			break;
		case 15:
			// Plays in the default mode from preferences.
			startPlaybackInMode(playMode);
			break;
		case 16:
			// Pauses only when the service is on the displayed track.
			if (isCurrentTrackActive()) {
				pausePlayback();
				return true;
			}
			else {
				return true;
			}
			
		case 17:
			if (isPlayingCurrentPlaylist()) {
				// Stops through a start intent so the binding stays as it is.
				intent = new Intent("com.pelvemex.JWPodEN.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				this.startService(intent);	// use startService here since don't want to rebind
				return true;
			}
			else {
				return true;
			}
		case 18:
			if (isPlayingCurrentPlaylist()) {
				// Same steps as the options menu's rewind.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);	// reset current item to start of file
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
		            	seekBar.setProgress(0);
		            	setCurrentTimeText("0:00");
		            	return true;
					}
				}
				return true;
			}
			else {
				return true;
			}
		case 19:
			if (audioCacheService != null) {
				// Bound: the file is deleted directly. Otherwise a DELETE intent carries the URI.
				audioCacheService.deleteFile(getCurrentFileUri());
				return true;
			}
			else {
				intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", getCurrentFileUri());
				this.startService(intent);
				return true;
			}
		
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only by cases that break: 11 with an item, 14 and 15.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	/*--------------------------------------------------------------------------------------------*/
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		  // The superclass adds its items first, so ids added below are checked against what is
		  // already there.
		  super.onCreateContextMenu(contextMenu, v, menuInfo);
		  if(contextMenu == null) {
			  return;
		  }

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
          
    		// Without the cache service or a playlist the menu has only its header.
    		if (audioCacheService != null) {
                if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			// Remote and not yet cached items get the download, cancel and stream entries;
        			// all others get play, pause and stop.
        			boolean downloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFileUri()));
        			if (downloadable) {
            			// Download entries need downloads to be enabled and a cache state that
            			// allows a new start.
            			if (downloadsEnabled && canStartDownload(getCurrentFileUri())) {
        					addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
        					addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
        				}
                		if (isQueuedOrDownloading(getCurrentFileUri())) {
        					addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                		}

                		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                		if (audioCacheService != null) {
                			cacheState = audioCacheService.getState(getCurrentFileUri());
                		}
                		
                		boolean streamingOrTransfer = (cacheState == CacheItem.CacheState.STREAMING		// states in which streaming is not offered
                		|| cacheState == CacheItem.CacheState.DOWNLOADING
                		|| cacheState == CacheItem.CacheState.DOWNLOADED
                		|| cacheState == CacheItem.CacheState.PLAYING
                		|| cacheState == CacheItem.CacheState.PAUSED);
                		if (!streamingOrTransfer) {
        					addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
                		}
                		// Pause and stop apply only when the service is on this exact track.
                		if (isCurrentTrackActive() && audioService.isPlaying()) {	// if current segment with audio playing, give option to pause
    						addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                		}
                		if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {		// if current segment with audio playing or paused, add an option to stop
    						addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                		}
        			}
        			else {
                  		if (audioService == null) {		// no audio service 
                  		    if (!isCurrentTrackActive() || !audioService.isPlaying()) {	// not playing? give option to play
            					addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    		}
                		}
                		else {	// Audio service exists
                  		    // Play is offered unless this track is the one playing.
                  		    if (!isCurrentTrackActive() || !audioService.isPlaying()) {	// not playing? give option to play
            					addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    		}
                  		    if (isCurrentTrackActive() && audioService.isPlaying()) {	// if current segment with audio playing, give option to pause
                				addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                    		}
                  		    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {		// if current segment with audio playing or paused, add an option to stop
                				addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                    		}
                		}
        			}
        			// Rewind appears only if the bar has moved past zero.
        			if (seekBar != null && seekBar.getProgress() > 0) {
            			addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
        			}
        			// Delete appears for any cached file, whichever branch ran above.
        			if (audioCacheService.isCached(getCurrentFileUri())) {
    					addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
                     }
           		}	   
         	}
    }
    
    /**
     * Adds an entry only when the id is not yet in the menu, so no id appears twice even if the
     * superclass or an earlier branch already added it.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int menuItemId, int stringResourceId) {
        if (contextMenu.findItem(menuItemId) == null) {
        	contextMenu.add(Menu.NONE, menuItemId, Menu.NONE, stringResourceId);
        }
    }
}
