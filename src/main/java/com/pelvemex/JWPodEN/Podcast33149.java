/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and the info
 * dialogs for them. The list is built straight from resource arrays, or, for expandable lists,
 * comes from Podcast33149_PlaylistManager through load and expand requests whose results return as
 * local broadcasts. onStart binds AudioService and AudioCacheService and registers four receivers;
 * onStop saves, unbinds and unregisters them, so the service fields and receivers are live only
 * between those two calls. Both service connections start CacheSyncTask, which reconciles each
 * item's cache state with storage and the player. The playlist, audioService and audioCacheService
 * fields are shared by every one of these paths.
 */
package com.pelvemex.JWPodEN;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity also serves as the list adapter's episode click and episode menu listener;
 * refreshAdapter passes it in when it builds the adapter.
 */
public class Podcast33149 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener
{
	/**
	 * Dialog ids live in a different number space from the request codes below, so
	 * TRACK_INFO_DIALOG and SET_NOTIFICATION_SOUND_REQUEST may share the value 2.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * The indeterminate progress dialog. Its onPrepareDialog branch starts the loader for
	 * pendingTrackInfo, so showing this dialog is how a track-info request begins.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Runtime permission request codes. Each one also picks the RingtoneManager type, both in
	 * onRequestPermissionsResult and in the already-granted branch of requestWriteSettingsAndSet,
	 * so 1, 2 and 3 must stay distinct.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_SOUND_REQUEST = 3;
	/**
	 * Must differ from the three sound request codes, because onActivityResult tells the settings
	 * return apart by this value alone.
	 */
	private static final int SET_CAN_WRITE_SYSTEM_SETTINGS = 50;

	/**
	 * Static, so every instance of this screen shares the setting.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static String getEventName()
	{
		// Gives "podcast_event": the literal is lower-cased and the suffix appended.
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds the PendingIntent that starts AudioService playing trackIndex of this podcast's list,
	 * with player type 2. The playlist id is added only for a non-null playlist and the title only
	 * when non-empty, so the service gets no extra rather than a null or empty one. With flags 0
	 * the platform returns an existing PendingIntent whose request code and Intent match, and that
	 * one keeps its old extras. Callers must therefore pass a fresh requestCode each time;
	 * onContextItemSelected uses RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
    	// The service class is named explicitly, so the PLAY action goes only to AudioService.
    	// Track index and player type 2 are always present; the optional extras follow.
    	Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.PLAY", null, context, AudioService.class);
    	intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);
    	intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
    	if (playlist != null)
    	{
    		intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYLIST_ID", playlist.id);
    	}
    	intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYLIST_MANAGER_PREFIX", Podcast33149_PlaylistManager.getPrefix());

    	if ((title != null) && (!title.isEmpty()))
    	{
        	intent.putExtra("com.pelvemex.JWPodEN.extra.TITLE", title);
    	}

		Intent loadIntent = Podcast33149_PlaylistManager.createLoadIntent(context, "Podcast33149_playlist.json");
    	// The nested load intent gets its own new id for the same reason. A reused id with an
    	// equal Intent would return an older PendingIntent instead of this one.
		PendingIntent loadPendIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		// The service receives a ready PendingIntent that loads Podcast33149_playlist.json.
		// savePlaylist, loadPlaylist and expandPlaylist use the same file name.
		intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYLIST_LOAD_INTENT", loadPendIntent);
    	return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Holds only the most recently started sync. Each service connection and each LOADED broadcast
	 * replaces it, and onStop cancels whichever task the field holds at that moment.
	 */
	private CacheSyncTask loadTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState refreshes it from the
	 * live view, onCreate restores it, and new info resets it to 0 so the dialog opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog's sections. showTrackInfo fills them or onCreate restores them,
	 * and onPrepareDialog hides each section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a request is in progress; it is saved under
	 * "GettingTrackInfo", and onPrepareDialog reads it to choose a loader.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * The loader now running. It is kept so the progress dialog's cancel listener and onDestroy
	 * can cancel it, and it is nulled as soon as a result or failure is handled.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Last uri whose status page failed. isHtmlChanged compares against it before a live item's
	 * remote fetch. It is volatile so a write from another thread is seen by the main thread, and
	 * it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Whether the resource arrays describe a list that the manager must expand. It decides whether
	 * onStop saves the list, whether onRestart reloads it and whether the refresh item appears.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the list and the service exist. Whichever of
	 * onServiceConnected and refreshAdapter handles it first clears it.
	 */
	private boolean autoStartPending;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshing ran before the refresh item existed; onCreateOptionsMenu then
	 * starts the indicator. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps the refresh item. Only expandable lists set it, and it is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * -1 here means not read yet, and -1 for the two permission fields means nothing pending.
	 */
	int analyticsId = -1;
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    
	/**
	 * True while the info dialog is meant to be visible. The dialog's OK and cancel listeners
	 * clear it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast33149_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * The list this screen shows. It may be swapped for the service's instance on connect, or for
	 * a list the manager loaded, so code reads the field each time instead of keeping an older
	 * reference.
	 */
	private Playlist playlist;
	private CacheController cachePlaylist;
	private PlayMode preferredPlayerType = PlayMode.STREAM;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private int toolbarColor;

	private Toast toast = null;

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Fixed feature switches. Context menu groups 1 to 3 do nothing unless their switch is on, and
	 * group 4 and the share row both need shareEnabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
	 */
	private boolean shareMenuVisible = true;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launch intent; -1 means no autoplay.
	 */
	private int autoPlayTrack = -1;

