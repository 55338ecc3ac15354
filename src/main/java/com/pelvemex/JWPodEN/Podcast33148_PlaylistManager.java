/*
 * Background IntentService that runs three queued jobs on one worker thread: loading a playlist
 * file, expanding the current playlist with tracks from resource string arrays, and saving it,
 * with each result reported by a local broadcast. Every status change is kept in a field and
 * written to private SharedPreferences, so the static helpers can read progress from any context.
 * The playlist from the last successful load or expand is kept in a static field, and expand and
 * save work on whatever is there. Cancellation arrives in onStartCommand on the main thread while
 * a job may be running, which is why the shared fields are volatile.
 */
package com.pelvemex.JWPodEN;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast33148_PlaylistManager extends IntentService
{
	/**
	 * Action names use this prefix and extras use SHARED_PREFIX. Senders and receivers must use
	 * the same constants, so changing either string breaks them.
	 */
	private static final String PREFIX = "com.pelvemex.JWPodEN.Podcast33148.PlaylistManager.";
	private static final String SHARED_PREFIX = "com.pelvemex.JWPodEN.PlaylistManager.";
	private static final String ACTION_CANCEL
		= PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD
		= PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND
		= PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE
		= PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME
		= SHARED_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= SHARED_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= SHARED_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID
		= SHARED_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= SHARED_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= SHARED_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= SHARED_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS
		= SHARED_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID
		= SHARED_PREFIX + "extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_LOADED
		= PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED
		= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR
		= PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED
		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED
		= PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PREFERENCES
		= "com.pelvemex.JWPodEN.Podcast33148.PlaylistManager";
	private static final String PREF_STATUS
		= "STATUS";
	/**
	 * Exposes the action prefix so other classes can build or match these action names.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the loader during a load and the saver created in savePlaylist during a save; it is
	 * read from the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set, sent in the STATUS extra of NOT_LOADED and ERROR
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, jobs still handled by this instance end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	/**
	 * Reads the persisted status written by setStatus and returns UNKNOWN when none is stored; the
	 * stored string must be an enum constant name or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
			if (preferences.contains(PREF_STATUS))
				ret = PlaylistStatus.valueOf(preferences.getString
					(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, since cacheTime <= 0
	 * skips the age test.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent ret = new Intent(ACTION_LOAD, null,
			context, Podcast33148_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return ret;
	}
	public Podcast33148_PlaylistManager()
	{
		super("Podcast33148_PlaylistManager");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager =
			LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// The saver also lives in loader, so it is left running while SAVING; only a real load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches a running job
		// instead of waiting in the queue; the intent is still passed on and later handled as a
		// no-op.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the cache limit is one day; createLoadIntent always sends 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends with ERROR_LOADING and an error broadcast.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename,
						maxAgeMilliseconds);
					// Cancellation can come from the flag, the loader or the expander; any of them
					// turns the result into CANCELLED_LOADING whatever loadPlaylist returned.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loader != null)
						if (loader.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
					if (expander != null)
						if (expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}					
					// A null result leaves the status set by loadPlaylist (NOT_FOUND, STALE or
					// ERROR_LOADING), which receivers read from the STATUS extra.
					if (playlist != null)
					{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// already get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction
							(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory
							(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra
							(EXTRA_STATUS, status.name());
						broadcast.putExtra
							(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast
							(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0, so callers must send all four.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, but savePlaylist
					// then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						("".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					}
					else
					if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks/build runs.
							expander =
								new Playlist.PlaylistExpander
									(playlist.id,
										playlist.title);
							if (expander != null)
							{
								final String[] items =
									resources.getStringArray
										(filesResId);
								final String[] titles =
									resources.getStringArray
										(titlesResId);
								final String[] descriptions =
									resources.getStringArray
										(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray
										(trackTypesResId);
								expander.description =
									playlist.description;
								expander.link =
									playlist.link;
								expander.author =
									playlist.author;
								expander.imageUrl =
									playlist.imageUrl;
								expander.itemClassName =
									playlist.ownerClassName;
								expandedPlaylist = expander.addTracks(items, titles,	descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any built playlist, which is then neither
					// stored nor broadcast.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Status then moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError
							((String)null, playlistId);
					}
				}
				else
				{
					// Nothing has been loaded or set as current, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError
						((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}
	/**
	 * Returns the playlist only when the file loads and its timestamp is recent enough, and sets
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way.
	 */
	private Playlist loadPlaylist(
		String filename, long cacheTime)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Example: cacheTime 86,400,000 (one day) and a timestamp two hours back give age
				// 7,200,000, so the file is FRESH; a timestamp after now gives a negative age and
				// STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel, status stays LOADING and null is returned; on failure it is
				// ERROR_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					if (cacheTime <= 0 ||
						(age >= 0 && age <= cacheTime))
					{
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	/**
	 * Every path except a successful save falls through to ERROR_SAVING and an error broadcast,
	 * including an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel during the save acts on this saver object.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Uses commit rather than apply, so the status is already on disk when this returns and
	 * getStatus in another component sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
			getPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor =
				preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Adds the filename and playlist id only when non-null, so receivers must treat both extras as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction
			(Podcast33148_PlaylistManager.ACTION_ERROR);
		broadcast.addCategory
			(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra
			(EXTRA_STATUS,
			status.name());
		if (filename != null)
			broadcast.putExtra
				(EXTRA_FILENAME,
				filename);
		if (playlistId != null)
			broadcast.putExtra
				(EXTRA_PLAYLIST_ID,
				playlistId);
		localBroadcastManager.sendBroadcast
			(broadcast);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
