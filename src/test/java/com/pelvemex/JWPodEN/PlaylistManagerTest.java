/*
 * Tests the podcasts' PlaylistManager IntentServices without any screen. Each test builds action
 * intents whose extras all use the EXTRA prefix and passes them to run(). run() starts them in
 * order on one service instance, drains the worker looper and then the main looper, and returns
 * the local broadcasts caught on the way. Assertions then compare the broadcast action names,
 * their STATUS extras and the static current playlist of the matching manager class. That static
 * playlist is shared with later tests and is set first where a test depends on it.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The four PlaylistManagers' jobs, driven through their own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extra keys share this prefix for every podcast, while actions and broadcasts carry the podcast
   * name; see request() and names().
   */
  private static final String EXTRA = "com.pelvemex.JWPodEN.PlaylistManager.extra.";
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void expandReadsTheFeedInOrderAndSavesIt() throws Exception {
    PodcastServer.start();
    // The current playlist must be the placeholder before EXPAND, as a list screen would leave it.
    Podcast33147_PlaylistManager.setCurrentPlaylist(placeholder("Podcast33147"));
    Intent expand = expandRequest("Podcast33147").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

    List<Intent> sent = run(new Podcast33147_PlaylistManager(), "Podcast33147", expand);

    // Exactly two broadcasts, with the expansion reported before the save.
    assertEquals(names("Podcast33147", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(sent));
    Playlist playlist = Podcast33147_PlaylistManager.getCurrentPlaylist();
    assertEquals("Podcast33147/list", playlist.id);
    assertEquals("Podcast 33147", playlist.title);
    assertEquals("com.pelvemex.JWPodEN.Podcast33147_Episode", playlist.ownerClassName);
    // The expanded playlist is also the very object AudioService holds.
    assertSame(playlist, AudioService.loadedPlaylist);
    assertEquals(3, playlist.size());
    String[] titles = {"Morning news digest", "Interview with a gardener", "Weekend recap"};
    for (int i = 0; i < 3; i++) {
      assertEquals(PodcastServer.BASE + "Podcast33147/episode" + (i + 1) + ".wav", playlist.getUri(i));
      assertEquals(titles[i], playlist.getItem(i).title);
      assertEquals(1, playlist.getItem(i).duration); // itunes:duration as m:ss, seconds, h:mm:ss
    }
    AudioItem first = playlist.getItem(0);
    assertEquals("Mon, 07 Dec 2026 08:00:00 +0000", first.pubDate);
    assertEquals("Podcast 33147 team", first.artist);
    assertTrue(first.isRemote());
    // SAVE_AFTER_EXPANDING wrote the file named by FILENAME in the app's private files.
    assertTrue(context.getFileStreamPath("Podcast33147_playlist.json").exists());
  }

  @Test
  public void loadGivesASavedPlaylistOnlyWhileItIsYoungEnough() throws Exception {
    // One remote track and one live track, so the load must bring back both track types.
    Playlist saved = new Playlist.PlaylistExpander("Podcast33149/list", "Saved")
        .addTracks(new String[] {PodcastServer.BASE + "Podcast33149/episode1.wav", "http://localhost:8931/live"},
            new String[] {"One", "Live"}, new String[] {"First", "A stream"}, new String[] {"remote", "live"})
        .build();
    Podcast33149_PlaylistManager.setCurrentPlaylist(saved);
    Intent save = request("Podcast33149", "SAVE").putExtra(EXTRA + "FILENAME", "Podcast33149_playlist.json");
    assertEquals(names("Podcast33149", "PLAYLIST_SAVED"),
        actions(run(new Podcast33149_PlaylistManager(), "Podcast33149", save)));
    // Cleared so that the loaded playlist can only come from the file.
    Podcast33149_PlaylistManager.setCurrentPlaylist(null);

    // A 60000 ms limit, so the file written a moment ago is young enough.
    Intent load = Podcast33149_PlaylistManager.createLoadIntent(context, "Podcast33149_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
    List<Intent> sent = run(new Podcast33149_PlaylistManager(), "Podcast33149", load);
    assertEquals(names("Podcast33149", "PLAYLIST_LOADED"), actions(sent));
    Playlist loaded = Podcast33149_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.isSamePlaylist(saved));
    assertEquals(2, loaded.size());
    assertEquals(saved.getUri(0), loaded.getUri(0));
    assertEquals("A stream", loaded.getItem(1).description);
    assertTrue(loaded.getItem(1).streamInfo.isLive());

    // After a 5 ms sleep, a 1 ms limit makes the same file count as STALE.
    Thread.sleep(5);
    load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
    assertEquals("STALE", notLoadedStatus(load));
    // A file that does not exist gives NOT_FOUND, and a file that is not a playlist gives
    // ERROR_LOADING.
    assertEquals("NOT_FOUND",
        notLoadedStatus(Podcast33149_PlaylistManager.createLoadIntent(context, "missing.json")));
    try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    assertEquals("ERROR_LOADING",
        notLoadedStatus(Podcast33149_PlaylistManager.createLoadIntent(context, "broken.json")));
  }

  @Test
  public void saveWithoutAFilenameIsAnError() {
    Podcast33146_PlaylistManager.setCurrentPlaylist(placeholder("Podcast33146"));
    // An empty FILENAME gives a single ERROR broadcast with status ERROR_SAVING.
    Intent save = request("Podcast33146", "SAVE").putExtra(EXTRA + "FILENAME", "");

    List<Intent> sent = run(new Podcast33146_PlaylistManager(), "Podcast33146", save);

    assertEquals(names("Podcast33146", "ERROR"), actions(sent));
    assertEquals("ERROR_SAVING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelDuringAnExpansionEndsIt() throws Exception {
    PodcastServer.start();
    Playlist placeholder = placeholder("Podcast33148");
    Podcast33148_PlaylistManager.setCurrentPlaylist(placeholder);
    FeedManager manager = new FeedManager();
    // Makes the manager receive CANCEL while it reads its track arrays, that is, during the
    // expansion.
    manager.cancelOnRead = true;

    List<Intent> sent = run(manager, "Podcast33148", expandRequest("Podcast33148"));

    assertEquals(names("Podcast33148", "ERROR"), actions(sent));
    assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    // A cancelled expansion leaves the current playlist as it was.
    assertEquals(placeholder, Podcast33148_PlaylistManager.getCurrentPlaylist());

    // A cancel that comes before the expansion starts is reported once, as a cancel.
    Podcast33147_PlaylistManager.setCurrentPlaylist(placeholder("Podcast33147"));
    // CANCEL gets start id 1 and EXPAND gets start id 2. The status is also kept where getStatus
    // can read it through the context.
    sent = run(new Podcast33147_PlaylistManager(), "Podcast33147",
        request("Podcast33147", "CANCEL"), expandRequest("Podcast33147"));
    assertEquals(names("Podcast33147", "ERROR"), actions(sent));
    assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast33147_PlaylistManager.getStatus((ContextWrapper) context));
  }

  @Test
  public void feedTheServerDoesNotHaveIsAnExpandError() throws Exception {
    PodcastServer.start();
    Podcast33148_PlaylistManager.setCurrentPlaylist(placeholder("Podcast33148"));
    FeedManager manager = new FeedManager();
    // The server answers 404 for a file it lacks, so the expansion fails with ERROR_EXPANDING and
    // reports the playlist id.
    manager.feed = PodcastServer.BASE + "Podcast33148/missing.xml";

    List<Intent> sent = run(manager, "Podcast33148", expandRequest("Podcast33148"));

    assertEquals(names("Podcast33148", "ERROR"), actions(sent));
    assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals("Podcast33148/list", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
  }

  /**
   * Podcast33148's manager, whose feed entry can name another URL, and which can be sent CANCEL
   * once its expander exists, when the track arrays are read.
   */
  static class FeedManager extends Podcast33148_PlaylistManager {
    /**
     * When set, the track-files array becomes this single URL.
     */
    String feed;
    boolean cancelOnRead;

    @Override
    public Resources getResources() {
      // The wrapper reuses the real assets, metrics and configuration, so every other lookup
      // behaves as before.
      Resources res = super.getResources();
      return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
        @Override
        public String[] getStringArray(int id) {
          if (id == R.array.Podcast33148_track_files && cancelOnRead) {
            // Calls onStartCommand directly during the read, with start id 2, so the CANCEL
            // arrives while EXPAND is being handled.
            onStartCommand(request("Podcast33148", "CANCEL"), 0, 2);
          }
          // Only the track-files array is replaced, and only when feed is set; every other id goes
          // to the real resources.
          return id == R.array.Podcast33148_track_files && feed != null
              ? new String[] {feed} : super.getStringArray(id);
        }
      };
    }
  }

  /** The empty list a list screen hands its manager before EXPAND. */
  private Playlist placeholder(String podcast) {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
    // This path becomes the playlist id, for example Podcast33147/list, and the item class becomes
    // its ownerClassName.
    builder.path = podcast + "/list";
    builder.itemClassName = "com.pelvemex.JWPodEN." + podcast + "_Episode";
    return builder.build();
  }

  private static Intent request(String podcast, String action) {
    // For example, ("Podcast33147", "SAVE") gives
    // com.pelvemex.JWPodEN.Podcast33147.PlaylistManager.action.SAVE.
    return new Intent("com.pelvemex.JWPodEN." + podcast + ".PlaylistManager.action." + action);
  }

  private Intent expandRequest(String podcast) {
    Intent intent = request(podcast, "EXPAND").putExtra(EXTRA + "FILENAME", podcast + "_playlist.json");
    for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
      // For example, TRACK_TYPES is lowercased to track_types, loses track_ and gives
      // Podcast33147_track_types, while FILES gives Podcast33147_track_files.
      String name = podcast + "_track_" + array.toLowerCase().replace("track_", "");
      // Stored under keys such as EXTRA + FILES_RES_ID, as the resource id of the array with that
      // name in this package.
      intent.putExtra(EXTRA + array + "_RES_ID",
          context.getResources().getIdentifier(name, "array", context.getPackageName()));
    }
    return intent;
  }

  private String notLoadedStatus(Intent load) {
    // Asserts exactly one PLAYLIST_NOT_LOADED broadcast and returns its STATUS extra.
    List<Intent> sent = run(new Podcast33149_PlaylistManager(), "Podcast33149", load);
    assertEquals(names("Podcast33149", "PLAYLIST_NOT_LOADED"), actions(sent));
    return sent.get(0).getStringExtra(EXTRA + "STATUS");
  }

  /** Starts the manager with the requests, runs its worker and returns the broadcasts it sent. */
  private List<Intent> run(IntentService manager, String podcast, Intent... requests) {
    final List<Intent> sent = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String name : names(podcast, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR")) {
      filter.addAction(name);
    }
    // A filter must hold every category an intent carries, so DEFAULT lets broadcasts that include
    // it match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        sent.add(intent);
      }
    };
    // Registered before any start, so that no broadcast is missed.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    ServiceController<IntentService> controller = ServiceController.of(manager, null).create();
    for (int i = 0; i < requests.length; i++) {
      // Start ids run from 1 in the order the requests were given.
      controller.withIntent(requests[i]).startCommand(0, i + 1);
    }
    // IntentService handles intents on its own looper, so that looper is idled first to run every
    // queued request. The main looper is idled next to deliver the local broadcasts they queued.
    shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
    shadowOf(Looper.getMainLooper()).idle();
    // Unregistered so that a later run does not add to this list.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    return sent;
  }

  private static List<String> names(String podcast, String... broadcasts) {
    List<String> names = new ArrayList<>();
    for (String b : broadcasts) {
      // For example, ("Podcast33149", "ERROR") gives
      // com.pelvemex.JWPodEN.Podcast33149.PlaylistManager.broadcast.ERROR.
      names.add("com.pelvemex.JWPodEN." + podcast + ".PlaylistManager.broadcast." + b);
    }
    return names;
  }

  private static List<String> actions(List<Intent> intents) {
    List<String> actions = new ArrayList<>();
    for (Intent intent : intents) {
      actions.add(intent.getAction());
    }
    return actions;
  }
}
