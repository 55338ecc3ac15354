/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in shared preferences, and the static helpers read the preferences, so other components can
 * check progress without a service instance. The static currentPlaylist links the requests: LOAD
 * and EXPAND replace it, while EXPAND and SAVE work on it, so EXPAND or SAVE needs a prior LOAD or
 * a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, marking the
 * loader and expander that the worker checks after each step.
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

/**
 * This service manages playlist loading, expanding, and saving.
 *
 */
public class Podcast33146_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read in onDestroy and broadcastError; it starts as UNKNOWN
     * for each new instance, while the preferences copy keeps the last value written by any
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent; every broadcast in
     * this class is sent through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread; expander likewise holds the latest expansion and persists
     * across requests.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set to true when a cancel request arrives.
     */
    private volatile boolean cancelled;


    /**
     * Creates an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.action.LOAD", null,
                context, Podcast33146_PlaylistManager.class);
        intent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check in loadPlaylist; a LOAD intent without this extra gets one
        // day instead in onHandleIntent.
        intent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename name of the file.
     *
     * @param maxAgeMillis the maximum age of the playlist in milliseconds. If
     * the playlist file is older than this, then it is not loaded, so this method
     * returns null. Zero or a negative number means don't check.
     *
     * @return the playlist loaded, or null if the file does not exist, the
     * playlist was not loaded, or the file is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load starts, so a cancel arriving while the file is read can
        // reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) { 
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns without changing status, so it stays LOADING; the caller then
                // checks the cancel flags. A file that can't be read is ERROR_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // ageMillis exceeds the limit and the result is STALE; a negative age, meaning a
                // timestamp after now, is also STALE, and a maxAgeMillis of 0 skips both checks.
                long ageMillis = nowMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService hears of the new playlist here, before onHandleIntent checks for a
                // cancel and before currentPlaylist is replaced.
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and reports
     * the last value written even after the service has stopped; with no stored value it returns
     * UNKNOWN, and a stored string naming no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
            "com.pelvemex.JWPodEN.Podcast33146.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Constructor. The name passed to super() is used to name a worker thread.
     */
    public Podcast33146_PlaylistManager() {
        super("Podcast33146_PlaylistManager");
    }

    /**
     * Action, broadcast and preferences names start with this prefix; the extra keys use a
     * different one without the Podcast33146 part.
     */
    public static String getPrefix() {
        return "com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.";
    }

    /**
     * Supplies the playlist that later EXPAND and SAVE requests work on, without needing a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is passed on to broadcastError, which then leaves the filename extra
        // out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here as well as by the SAVE action, because the expand-then-save path reaches this
        // method with status EXPANDED; while it reads SAVING, onDestroy does not cancel the
        // loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader from the preceding load, so a cancel from onStartCommand now marks
        // this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first for broadcastError and onDestroy; commit writes synchronously, so the
     * new status is stored before any broadcast that follows and a receiver calling getStatus sees
     * it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
            "com.pelvemex.JWPodEN.Podcast33146.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) { 
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the field's current value, so every caller sets the status before
     * calling this; a null filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) { 
            intent.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers go through getStatus, so a stored status stays until a later setStatus
     * call replaces it, whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left alone; in any other status a pending or
        // running loader is marked cancelled, and a pending or running expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) { 
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) { 
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This IntentService runs on a worker thread. It is given intents, which are
     * put into a queue to be handled one at a time.
     *
     * Cancel requests are handled in onStartCommand instead, so that they take
     * effect before queued requests are processed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty filename
                // moves straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancelled flag is set in onStartCommand and never cleared by this class,
                    // and expander still refers to the last expansion this instance ran, so a
                    // cancel recorded by either also makes this load CANCELLED_LOADING, even when
                    // loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) { 
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after the cancel check, so a cancelled
                            // load leaves the previous playlist current.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.PLAYLIST_ID", 
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        // It is still LOADING if the loader was cancelled.
                        broadcast.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last LOAD, EXPAND or setCurrentPlaylist; with
                // none it ends in ERROR_EXPANDING and the error broadcast carries no playlist id.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // An absent resource id extra becomes 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                        "com.pelvemex.JWPodEN.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                        "com.pelvemex.JWPodEN.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                        "com.pelvemex.JWPodEN.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                        "com.pelvemex.JWPodEN.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                        "com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so with the save flag set the later save
                    // ends in ERROR_SAVING; an empty filename never triggers a save.
                    if (!"".equals(filename) && 
                        intent.getBooleanExtra(
                            "com.pelvemex.JWPodEN.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    // Cancel requested?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        // If getResources returns null, newPlaylist stays null and the request
                        // ends in ERROR_EXPANDING.
                        if (resources != null) {                            
                            expander = new Playlist.PlaylistExpander(playlist.id, 
                                playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                                // The source playlist's description, image, owner class, author
                                // and language are copied so the expanded playlist keeps them.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.itemClassName = playlist.ownerClassName;
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                newPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
    
                    // Checked after build returns, since a cancel from onStartCommand can mark the
                    // expander while addTracks or build runs; a cancelled expansion neither
                    // replaces currentPlaylist nor saves.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
    
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) { 
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.PLAYLIST_ID", 
                                newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
    
                        // The save runs synchronously on the same worker thread, so the next
                        // queued request waits for it to finish.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist stores
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pelvemex.JWPodEN.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, before it is queued, so a CANCEL reaches
     * the request already running on the worker; super still queues the CANCEL intent, which
     * onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) { 
            String action = intent.getAction();
            if ("com.pelvemex.JWPodEN.Podcast33146.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) { 
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) { 
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