    /**
     * The binder carries a reference to the service object itself, so the activity calls
     * AudioService methods directly in the same process.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder)rawBinder;
			// The result of serviceRef.get() is checked for null below. With null, list adoption,
			// the cache sync and autoplay are all skipped, and only the menu is rebuilt.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Rules for adopting a playlist. A missing or empty service playlist is replaced by
			// ours. A matching one replaces ours, so both sides share one current index and player
			// state. Any other list already in the service is left alone, and this screen only
			// observes it.
			if ((playlist != null) && (audioService != null))
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				if ((oldPlaylist == null) || (oldPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this screen gives the service wherever it hands
					// over or activates a list.
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					if (playlist.isSamePlaylist(oldPlaylist))
					{
						// From here on this activity works on the service's instance. The adapter
						// is switched to it so the rows show the service's current track.
						playlist = oldPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}

				// The cache connection starts the same sync, and the two connections can arrive in
				// either order. The task does nothing until both a playlist and the cache service
				// are present.
				loadTask = new CacheSyncTask();
				if (loadTask != null)
				{
					loadTask.execute();
				}

				// A pending autoplay is used up here once the service exists. autoPlayTrack goes
				// back to -1 and autoStartPending to false, so refreshAdapter does not start the
				// same track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					playTrack(0);
					autoStartPending = false;
				}
			}

			// The visibility of goto_current_track depends on audioService, so the menu is rebuilt
			// after binding.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Connects the cache service. On connect it makes the shared cache file current and merges
	 * this podcast's own file into it. It then reactivates an audio service already playing this
	 * list, hands the cache to the adapter and starts a sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder)rawBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast33149_cache.dat");

			// Reactivation happens only when the audio service already holds a list matching this
			// one; otherwise that service is left as it is.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheController(audioCacheService);
			}

			loadTask = new CacheSyncTask();
			if (loadTask != null)
			{
				loadTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The adapter drops the cache so rows stop reading from a disconnected service.
			cacheBound = false;
			audioCacheService = null;

			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheController(null);
			}
		}
	};

	/**
	 * Each tick shows or hides the time and then flips the flag, so the view alternates every
	 * tick.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Reschedules itself every 1000 ms only while playing; after a pause or stop it must be posted
     * again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// The same value drives the seek bar and the time text, so the bar's units are
					// those of getPosition.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);

						if (timeCurrentView == null)
						{
							// Looked up lazily and cached. onStop clears trackTitleView and
							// seekBar but not this view.
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null)
						{
							timeCurrentView.setText(FormatUtils.formatTime(position));
						}
					}
					else
					{
						// The -1 still goes to the seek bar; the two branches differ only in the
						// time text.
						seekBar.setProgress(position);

						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null)
						{
							timeCurrentView.setText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds "Title (Artist, Album, Date) uri", leaving out empty parts. For example title "Ep 1",
     * artist "A", no album, year "2019" gives "Ep 1 (A, <formatted date>) uri". Without a title
     * only the uri is used. Without either the text is empty, and the result is still wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem track)
    {
		String description = "";
		if (track != null)
		{
			String title = track.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = track.artist;
				String album = track.album;
				// pubDate fills the year slot. It is parsed by DateParser and printed as an
				// abbreviated date, so the text shows a full date, not a year.
				String year = track.pubDate;
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				if (hasArtist || hasAlbum || hasYear)
				{
					// Commas go only between parts that are present, in the order artist, album,
					// date. Example: album "B" and a year but no artist gives "Ep 1 (B, <date>)".
					title = title + " (";
					
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum)
						{
							title = title + ", " + album;
						}
						
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasAlbum)
						{
							title = title + album;
							
							if (hasYear)
							{
								Date date = DateParser.parse(year);
								title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else
						{
							if (hasYear)
							{
								Date date = DateParser.parse(year);
								title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					
					title = title + ")";
				}
				
				if (title.length() > 0)
				{
					title = title + " ";
				}
				
				title = title + track.uri;
				description = title;
			}
			else
			{
				// A track with no title uses its uri alone, if the uri is non-empty; otherwise the
				// description stays empty.
				String uri = track.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					description = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
    }
    
    /**
     * Step two of setting a sound, after WRITE_SETTINGS is granted. Request code and index go into
     * fields because the permission result only returns the request code. These fields are -1
     * whenever nothing is pending and are cleared on every exit path. The request codes 1 to 3
     * also select the sound type in onRequestPermissionsResult, so they must stay distinct from
     * SET_CAN_WRITE_SYSTEM_SETTINGS.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

    	// The runtime permission checked here is WRITE_EXTERNAL_STORAGE; the settings grant was
    	// dealt with before this call.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
    		// A rationale dialog comes first only when the platform asks for one. Its OK button
    		// makes the request, while cancel, back or an outside touch clears the pending state.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String requestText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field, not the parameter. The dialog callback runs
								// later, and the fields still hold the same pending request.
								ActivityCompat.requestPermissions(Podcast33149.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
		        		        permissionTrackIndex = -1;
		        		        break;
						}
					}
				};
		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		        {
					@Override
					public void onCancel(DialogInterface dlg)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
		        };
				showPermissionDialog(requestText, buttonListener, cancelListener);
			}
    		else
    		{
                // The answer arrives in onRequestPermissionsResult under requestCode, which
                // selects the sound type there; the row index is read back from
                // permissionTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    		}
		}
		else
		{
			// Storage permission is already held, so the sound is set at once and the pending
			// state is cleared.
			switch (requestCode)
			{
				case SET_RINGTONE_REQUEST:
					startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND_REQUEST:
					startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND_REQUEST:
					startSetSoundService(index, RingtoneManager.TYPE_ALARM);
					break;
			}

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
		}
    }

    /**
     * Step one when WRITE_SETTINGS is missing. The system settings screen is opened for this
     * package and its result comes back to onActivityResult with SET_CAN_WRITE_SYSTEM_SETTINGS.
     * That handler then continues with the storage step using the saved request code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // Stored before the dialog, so the settings screen's result can resume with the same
        // request and row.
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

		String requestText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dlg, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The package uri names this app, so the settings screen opens on this
						// app's own write-settings switch. Its result returns under
						// SET_CAN_WRITE_SYSTEM_SETTINGS.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pelvemex.JWPodEN"));
						startActivityForResult(intent, SET_CAN_WRITE_SYSTEM_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showPermissionDialog(requestText, buttonListener, cancelListener);
    }

    /**
     * Before API 23 this permission needs no runtime grant, so the check counts as passed.
     */
    private boolean canWriteSettings()
    {
    	if (Build.VERSION.SDK_INT >= 23)
    	{
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }

    /**
     * Returning from the settings screen continues only if the grant happened and both pending
     * values are still set. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	if (requestCode == SET_CAN_WRITE_SYSTEM_SETTINGS)
    	{
    		if (canWriteSettings())
    		{
    			// Both values are -1 when a dialog was dismissed or an earlier result already
    			// cleared them; nothing continues then, even though the grant was given.
    			if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
    			{
    				// Continues with the storage step, which may still show a rationale or ask for
    				// the storage permission before the sound is set.
    				requestWriteSettingsAndSet(permissionRequestCode, permissionTrackIndex);
    			}
    		}
    		else
    		{
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
    		}
    	}

    	// The superclass sees every result, including this one.
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * An empty grantResults array, which the platform delivers when the request is interrupted,
     * counts as denied. The pending fields are cleared after every result, including codes handled
     * by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
	        case SET_RINGTONE_REQUEST:
	        {
		        // Each request here asks for a single permission, so only the first grant result
		        // is checked.
		        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
					// permissionTrackIndex still holds the row here, because the fields are
					// cleared only after the switch.
					startSetSoundService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
	        }

	        case SET_NOTIFICATION_SOUND_REQUEST:
	        {
		        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
		        	startSetSoundService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
	        }

	        case SET_ALARM_SOUND_REQUEST:
	        {
		        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
		        	startSetSoundService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
		        }

		        break;
	        }

	        default:
	            // Codes this class did not issue go to the superclass; the pending fields are
	            // still cleared below.
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;	
    	}

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. A back press
	 * or outside touch calls cancelListener instead, so callers must clear their pending state in
	 * both.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. A null uri counts as unchanged,
	 * so no remote fetch is started for it.
	 */
	private boolean isHtmlChanged(String uri)
	{
		return ((uri != null) && (!uri.equals(lastBadHtml)));
	}

	/** The track-info request is over: nothing is pending any more. */
	void onTrackInfoRequestDone()
	{
		trackInfoTask = null;
		pendingTrackInfo = null;
	}

	/** Drops the track info dialog, so that showDialog builds its view afresh for the new texts. */
	void refreshTrackInfoView()
	{
		removeDialog(TRACK_INFO_DIALOG);
	}

	/** New info always opens at the top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a loader callback, so the work is posted to handler. That Handler was
	 * created with the activity on the main thread. trackInfoTask and pendingTrackInfo are cleared
	 * first, so onSaveInstanceState no longer saves a request that has already finished.
	 */
	void showTrackInfo(AudioItem track, final DownloadResult result)
	{
        trackInfoTask = null;
		pendingTrackInfo = null;
		if (handler != null)
		{
			// Copied to a final local so the posted runnable can capture it.
			final AudioItem item = track;

			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String statusText = "";
					// Comparison is by reference with DownloadResult.empty(). Any other result,
					// even one with no name, fills in the status section.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						// The platform line separator splits the status into lines: online state,
						// current and unique listeners, peak, maximum and bitrate.
						String newline = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						// With a name, the title reads "Item title", a blank line, then the name.
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle += newline + newline;
							trackInfoTitle += result.getSongTitle();
						}
						
						// online is numeric; any nonzero value counts as online.
						statusText = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						statusText += newline;

						// metadata_current_listeners takes two arguments: current listeners, then
						// unique listeners.
						statusText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						statusText += newline;

						statusText += getString(R.string.metadata_peak_listeners, result.peakListeners);
						statusText += newline;

						statusText += getString(R.string.metadata_max_listeners, result.maxListeners);
						statusText += newline;

						statusText += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = statusText;
					// Artist, album and year are cleared so fields from an earlier track never
					// show in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// Reset here directly, so the new info opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// For a managed dialog, showDialog reuses the one already created and calls
					// onPrepareDialog, which fills it from the fields just set.
					showDialog(TRACK_INFO_DIALOG);

					isHtmlChanged(item.uri);
				}
			});
		}
    }

	/**
	 * The mode goes to the service, the local list and the preferences file. commit writes it
	 * before returning. One Toast is reused, so repeated taps replace the text instead of queueing
	 * messages.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Each target is updated only if present; the preference below is written even when there
		// is neither a service nor a list.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// The playlist receivers read the same preferences file and REPEAT_MODE key, so a list
		// loaded later starts with this mode.
		SharedPreferences prefs = getSharedPreferences("com.pelvemex.JWPodEN.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Negative indexes are ignored. The playlist is handed to the manager before launch, because
	 * the episode screen receives only the index.
	 */
	@Override
	public final void onEpisodeSelected(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast33149_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast33149_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch goes through AdManager with an ActivityLauncher, so an interstitial may
		// appear before the episode screen opens.
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

    /**
     * Shown only when this list is the service's list and has a current track.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null)
    	{
        	boolean isCurrentPlaylist = false;
    		int currentIndex = -1;
    		if ((playlist != null) && (audioService != null))
    		{
    			isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		currentIndex = playlist.getCurrentIndex();
    		}
        	item.setVisible(isCurrentPlaylist && (currentIndex != -1));
    	}

    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When shown, the share item is forced into the toolbar with its own icon; otherwise it is
		// removed from the menu.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshing set before the menu existed means startRefreshing was deferred, so it is
		// started now that the item exists.
		if (needRefreshAction)
		{
			// Kept so that startRefreshing and stopRefreshing can expand or collapse it later.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing)
			{
				startRefreshing();
			}
		}
		else
		{
			// Nulled along with removing the item, so startRefreshing only sets the deferred flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The views below are found by id right after this call, so the layout from the
		// setContentView override must already be applied; recyclerView is then used without a
		// null check.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast33149_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that row changes do not change its own size, so it need not measure
        // itself again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// -1 means the analytics id has not been read yet.
		if (analyticsId == -1)
		{
			analyticsId = AnalyticsIds.getAnalyticsId(this, "com.pelvemex.JWPodEN.Podcast33149");
		}
		
		boolean haveTrackInfo = false;
		// Restores what onSaveInstanceState wrote: the info-dialog state and texts, the last title
		// text, and the refresh and expandable flags.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// getParcelable gives null when no request was pending at save time.
			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null)
			{
				// A restored pending item later makes the playlist load use a max age of 0.
				haveTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The default 0 covers a state saved while the dialog was not showing, which writes no
			// scroll value.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showTrackTitle(statusText);
			}
			
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launch intent has no AutoPlayTrack. onServiceConnected or refreshAdapter
			// consumes the value once both the service and the list exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		
		// While the manager is still loading or expanding, as after recreation, no new request is
		// made. The result arrives through PlaylistManagerReceiver.
		if (!Podcast33149_PlaylistManager.isLoadingOrExpanding(this))
		{
			// isExpandable inspects the track types and files arrays. An expandable list must come
			// from the manager; any other list is built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33149_track_types, R.array.Podcast33149_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// An info dialog showing or pending passes a max age of 0 instead of one day.
				loadPlaylist((showingTrackInfo || haveTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// This key must stay equal to the one in expandPlaylist; playlists are compared
				// against it.
				String key = "Podcast33149/podcast_playlist_828588_483435_33149";

		    	// Built synchronously from the four resource arrays, with manual expand, the order
		    	// from getShuffleMode and repeat off.
		    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = key;
		    	Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
			    		           R.array.Podcast33149_track_files, R.array.Podcast33149_track_titles,
			    		           R.array.Podcast33149_track_descriptions, R.array.Podcast33149_track_types);
		    	tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		    	tracksBuilder.playbackOrder = getShuffleMode();
		    	tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
		    	tracksBuilder.itemClassName = "com.pelvemex.JWPodEN.Podcast33149_Episode";

		    	playlist = tracksBuilder.build();
		    	// Creates the adapter now. If the audio service has not connected yet, autoplay
		    	// waits for onServiceConnected.
		    	refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed here. After recreation the values restored
			// above are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33149_track_types, R.array.Podcast33149_track_files);
				// needRefreshAction follows expandability only on a fresh start.
				needRefreshAction = playlistExpandable;
			}

			// Turns the refresh indicator on for an expand still running. If the menu is not built
			// yet, the flag defers it.
			if (Podcast33149_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
	}

	/**
	 * serviceBindRequested stops a second bind between the bind call and onServiceConnected. It is
	 * cleared only when onStop unbinds.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound)
        {
    		if (!serviceBindRequested)
    		{
	            serviceBindRequested = true;

	            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
	            // 2 travel in the bind intent.
	            Intent intent = new Intent("com.pelvemex.JWPodEN.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		}
        }

        if (!cacheBound && !cacheStarted)
        {
        	cacheStarted = true;
        	// The cache service is both started and bound, so it keeps running after onStop
        	// unbinds it. cacheStarted prevents a second start before the connection arrives.
        	Intent cacheIntent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	startService(cacheIntent);
        	// BIND_IMPORTANT raises the cache service to this client's foreground level while it
        	// is bound.
        	bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (audioCacheService != null))
        {
			// Already bound: the same two calls the connection makes, so the podcast cache file is
			// merged again on each restart.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast33149_cache.dat");
        }

        // Each receiver field is null exactly while it is unregistered. onStop unregisters and
        // nulls all four, which allows registration here again.
        if (audioCacheReceiver == null)
        {
	        // The filter must list every action the receiver handles; an action left out never
	        // reaches onReceive.
	        IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED");
	        filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED");
	        filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null)
	        {
	        	// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
	        	localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
	        }
        }
        
        if (audioServiceReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvemex.JWPodEN.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
        
        if (setRingtoneReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.pelvemex.JWPodEN.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        
        if (playlistManagerReceiver == null)
        {
	        // Receivers exist only between onStart and onStop, so a load or expand that finishes
	        // while the screen is stopped is missed here. onRestart checks the manager's status
	        // for that case.
	        IntentFilter filter = new IntentFilter("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are rebuilt. A finished background expand is applied directly; a
		// saved list is loaded again if younger than a day.
		if (playlistExpandable)
		{
			AdManager.resetInterstitial();

			PlaylistStatus status = Podcast33149_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// On EXPANDED, a new expand request is sent, which also turns on the refresh
				// indicator.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// On SAVED, the file is loaded again if it is younger than a day; any other status
				// leaves the list as it is.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the first fully visible row and the player state on every pause; refreshAdapter
		// later scrolls back to the saved row.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Teardown order matters. The adapter drops the cache before the unbind, and requestSave runs
	 * while audioCacheService still refers to the service.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding; the expand request already saves when
		// it finishes.
		if (playlistExpandable && (!Podcast33149_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}

		if (loadTask != null)
        {
        	// cancel(true) may interrupt the worker thread, and the loop in doInBackground also
        	// stops at the next item.
        	loadTask.cancel(true);
        	loadTask = null;
        }

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheController(null);
		}
		// Called before the unbind below.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound == true)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			// Reset so the next onStart starts and binds the cache service again.
			cacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
        {
    		localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
        }
		
        if (audioServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }
		
        if (setRingtoneReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }
		
        if (playlistManagerReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }

		// Views are looked up again after restart, because the layout may have been replaced.
		trackTitleView = null;
		seekBar = null;
		
        stopRefreshing();
	}

	@Override
	protected void onDestroy()
	{
		// A running info load is cancelled so its result is not shown after the activity is gone.
		if (trackInfoTask != null)
        {
			trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
		pendingTrackInfo = null;

		// Nulled so that later code checking audioService treats the service as gone.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
	            final View view = factory.inflate(R.layout.audio_track_info, null);
	            // Kept so onPrepareDialog can fill the managed dialog and onSaveInstanceState can
	            // read its scroll position.
	            trackInfoView = view;

	            // Both closing paths clear showingTrackInfo. Otherwise the dialog would be
	            // restored after recreation.
	            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
	                @Override
	                public final void onClick(DialogInterface dlg, int which)
					{
						showingTrackInfo = false;
	                }
	            };

	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	            {
					@Override
					public final void onCancel(DialogInterface dlg)
					{
						showingTrackInfo = false;
	                }
	            };

	            // Cancelable, so back or an outside touch goes to cancelListener; both ways out
	            // therefore clear showingTrackInfo.
	            return new AlertDialog.Builder(this).setCancelable(true)
	            	.setView(view)
	            	.setPositiveButton(android.R.string.ok, okListener)
	            	.setOnCancelListener(cancelListener)
	            	.create();

			case GETTING_TRACK_INFO_DIALOG:
				// Indeterminate: nothing in this class updates its progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            
	            // Cancelling while loading stops the loader and clears pendingTrackInfo, so a
	            // restored instance does not restart it.
	            DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener()
	            {
					@Override
					public final void onCancel(DialogInterface dlg)
					{
						if (trackInfoTask != null)
				        {
							trackInfoTask.cancel(true);
				        	trackInfoTask = null;
				        	pendingTrackInfo = null;
				        	// Removing the managed dialog makes the next showDialog build a fresh
				        	// one.
				        	removeDialog(GETTING_TRACK_INFO_DIALOG);
				        }
					}
	            };
	            
	            progressDialog.setOnCancelListener(progressCancelListener);

	            return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id)
    	{
    		case TRACK_INFO_DIALOG:
        		// Each section is shown only when its text is non-empty; its heading and line go
        		// away with it.
        		if (showingTrackInfo && (trackInfoView != null))
        		{
        	        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        	        if (titleText != null)
        	        {
        	        	// A null or empty title shows the track_has_no_title text instead; the
        	        	// title section itself is never hidden.
        	        	String text = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
        	        	titleText.setText(text);
        	        }

        	        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        	        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        	        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        	        {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
        	        	if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
        	        }
        	        else
        	        {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
        	        	if (artistText != null) { artistText.setVisibility(View.GONE); }
        	        }

        	        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        	        View albumLine = trackInfoView.findViewById(R.id.album_line);
        	        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        	        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        	        {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
        	        	if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
        	        }
        	        else
        	        {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
        	        	if (albumText != null) { albumText.setVisibility(View.GONE); }
        	        }

        	        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        	        View yearLine = trackInfoView.findViewById(R.id.year_line);
        	        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        	        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        	        {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
        	        	if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
        	        }
        	        else
        	        {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
        	        	if (yearText != null) { yearText.setVisibility(View.GONE); }
        	        }

        	        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        	        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        	        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	        // In this class the status text is set only by showTrackInfo and by restore.
        	        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        	        {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
        	        	if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
        	        }
        	        else
        	        {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
        	        	if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
        	        }

        	        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        	        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        	        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text); 
        	        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        	        {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
        	        	if (descriptionText != null)
        	        	{
        	        		descriptionText.setText(trackInfoDescription);
        	        		descriptionText.setVisibility(View.VISIBLE);

	        	        	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        	        	if (scrollView != null)
	        	        	{
	        	        		// Scrolling is posted because the scroll view has no laid-out
	        	        		// content height yet while the dialog is being prepared.
	        	        		scrollView.post(new Runnable()
	        	        		{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
	        	        		});
	        	        	}
        	        	}
        	        }
        	        else
        	        {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
        	        	if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
        	        }
        		}
        		break;

        	// pendingTrackInfo stays set while a loader runs. onSaveInstanceState keeps it, so
        	// after recreation onCreate sees it and the dialog can start the load again.
        	case GETTING_TRACK_INFO_DIALOG:
        		final AudioItem item = pendingTrackInfo;
        		if (item != null)
        		{
    				// Live items query the stream's status page; other items read metadata through
    				// AssetInfoLoader or UrlInfoLoader.
    				if (item.streamInfo.isLive())
    				{
        				// Live items fetch remote info only when the uri differs from lastBadHtml.
        				// Otherwise the dialog opens at once with the empty result.
        				if (isHtmlChanged(item.uri))
        				{
							pendingTrackInfo = item;
		    				RemoteInfoLoader remoteTask = new RemoteInfoLoader(new TrackDownloadCallback(this, item));
		    				trackInfoTask = remoteTask;
		    				remoteTask.execute(item.uri);
        				}
        				else
        				{
							// The empty result makes showTrackInfo skip the status section, so
							// only title and description show.
							showTrackInfo(item, DownloadResult.empty());
        				}
    				}
    				else
    				{
						pendingTrackInfo = item;

	    				if (item.isAsset())
	    				{
		    				AssetInfoLoader assetLoader = new AssetInfoLoader(new TrackInfoCallback(this, item));
		    				trackInfoTask = assetLoader;

		    				try
		    				{
		    					String fileName = item.uri;
		    					// Asset paths are relative to playlist.folder when it is set; for
		    					// example "ep1.mp3" in folder "audio" opens "audio/ep1.mp3". A screen
		    					// recreated before its playlist has loaded has no folder yet.
		    					String folder = (playlist != null) ? playlist.folder : null;

		    					if ((folder != null) && (!"".equals(folder)))
		    					{
		    						fileName = folder + "/" + fileName;
		    					}

	    						// openFd throws an IOException when the asset is missing or stored
	    						// compressed. The catch then clears the request and posts
	    						// ShowTrackInfoTask for the item instead.
	    						AssetFileDescriptor afd = getAssets().openFd(fileName);
		    					assetLoader.execute(afd);
	    					}
		    				catch (IOException e)
		    				{
		    					e.printStackTrace();
		    					trackInfoTask = null;
		    	        		pendingTrackInfo = null;
		    					if (handler != null)
		    					{
		    						handler.post(new ShowTrackInfoTask(this, item));
		    					}
		    				}
	    				}
	    				else
	    				{
		    				UrlInfoLoader urlLoader = new UrlInfoLoader(new TrackInfoCallback(this, item));
		    				trackInfoTask = urlLoader;
		    				urlLoader.execute(item.uri);
	    				}
    				}
        		}
        		else
        		{
					// With nothing pending, the progress dialog removes itself in a posted step
					// after this prepare call returns, and a toast says there is no track info.
					if (handler != null)
	        		{
	        			handler.post(new TrackInfoErrorTask(this));
	        		}
        		}
    	}
	}

	@Override
	protected void onUserLeaveHint()
	{}

	/**
	 * True only when the service holds a list matching this one by isSamePlaylist. Player
	 * broadcasts and the prev and next buttons depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The index is set on playlist before the item lookup, and nothing happens without both an
	 * adapter item and the service. The play intent also binds the service if it is not yet bound.
	 */
	private void playTrack(int trackIndex)
	{
        if (playlist != null)
        {
        	playlist.setCurrentIndex(trackIndex);
        }

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		// Without an adapter item for the index the method stops here, but the playlist's current
		// index has already changed.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null))
		{
			// The service receives this list first, so TRACK_INDEX in the intent refers to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", trackIndex);

			// Playback resumes at the stored progress when it is 0 or more; a negative value
			// starts from the beginning.
			if (audioCacheService != null)
			{
				// The stored progress is keyed by the item's uri.
				int seekToPosition = audioCacheService.getProgress(item.uri);
				if (seekToPosition >= 0)
				{
					intent.putExtra("com.pelvemex.JWPodEN.extra.SEEK_TO", seekToPosition);
				}
			}

			startService(intent);
			// Forces a fresh lookup of the title view the next time it is needed.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The adapter is created once and later only given the new playlist. The saved list position
	 * is applied on every call.
	 */
	private void refreshAdapter()
    {
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed three times and implements both listener interfaces the
			// adapter needs. audioCacheService may still be null here; the cache connection sets
			// it later.
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast33149));
		}
		else
		{
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheController(audioCacheService);
				}
			}
		}
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to 0, the top of the list, when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
            	layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
        	// A requested track starts only if the service is preparing, or paused on another
        	// list; autoPlayTrack is cleared either way. Without a request, the same rule applies
        	// to autoStartPending and track 0.
        	if (autoPlayTrack >= 0)
        	{
        		boolean autoPlayListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        		// Example: the service is paused on another podcast's list, so the requested track
        		// starts. If it is paused on this same list, nothing starts and the request is
        		// dropped.
        		if (audioService.isPreparing() || (audioService.isPaused() && (!autoPlayListPlaying)))
        		{
	    			playTrack(autoPlayTrack);
        		}
    			autoPlayTrack = -1;
        	}
        	else
        	{
        		if (!autoStartPending)
        		{
        			return;
        		}

        		boolean autoPlayListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isPreparing() || (audioService.isPaused() && (!autoPlayListPlaying)))
        		{
        			playTrack(0);
        		}
        	}
			autoStartPending = false;
        }
    }

	/**
	 * Sequence used for newly built playlists; with the initial value set here the result is
	 * SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;

		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				playbackOrder = audioService.getPlaybackOrder();
			}
			else
			{
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		
		return playbackOrder;
	}
	
    /**
     * NO_POSITION, as with an empty list or no row fully visible, is stored as 0. refreshAdapter
     * reads listIndex back.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
            	index = 0;
            }

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					// playerState is stored by enum name, next to the current track index.
					if (playlist != null)
					{
	        			editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
        }
    }

    @Override
    protected void setContentView()
	{
		// audio_main must contain R.id.recycler, which onCreate uses without a null check.
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
        Intent intent = null;
    	
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
	        	if ((playlist != null) && (audioService != null))
	        	{
	        		boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        		int currentIndex = playlist.getCurrentIndex();
	        		if (isCurrentPlaylist && (currentIndex != -1))
	        		{
	        			intent = new Intent(this, Podcast33149_Episode.class);
	        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			intent.putExtra("TRACK_INDEX", currentIndex);
	        			
	        			Podcast33149_PlaylistManager.setCurrentPlaylist(playlist);
	        			handled = true;
	        		}
	        	}
	        	
	        	// Any miss, such as another list playing or no current track, ends in the
	        	// no_current_track toast; the item still counts as handled.
	        	if (!handled)
	        	{
	        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		handled = true;
	        	}
	            break;

			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one they are left unhandled and reach
				// the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Shuffle items leave handled false, so they also reach the superclass.
			case R.id.shuffle_mode_off:
	            break;

			case R.id.shuffle_mode_on:
	            break;

			case R.id.share:
			{
				String description = "";
				// With a track loaded in the service, the text is its now-playing title wrapped in
				// listening_to, followed by the current item's uri. The no_track placeholder is
				// left out.
				if ((audioService != null) && audioService.hasTrack())
        		{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						description = getString(R.string.listening_to, title);
					}
					
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (description.length() > 0)
						{
							description = description + " ";
						}
						description = description + track.uri;
					}
        		}
        		else
        		{
	        		// Otherwise this list's current item, if there is one, is described through
	        		// describeTrack.
	        		if ((playlist != null) && (playlist.getCurrentIndex() != -1))
	        		{
	        			AudioItem currentItem = playlist.getCurrentItem();
	        			description = describeTrack(currentItem);
	        		}
        		}
        		
    			// Share always sends something; with no track text it falls back to the tracking
    			// id.
    			if (description.length() == 0)
    			{
        			description = getString(R.string.listening_to, AnalyticsIds.getAnalyticsName(this, analyticsId));
	        	}
				
        		intent = new Intent("android.intent.action.SEND");
        		intent.setType("text/plain");
        		intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				
				handled = true;
	        	break;
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
	            break;

			case R.id.refresh:
    			// The scroll position is saved before the expand replaces the list, so
    			// refreshAdapter can scroll back to it.
    			savePosition();
    			expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
	    	  	
				handled = true;
	            break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
	            break;

    	}

        if (intent != null)
        {
    		// Actions that built an intent (episode, share, preferences) start it here, after the
    		// switch.
    		startActivity(intent);
        }

		boolean systemHandled = handled;
		if (!handled)
		{
			// The superclass is asked only about items this switch left unhandled.
			systemHandled = super.onOptionsItemSelected(item);
		}

		return handled || systemHandled;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// A background of -1 is ignored and the previous colour is kept.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play gives the service this list even if it held another, then plays the
						// list's current index.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        	// Without a playlist the play request names track 0.
			        	playIntent.putExtra("com.pelvemex.JWPodEN.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			        	playIntent.putExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 2);
			        	
						startService(playIntent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					// When this list is not in the service, prev and next only move the local
					// cursor and redraw the rows.
					if (isPlayingPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							// Moves the local cursor back only; no playback starts.
							playlist.previous();
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
				            if (adapter != null)
				            {
				            	adapter.notifyDataSetChanged();
				            }
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						// Moves the local cursor as a manual advance; no playback starts.
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null)
			            {
			            	adapter.notifyDataSetChanged();
			            }
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
					
	        	case R.id.indicator_shuffle:
	        		Playlist.PlaybackOrder sequence = getShuffleMode();
	        		if (sequence == Playlist.PlaybackOrder.SEQUENTIAL)
	        		{
	        			getString(R.string.audio_shuffle_is_on);
	        		}
	        		else
	        		{
	        			getString(R.string.audio_shuffle_is_off);
	        		}
	        		break;

	        	case R.id.indicator_repeat:
	        		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
	        		// each step. Without a playlist the cycle starts as if the mode were OFF.
	        		Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

	                switch (repeatMode)
	                {
	                	case OFF:
	                		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                        break;

	                	case ONE_TRACK:
	                		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                        break;

	                	case ALL_TRACKS:
	                		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                        break;
	                }
	        		break;
			}
		}
	}

	/**
	 * Last text shown as the track title. It is saved in the instance state and shown again in
	 * onCreate.
	 */
	private String statusText;
    private void showTrackTitle(String title)
    {
    	// Stored even when the view is missing, so the text still reaches the saved state.
    	statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
        	trackTitleView.setText(title);
        }
    }

    /**
     * The keys here must match the reads in onCreate, including "LastBad7Html" exactly as spelled.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only when non-null; onCreate then reads the missing key as null.
		if (pendingTrackInfo != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null))
		{
	        View view = trackInfoView.findViewById(R.id.scrollview);
	        if (view != null)
	        {
	        	// The scroll position is read from the live view only while the dialog shows;
	        	// otherwise the last stored value is saved.
	        	trackInfoScrollY = view.getScrollY();
		    	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}
	
	// Reconciles the cache states of the playlist's items with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Works on a snapshot of playlist, so a list swapped in meanwhile is not mixed into this
		 * run. The loop checks isCancelled on every item because onStop cancels the task.
		 */
		@Override
		protected final Boolean doInBackground(Void... args)
		{
			boolean changed = false;
			Playlist pl = playlist;
			// Read once, as onStop and onDestroy null the fields on the main thread while an item
			// may still be in hand here.
			AudioCacheService audioCacheService = Podcast33149.this.audioCacheService;
			AudioService audioService = Podcast33149.this.audioService;

			if ((pl != null) && (audioCacheService != null))
			{
				// Both storage checks are read once for the whole run.
				boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
				boolean downloadsAllowed = StorageUtils.isDownloadEnabled();

				if (audioService != null)
				{
					// Compared once, so every item in this run sees the same answer.
					boolean isPlaylist = pl.isSamePlaylist(audioService.getPlaylist());

					// When another list is playing, AudioItem.none() stands in for the current
					// item, so no item here counts as current.
					AudioItem currentItem = (isPlaylist) ? audioService.getCurrentItem() : AudioItem.none();

					int count = pl.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = pl.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);

							if (audioCacheService.containsItem(uri))
							{
								CacheItem ci = audioCacheService.getItem(uri);

								// A saved item whose file is gone, or cannot be checked because
								// storage is unavailable, loses its saved flag. A DOWNLOADED item
								// becomes saved if its file exists and falls back to NONE if it
								// does not.
								if (ci.downloaded)
								{
									// A file counts as present only when external storage is
									// available and a non-empty stored path resolves to an
									// existing file.
									boolean exists = (hasExternalStorage && (audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) &&
										(new File(audioCacheService.getFilePath(ci.filePath))).exists());
									if (!exists)
									{
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = (hasExternalStorage && (audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) &&
										(new File(audioCacheService.getFilePath(ci.filePath))).exists());
									if (exists)
									{
										audioCacheService.setFlag(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;

								// QUEUED items are queued again only while downloads are allowed,
								// and never for live streams or items that cannot be cached.
								if (downloadsAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									// Example: a QUEUED podcast episode is queued again with the
									// default settings, while a QUEUED live stream is left as it
									// is.
									if (item.isRemote() && (!item.streamInfo.isLive()))
									{
										audioCacheService.queueDownloadDefault(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// PLAYING or STREAMING on anything but the service's current
									// item of this list is left over from an earlier session and
									// is reset to STOPPED.
									if (!(isPlaylist && isCurrent))
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item takes its state from the live player. A stopped
							// player leaves the stored state as it is.
							if (isPlaylist && isCurrent)
							{
								// Runs whether or not the cache knows the uri, so the current
								// item's state follows the player even on its first sync.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run. Player-related states
					// are left untouched.
					int count = pl.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = pl.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.containsItem(uri))
							{
								CacheItem ci = audioCacheService.getItem(uri);

								if (ci.downloaded)
								{
									boolean exists = (hasExternalStorage && (audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) &&
										(new File(audioCacheService.getFilePath(ci.filePath))).exists());
									if (!exists)
									{
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = (hasExternalStorage && (audioCacheService != null) && (ci.filePath != null) && (ci.filePath.length() > 0) &&
										(new File(audioCacheService.getFilePath(ci.filePath))).exists());
									if (exists)
									{
										audioCacheService.setFlag(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The list is redrawn only for a finished run that changed something.
			if (!isCancelled() && changed.booleanValue())
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    
	/**
	 * Reacts to cache broadcasts while the screen is started. It redraws rows on status changes,
	 * shows a toast when one of this list's files is deleted, resyncs after one of this screen's
	 * cache files loads, and shows error toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

		    // Download results for this list only look up the uri; the row refresh comes from the
		    // STATUS_CHANGE broadcast.
		    if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		    {
				String uri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (playlist != null)
					{
						playlist.indexOfUri(uri);
					}
				}
		    }
		    else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		    {
				// Every row is redrawn, not just the one whose status changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		    }
		    else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED".equals(action))
		    {
				String uri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (playlist != null)
					{
						// The toast is shown only for uris that belong to this playlist; deletions
						// elsewhere stay silent.
						int index = playlist.indexOfUri(uri);
						if (index != -1)
						{
							Toast.makeText(Podcast33149.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
		    }
		    else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED".equals(action))
		    {
        		String fileName = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
                // Only the two cache files this screen loads in onStart and on connect trigger a
                // new sync.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || (fileName.equals("Podcast33149_cache.dat"))))
                {
                	// After one of these files loads, stored states may no longer match the rows,
                	// so states are synced again; rows are also redrawn at once with what is known
                	// so far.
                	loadTask = new CacheSyncTask();
                	if (loadTask != null)
                	{
                		loadTask.execute();
                	}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
		    }
		    else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED".equals(action))
		    {
		    }
		    else if ("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR".equals(action))
		    {
		        String errorMessage = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
		    	if ((errorMessage != null) && (errorMessage.length() > 0))
		    	{
			    	Toast.makeText(Podcast33149.this, errorMessage, Toast.LENGTH_LONG).show();
		    	}
		    }
		}
	}

	/**
	 * Updates the rows and the position display from player broadcasts, but only while the service
	 * plays this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every player broadcast is ignored unless this screen's list is the one in the
			// service.
			if (!isPlayingPlaylist()) { return; } 

			if ("com.pelvemex.JWPodEN.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.pelvemex.JWPodEN.extra.STATE");
				intent.getIntExtra("com.pelvemex.JWPodEN.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelvemex.JWPodEN.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra shows as 0.
					int seekPosition = intent.getIntExtra("com.pelvemex.JWPodEN.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null)
					{
						timeCurrentView.setText(FormatUtils.formatTime(seekPosition));
					}
				}
			}
			else if ("com.pelvemex.JWPodEN.broadcast.ERROR".equals(action))
			{
		        String errorMessage = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
		    	// An empty message still replaces the title; only null is skipped.
		    	if (errorMessage != null)
		    	{
			    	showTrackTitle(errorMessage);
		    	}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelvemex.JWPodEN.SetRingtoneService.RINGTONE_SET".equals(action))
			{}
			else if ("com.pelvemex.JWPodEN.SetRingtoneService.ERROR".equals(action))
			{}
		}
	}

	/**
	 * Group ids here are the cases in onContextItemSelected, and the item id carries the track
	 * index. 4 share, 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play,
	 * 16 pause, 17 stop, 18 rewind, 19 delete. Groups 1, 2, 3 and 6 are handled there but never
	 * added here.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int itemIndex)
	{
		if ((playlist != null) && playlist.isValid(itemIndex))
        {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null)
            {
            	menu.setHeaderTitle(selectedItem.title);
            }
            else
            {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
            	// A row counts as playing only when the service holds this list and the row is its
            	// current item.
            	boolean isPlayingPlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));

            	// Remote, non-local, uncached items get download, cancel and stream choices from
            	// the cache state. Every other item gets play, pause, stop, rewind and delete from
            	// the list's state.
            	if ((selectedItem != null) && selectedItem.isRemote() && (!selectedItem.isLocal()) &&
					(!audioCacheService.isCached(selectedItem.uri)))
            	{
					if (downloadEnabled)
					{
						boolean canDownload = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheState currentState = audioCacheService.getState(selectedItem.uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing. During streaming only plain download appears,
							// not download and play.
							canDownload = (currentState != CacheItem.CacheState.QUEUED) && (currentState != CacheItem.CacheState.DOWNLOADING) && (currentState != CacheItem.CacheState.DOWNLOADED) && (currentState != CacheItem.CacheState.PLAYING);
						}

						if (canDownload)
						{
							if (audioCacheService.getState(selectedItem.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					int mayCancel = 0;
					if ((audioCacheService != null) && (audioCacheService.getState(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING))
					{
						mayCancel = 1;
					}
					if (mayCancel != 0)
					{
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheState currentState = audioCacheService.getState(selectedItem.uri);
						// Example: a QUEUED item offers stream but not download, since only
						// canDownload excludes QUEUED.
						canStream = (currentState != CacheItem.CacheState.STREAMING) && (currentState != CacheItem.CacheState.DOWNLOADING) && (currentState != CacheItem.CacheState.DOWNLOADED) && (currentState != CacheItem.CacheState.PLAYING);
					}

					if (canStream)
					{
						menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
					}

					// Pause needs the service to be playing this very row.
					if (isPlayingPlaylist && audioService.isPlaying())
					{
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}

					if (isPlayingPlaylist && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						// For the current row, rewind needs a position past 0; for other rows the
						// stored progress decides.
						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (audioCacheService.getProgress(selectedItem.uri) > 0)
						{
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// Cached or local items take their state from the playlist's playerState, not
					// from the service.
					AudioService.AudioState playerState = playlist.state;

					// Play is offered unless this row is the service's current one and the list
					// state is Playing.
					if ((!isPlayingPlaylist) || (playerState != AudioService.AudioState.Playing))
					{
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}

					if (isPlayingPlaylist)
					{
						if ((playerState == AudioService.AudioState.Playing) || (playerState == AudioService.AudioState.Preparing))
						{
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.AudioState.Stopped)
						{
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (audioCacheService.getProgress(selectedItem.uri) > 0)
						{
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}

					if ((selectedItem != null) && audioCacheService.isCached(selectedItem.uri))
					{
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid row, even while the cache service is not bound.
			if (shareEnabled)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Set to 1 when a rewind changed a position, which triggers the row redraw.
		int state = 0;
		Intent intent = null;

		// The item id is the track index; -1 is not a track.
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						// With write-settings already allowed, the storage step runs at once;
						// otherwise the settings screen comes first.
						if (canWriteSettings())
						{
							requestWriteSettingsAndSet(SET_RINGTONE_REQUEST, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemIndex);
						}
					}
					handled = true;
					break;
					
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteSettingsAndSet(SET_NOTIFICATION_SOUND_REQUEST, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, itemIndex);
						}
					}
					handled = true;
					break;
					
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteSettingsAndSet(SET_ALARM_SOUND_REQUEST, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, itemIndex);
						}
					}
					handled = true;
					break;

				case 4:
					if (shareEnabled)
					{
                        if (playlist != null)
                        {
	                        AudioItem selectedItem = playlist.getItem(itemIndex);
	                        if (selectedItem != null)
	                        {
	                        	String description = describeTrack(selectedItem);
	                        	if (description.length() == 0)
	                        	{
		                			description = getString(R.string.listening_to, AnalyticsIds.getAnalyticsName(this, analyticsId));
	                        	}

	                    		intent = new Intent("android.intent.action.SEND");
	                    		intent.setType("text/plain");
	                    		intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
	                        }
	                        else
	                        {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null)
                        {
							startActivity(intent);
                        }
					}
					handled = true;
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							selectedItem.streamInfo.isLive();
							// Must be set before showDialog, because onPrepareDialog reads it to
							// choose a loader.
							pendingTrackInfo = selectedItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						// Live streams and non-remote items are refused without a message.
						if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.streamInfo.isLive()))
						{
							// A new request code each time, so the PendingIntent is not merged
							// with one made for another track.
							PendingIntent pendIntent = createPlayPendingIntent(this, playlist, itemIndex, selectedItem.title, RequestCodes.next());
							if (pendIntent != null)
							{
								if (audioCacheService != null)
								{
									// With the cache bound, the request goes straight to it.
									// Otherwise a DOWNLOAD intent starts the service with the uri
									// and the autoplay PendingIntent.
									audioCacheService.queueDownload(selectedItem.uri, false, true, pendIntent);
								}
								else
								{
							    	Intent downloadIntent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    	downloadIntent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", selectedItem.uri);
							    	downloadIntent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", true);
							    	downloadIntent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT", pendIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.streamInfo.isLive()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownloadDefault(selectedItem.uri, false);
							}
							else
							{
						    	Intent downloadIntent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    	downloadIntent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", selectedItem.uri);
						    	downloadIntent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;

				case 13:
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if ((selectedItem != null))
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;

				case 14:
				case 15:
					// Stream and play share one path through playTrack.
					playTrack(itemIndex);

					getEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;

				case 16:
					if (audioService != null)
					{
						// Pause and stop act only on the service's current row of this list; other
						// rows are ignored but still count as handled.
						boolean isPlayingPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
						if (isPlayingPlaylist)
						{
							audioService.playerType = 2;
							audioService.setActive(true);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				case 17:
					if (audioService != null)
					{
						boolean isPlayingPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
						if (isPlayingPlaylist)
						{
							audioService.playerType = 2;
							audioService.setActive(true);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				case 18:
					if ((audioService != null) && (playlist != null))
					{
						// Rewinding the current track seeks the player to 0 and clears the stored
						// progress. Any other track only has its stored progress cleared.
						boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
						if (isPlayingPlaylist)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								// The row's uri is the progress key, the same one playTrack reads
								// when it resumes.
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							}

							state = 1;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
								state = 1;
							}
						}

						if (state != 0)
						{
			    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    			if (adapter != null)
			    			{
			    				adapter.notifyDataSetChanged();
			    			}
						}
					}
					handled = true;
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(selectedItem.uri);
							}
							else
							{
						    	Intent deleteIntent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						    	deleteIntent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}

					handled = true;
					break;
			}
		}

		if (handled)
		{
			return true;
		}

		// Unhandled groups, and an item id of -1, go to the superclass.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The list is handed over through setCurrentPlaylist before the start intent, so it must be
	 * set first.
	 */
	private void savePlaylist()
    {
    	Intent savePlaylistIntent = new Intent("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.action.SAVE", null, this, Podcast33149_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", "Podcast33149_playlist.json");
		Podcast33149_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
    }
	
	/**
	 * maxAgeMillis travels with the load request; this class passes 0 or DateUtils.DAY_IN_MILLIS.
	 */
	private void loadPlaylist(long maxAgeMillis)
    {
		Intent loadPlaylistIntent = new Intent("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.action.LOAD", null, this, Podcast33149_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", "Podcast33149_playlist.json");
		loadPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
    }
	
	/**
	 * The manager gets an empty list built with the same key and modes as onCreate, plus the
	 * resource arrays to fill it. It saves the result to the playlist file afterwards.
	 */
	private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast33149_PlaylistManager.class);

        String key = "Podcast33149/podcast_playlist_828588_483435_33149";

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = key;
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.pelvemex.JWPodEN.Podcast33149_Episode";

        // savePlaylist and onEpisodeSelected use the same setCurrentPlaylist hand-over, so this
        // call replaces whatever list they left there.
        Podcast33149_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33149_track_files);
        expandPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33149_track_titles);
        expandPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33149_track_descriptions);
        expandPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33149_track_types);
        expandPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", "Podcast33149_playlist.json");
		expandPlaylistIntent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        // The indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status turns it
        // off.
        startRefreshing();
    }
	
	private void startSetSoundService(int itemIndex, int type)
    {
        // Sounds can be set only with external storage mounted, and never from live streams.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
        if (externalStorageAvailable)
        {
            if (playlist != null)
            {  
                AudioItem selectedItem = (playlist.isValid(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (selectedItem != null)
                {
                    if (!selectedItem.streamInfo.isLive())
                    {
                		// A missing TelephonyManager counts as a phone. Only a device reporting
                		// PHONE_TYPE_NONE, such as a tablet without a radio, refuses the ringtone
                		// type; notification and alarm are still allowed.
                		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    	boolean isMobile = (phone == null) || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                		if (isMobile || (type != RingtoneManager.TYPE_RINGTONE))
                		{
	                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
	                        setRingtoneIntent.putExtra("com.pelvemex.JWPodEN.SetRingtoneService.AUDIO_ITEM", selectedItem);
	                        setRingtoneIntent.putExtra("com.pelvemex.JWPodEN.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                        setRingtoneIntent.putExtra("com.pelvemex.JWPodEN.SetRingtoneService.RINGTONE_TYPE", type);

	                        startService(setRingtoneIntent);
                		}
                		else
                		{
                			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                		}
                    }
                    else
	                {
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	                }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Every caller passes one of the three RingtoneManager types, so getSoundTypeName does
            // not throw on this path.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
	
    /**
     * Only the three RingtoneManager types are valid here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
    	int resourceId = 0;
    	
    	switch (soundType)
    	{
	    	case RingtoneManager.TYPE_RINGTONE:
    			resourceId = R.string.ringtone;
    			break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
    			resourceId = R.string.notification_sound;
    			break;
	    	case RingtoneManager.TYPE_ALARM:
    			resourceId = R.string.alarm_sound;
    			break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + soundType);
    	}
    	
        return getString(resourceId);
    }

    // Hands the given playlist to the audio service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist listInfo)
    {
		// Without a service or a list nothing happens. If the service has no list, listInfo is
		// simply handed over.
		if ((audioService != null) && (listInfo != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				
				// A different list that does not match is left playing and listInfo is not handed
				// over. A matching list gets the service's current track carried across.
				if (!servicePlaylist.isSameList(playlist))
				{
    				if (!servicePlaylist.isSamePlaylist(listInfo))
    				{
    					return;
    				}

					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while it still points at the item being
					// played. Otherwise the item is looked up in listInfo, first as an item and
					// then by uri. -1 means not found, and isValid then keeps listInfo's own
					// index.
					if ((currentTrackIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentTrackIndex = listInfo.indexOf(currentTrack);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = listInfo.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					if (listInfo.isValid(currentTrackIndex))
					{
						listInfo.setCurrentIndex(currentTrackIndex);
					}
				}

				// Runs for a matching list and also when the service already holds this same list
				// object, so the list shows the service's state.
				listInfo.state = audioService.getState();
			}

			// The service takes listInfo in every case that reaches this line, so from now on it
			// works on the screen's instance.
			audioService.setPlaylist(listInfo);
			audioService.playerType = 2;
		}
    }

    /**
     * Applies the manager's results while the screen is started. A loaded or expanded list
     * replaces playlist, a failed load starts an expand, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

		    if ("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		    {
		    	// Computed before playlist is replaced below, because it compares the service's
		    	// list with the old playlist. A service without a list counts as playing this one.
		    	boolean playlistWasPlaying = (audioService != null) &&
		    		((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
	    		// valueOf would throw for a stored name that is not a RepeatMode. setRepeatMode
	    		// stores only enum names, and OFF is the default.
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.pelvemex.JWPodEN.SoundBoardActivity", MODE_PRIVATE)
	    			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	    		Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast33149_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                	playlist = loadedPlaylist;
                	// A freshly loaded list starts with the repeat mode setRepeatMode stored and
                	// the shuffle mode from getShuffleMode.
                	playlist.repeatMode = repeatMode;
                	playlist.playbackOrder = shuffleMode;

                	// Must run before refreshAdapter. refreshAdapter may start autoplay, and that
                	// relies on the service already holding the merged list.
                	syncServicePlaylist(playlist);

                	refreshAdapter();
                	// Only the load path saves here. The expand request already asks the
                	// manager to save after expanding.
                	savePlaylist();

                	// Example: the service had no list when the broadcast arrived, so
                	// playlistWasPlaying is true and the service is handed the new list and player
                	// type again.
                	if (playlistWasPlaying)
                	{
                		audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
                	}

	    	        supportInvalidateOptionsMenu();
                }
		    }
		    else if ("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		    {
		    	// If no saved list could be loaded, a full expand from the resource arrays follows
		    	// and turns on the refresh indicator.
		    	expandPlaylist();
		    }
		    else if ("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		    {
		    	// Same steps as PLAYLIST_LOADED, except that no save is sent.
		    	boolean playlistWasPlaying = (audioService != null) &&
		    		((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.pelvemex.JWPodEN.SoundBoardActivity", MODE_PRIVATE)
	    			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        		Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast33149_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                	playlist = loadedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.playbackOrder = shuffleMode;

                	syncServicePlaylist(playlist);

                	refreshAdapter();
                	
                	if (playlistWasPlaying)
                	{
                		audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
                	}

	    	        supportInvalidateOptionsMenu();
                }
		        
                // Runs even when no playlist came back, so the spinner never stays on after an
                // expand finishes.
                stopRefreshing();
		    }
		    else if ("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		    {
		    }
		    else if ("com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.ERROR".equals(action))
		    {
		        String statusName = intent.getStringExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.STATUS");
		    	if (statusName != null)
		    	{
		    		// valueOf throws IllegalArgumentException for a name that is not a
		    		// PlaylistStatus constant.
		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

		    		switch (playlistStatus)
		    		{
						case ERROR_SAVING:
						case ERROR_LOADING:
				    		break;
						case ERROR_EXPANDING:
		                    // Only expand errors stop the spinner; load and save errors leave the
		                    // screen as it is.
		                    stopRefreshing();
				    		break;
						default:
							break;
					}
		    	}
		    }
		}
	}

    /**
     * With no menu item yet, only the refreshing flag is set; onCreateOptionsMenu starts the
     * indicator later.
     */
    private void startRefreshing()
    {
    	if (refreshItem != null)
    	{
    		// refreshing goes back to false because the indicator is already showing and nothing
    		// is deferred.
    		MenuItemCompat.expandActionView(refreshItem);
    		refreshing = false;
    	}
    	else
    	{
        	refreshing = true;
    	}
    }

    /**
     * The deferred flag is cleared even without a menu item, so no indicator starts afterwards.
     */
    private void stopRefreshing()
    {
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
    	refreshing = false;
    }
}
