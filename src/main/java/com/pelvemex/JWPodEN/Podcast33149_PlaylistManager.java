/*
 * Runs playlist work on the IntentService worker thread, one request at a time. It publishes
 * progress as a status name stored in private SharedPreferences, and reports results as local
 * broadcasts. onHandleIntent picks the work by action: LOAD reads a file through PlaylistLoader
 * and checks its age; EXPAND builds a new playlist from four resource string arrays through
 * PlaylistExpander and can then save it; SAVE writes the playlist held in the static
 * currentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, which flags
 * the running loader or expander through volatile fields that the worker checks once each step
 * returns.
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

import com.pelvemex.JWPodEN.Playlist.PlaylistExpander;
import com.pelvemex.JWPodEN.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast33149_PlaylistManager extends IntentService {
  public Podcast33149_PlaylistManager() {
    super("Podcast33149_PlaylistManager");
  }
  
  /**
   * Sets a max age of 0, which loadPlaylist reads as "no age limit", so the file loads however old
   * it is; without this extra onHandleIntent would use one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Podcast33149_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }
  
  /**
   * Returns a playlist only after marking the status FRESH; on every other path it returns null
   * and leaves the reason in status. A cancelled loader leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {    
    Playlist result = null;
    // Storing the loader in the field lets onStartCommand and onDestroy mark it CANCELLED while
    // this thread is still inside load.
    PlaylistLoader loader = storage = new PlaylistLoader();
    if (loader == null) {
      return null;
    }
    try {
      long now = System.currentTimeMillis();

      // Only the header is read first, so a cancelled, failed or stale playlist returns null
      // without reading the body. Cancelled leaves the status as the caller set it.
      loader.load(this, filename);
      
      if (loader.isCancelled()) {
        return result;
      } else if (loader.isFailed()) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        return result;
      }
      // Example: with maxAge at 86,400,000 (one day), a timestamp 90,000,000 ms old is STALE. A
      // timestamp in the future gives a negative age and is also STALE. A maxAge of 0 or less
      // skips the check.
      long ageOfPlaylist = now - loader.timestamp;
      if (maxAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAge)) {
        updateStatus(PlaylistStatus.STALE);
        return result;
      }
      result = loader.getPlaylist(this);
      updateStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(result);
    } catch (FileNotFoundException e) {
      updateStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
  }

  /**
   * Both failure paths set ERROR_SAVING before the ERROR broadcast, so its EXTRA_STATUS carries
   * that name; success broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist thePlaylist, String filename) {
    if (thePlaylist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    updateStatus(PlaylistStatus.SAVING);
    
    PlaylistLoader loader = storage = new PlaylistLoader(thePlaylist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);
      Intent i = new Intent();
      i.setAction(ACTION_PLAYLIST_SAVED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(i);    
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * EXTRA_STATUS is taken from the status field, so updateStatus must run first; filename and
   * playlist ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent i = new Intent();
    i.setAction(ACTION_BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      i.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(i);  
  }
  
  /**
   * Reads the persisted status, so it works from any component without a running service. It
   * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
   * stored string names no PlaylistStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Keeps the in-memory field, used by the broadcasts, and the stored value that getStatus reads
   * in step.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_STATUS, status.name());
        // commit writes synchronously, so getStatus in another component sees the new status
        // before any broadcast that follows.
        editor.commit();
      }
    }
  }

  /**
   * Utility that other components can use to check if they should expect a
   * broadcast like PLAYLIST_SAVED.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Utility that other components can use to check if they should expect a
   * broadcast like PLAYLIST_LOADED or PLAYLIST_EXPANDED.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Utility that other components can use to check if they should expect a
   * broadcast like PLAYLIST_EXPANDED.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is delivered, so every broadcast in this class can rely on
    // this field.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not marked CANCELLED while the status is SAVING, so a save in progress is not
    // flagged as cancelled when the service goes away.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
      storage.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent adds no work.
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      updateStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
          DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Checked after loading, because a CANCEL may arrive on the main thread during load;
      // cancellation wins even when a playlist came back.
      if (cancelled || (storage != null && storage.isCancelled())) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The expander field keeps the expander from the last EXPAND request, so a cancelled
      // expansion also reports this load as cancelled.
      if (expander != null && expander.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Here the status is the one loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
      // which the receiver gets in EXTRA_STATUS.
      if (playlist == null) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);  
        return;
      }
      if (playlist != null) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before the broadcast, so receivers that call getCurrentPlaylist
        // get the new one.
        setCurrentPlaylist(playlist);  // store in static member
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);          
      }
    } else if (ACTION_EXPAND.equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);
      Playlist playlistToExpand = getCurrentPlaylist();
      if (playlistToExpand == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlistToExpand.id;
      // All four resource IDs must be supplied: a missing one defaults to 0, and getStringArray
      // throws Resources.NotFoundException for ID 0.
      int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // Only an empty filename turns saving off. A missing one is null, which still reads the
      // flag, and savePlaylist then reports ERROR_SAVING.
      if (!"".equals(saveToFilename)) {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      Playlist newExpandedPlaylist = null;
      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      } else if (playlistToExpand != null) {
        Resources resources = getResources();
        if (resources != null) {
          // Kept in the field so a CANCEL on the main thread can stop this build.
          expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
          if (expander != null) {
            String [] file_names = resources.getStringArray(filesResID);
            String [] titles = resources.getStringArray(titlesResID);
            String [] descriptions = resources.getStringArray(descsResID);
            String [] typeCodes = resources.getStringArray(typesResID);
            // Copies the current playlist's metadata so the expanded playlist keeps its
            // description, author, link, image and item class.
            expander.description = playlistToExpand.description;
            expander.author = playlistToExpand.author;
            expander.link = playlistToExpand.link;
            expander.imageUrl = playlistToExpand.imageUrl;
            expander.itemClassName = playlistToExpand.ownerClassName;
            newExpandedPlaylist = 
                expander.addTracks(file_names, titles, descriptions, typeCodes).build();
          }
        }
      }
      // Checked after build returns, because cancel can land during it; a cancelled build is never
      // published.
      if (expander != null && expander.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (newExpandedPlaylist != null) {
        // Order: mark EXPANDED, notify AudioService, store and broadcast, then save, which moves
        // the status on to SAVING and then to SAVED or ERROR_SAVING.
        updateStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newExpandedPlaylist);

        if (newExpandedPlaylist != null) {
          Intent i = new Intent();
          i.setAction(ACTION_PLAYLIST_EXPANDED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(newExpandedPlaylist);  // store in static member
          i.putExtra(EXTRA_PLAYLIST_ID, newExpandedPlaylist.id);
          broadcastManager.sendBroadcast(i);          
        }
        
        if (saveAfterExpanding) {
          savePlaylist(newExpandedPlaylist, saveToFilename);
        }
      } else {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again; setting it here first means the status shows a save in
      // progress even before the playlist is fetched.
      updateStatus(PlaylistStatus.SAVING);
      Playlist playlistToSave = getCurrentPlaylist();
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlistToSave, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Nothing to do here: onStartCommand handles cancelling for this service.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null)
      return super.onStartCommand(intent, flags, startId);
    String action = intent.getAction();
    if (ACTION_CANCEL.equals(action)) {
      cancelled = true;
      if (storage != null) {
        storage.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the system to stop the service; onDestroy repeats the cancel checks on the loader and
      // expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  static Playlist getCurrentPlaylist() {
    // Static member, accessed via singleton pattern.
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    // Static member, accessed via singleton pattern.
    currentPlaylist = playlist;
  }
  
  /**
   * Static, so it outlives each service instance and links LOAD or EXPAND to a later EXPAND or
   * SAVE and to other components.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Set to true by a CANCEL intent; no method sets it back to false.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Written on the worker thread and read in onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private volatile PlaylistLoader storage; 

  private volatile PlaylistExpander expander;
  
  public static String getPrefix() {
    return PREFIX;
  }
  
  private static final String PREF_FILE_NAME = 
      "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager";
  
  /**
   * The start of this manager's action and broadcast names, which receivers get through getPrefix.
   */
  private static final String PREFIX = 
      "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.";

  private static final String KEY_STATUS = "STATUS";

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvemex.JWPodEN.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_FILENAME = "com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME";
  
  public static final String EXTRA_FILES_RES_ID = "com.pelvemex.JWPodEN.PlaylistManager.extra.FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = "com.pelvemex.JWPodEN.PlaylistManager.extra.TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvemex.JWPodEN.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvemex.JWPodEN.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_PLAYLIST_ID = "com.pelvemex.JWPodEN.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvemex.JWPodEN.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  public static final String EXTRA_STATUS = "com.pelvemex.JWPodEN.PlaylistManager.extra.STATUS";

  public static final String ACTION_LOAD = "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.action.LOAD";  // service; can be canceled by sending ACTION_CANCEL as a second intent.
  
  public static final String ACTION_EXPAND = "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.action.EXPAND";  // service; can be canceled by sending ACTION_CANCEL as a second intent.
  
  public static final String ACTION_SAVE = "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.action.SAVE";  // service; can be canceled by sending ACTION_CANCEL as a second intent.

  public static final String ACTION_CANCEL = "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.action.CANCEL";

  /**
   * Broadcast extras: LOADED carries the filename and playlist ID, NOT_LOADED the status and
   * filename, EXPANDED the playlist ID, SAVED the filename, and ERROR the status plus whichever of
   * filename and ID is known.
   */
  public static final String ACTION_PLAYLIST_LOADED =
      "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  public static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public static final String ACTION_PLAYLIST_EXPANDED =
      "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  public static final String ACTION_PLAYLIST_SAVED =
      "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  public static final String ACTION_BROADCAST_ERROR =
      "com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.ERROR";
}
