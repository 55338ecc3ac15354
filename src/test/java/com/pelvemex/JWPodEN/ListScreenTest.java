/*
 * Abstract base for the list-screen tests of each podcast. A subclass supplies the screen class,
 * the episode screen class and the expected titles. Each test opens the screen through a fresh rig
 * and drives it through the options menu, the row context menus or the bar buttons. It then waits
 * on the rig's player, cache, recorded broadcasts or started intents for the effect. Rows are
 * zero-based and rig.episode(n) is one-based, so row i always stands for rig.episode(i + 1), and
 * the feed is expected to yield three rows.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a list screen, each through the screen as the launcher opens it. */
public abstract class ListScreenTest<T extends AppCompatActivity> {
  // Context-menu groups of the rows (populateContextMenu).
  private static final int SHARE = 4, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, STREAM = 14,
      PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19, TRACK_INFO = 6;

  /**
   * Created anew in setUp for every test and released in tearDown.
   */
  ListScreenRig<T> rig;

  /**
   * Its simple name also names the saved playlist file, for example Podcast33147 gives
   * Podcast33147_playlist.json in the app's files directory.
   */
  abstract Class<T> screenClass();

  /**
   * Expected as the target component of intents started by tapping a row or by going to the
   * current track.
   */
  abstract Class<?> episodeScreenClass();

  /** The feed's first episode title, and the screen's title. */
  abstract String firstTitle();

  /**
   * Expected as the action bar title once the screen is open.
   */
  abstract String screenTitle();

  @Before
  public void setUp() throws Exception {
    rig = new ListScreenRig<>(screenClass());
  }

  @After
  public void tearDown() {
    // Closes the screen before the rig is destroyed, in the same order the first test uses between
    // its two opens.
    rig.close();
    rig.destroy();
  }

  /**
   * Waits until the player is playing and its current index equals the given zero-based row.
   */
  private void playing(int index) {
    rig.until(() -> rig.player.isPlaying() && rig.player.currentIndex == index);
  }

  @Test
  public void opensTheFeedsEpisodesAndLoadsTheSavedListNextTime() {
    T screen = rig.open(null);
    assertEquals(3, rig.rows());
    assertEquals(firstTitle(), rig.rowText(0, R.id.title));
    assertEquals(screenTitle(), screen.getSupportActionBar().getTitle());
    // The DISPLAY_HOME_AS_UP bit must be clear, so the screen shows no up arrow.
    assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    // Waits for the save, which follows the expansion.
    rig.until(() -> rig.broadcasts.contains("PLAYLIST_SAVED"));
    assertTrue(rig.broadcasts.contains("PLAYLIST_EXPANDED"));
    assertTrue(new File(rig.app.getFilesDir(), screenClass().getSimpleName() + "_playlist.json").exists());

    // Clearing the broadcasts after closing lets the next checks see only what the second open
    // sends: a load of the saved file and no new expansion.
    rig.close();
    rig.broadcasts.clear();
    rig.open(null);
    assertTrue(rig.broadcasts.contains("PLAYLIST_LOADED"));
    assertFalse(rig.broadcasts.contains("PLAYLIST_EXPANDED"));
    assertEquals(firstTitle(), rig.rowText(0, R.id.title));
  }

  @Test
  public void refreshShowsTheSpinnerAndExpandsTheListAgain() {
    rig.open(null);
    rig.until(() -> rig.broadcasts.contains("PLAYLIST_EXPANDED"));
    // Cleared so that the wait below needs a second expansion, not the one from opening.
    rig.broadcasts.clear();
    rig.choose(R.id.refresh);
    // The refresh item's action view is expanded while the list is being fetched again, and it
    // collapses once PLAYLIST_EXPANDED arrives.
    assertTrue(rig.option(R.id.refresh).isActionViewExpanded());
    rig.until(() -> rig.broadcasts.contains("PLAYLIST_EXPANDED"));
    assertFalse(rig.option(R.id.refresh).isActionViewExpanded());
    assertEquals(3, rig.rows());
  }

  @Test
  public void rowMenuStreamsPausesRewindsAndStopsAnEpisode() {
    rig.open(null);
    rig.select(1, STREAM);
    playing(1);
    assertTrue(rig.player.isStreaming());
    assertEquals(rig.app.getString(R.string.status_playing), rig.rowText(1, R.id.status));
    rig.select(1, PAUSE);
    rig.until(rig.player::isPaused);
    // Moving to 3000 ms and storing 3000 as the episode's progress lets the rewind show up both in
    // the player position and in the stored progress, which must drop to 0.
    rig.player.seekTo(3000);
    rig.cache.setProgress(rig.episode(2), 3000);
    rig.select(1, REWIND);
    rig.until(() -> rig.player.getPosition() < 3000);
    assertEquals(0, rig.cache.getProgress(rig.episode(2)));
    rig.select(1, STOP);
    rig.until(() -> rig.player.getState() == AudioService.AudioState.Stopped);
  }

  @Test
  public void barAndMenuDriveThePlayer() {
    rig.open(null);
    // From a fresh start, next plays row 0 and a second next plays row 1.
    rig.tap(R.id.next);
    playing(0);
    rig.tap(R.id.next);
    playing(1);
    rig.tap(R.id.prev);
    playing(0);
    rig.tap(R.id.pause);
    rig.until(rig.player::isPaused);
    rig.tap(R.id.play);
    playing(0);
    rig.tap(R.id.stop);
    rig.until(() -> rig.player.getState() == AudioService.AudioState.Stopped);
    // Play after stop starts again at row 0.
    rig.tap(R.id.play);
    playing(0);
    rig.choose(R.id.stop);
    rig.until(() -> rig.player.getState() == AudioService.AudioState.Stopped);
  }

  @Test
  public void repeatModesFromTheMenuAndTheIndicator() {
    rig.open(null);
    rig.choose(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getPlaylist().repeatMode);
    // The indicator cycles ALL_TRACKS to OFF to ONE_TRACK, while the menu items set a mode
    // directly.
    rig.tap(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, rig.player.getPlaylist().repeatMode);
    rig.tap(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.player.getPlaylist().repeatMode);
    rig.choose(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, rig.player.getPlaylist().repeatMode);
    rig.choose(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.player.getPlaylist().repeatMode);
  }

  @Test
  public void downloadsAnEpisodeAndDeletesIt() {
    rig.open(null);
    rig.select(0, DOWNLOAD);
    // Row 0 is episode 1; the file at its cache path must exist once it is cached.
    rig.until(() -> rig.cache.isCached(rig.episode(1)));
    File file = new File(rig.cache.getFilePath(rig.episode(1)));
    assertTrue(file.exists());
    assertEquals(rig.app.getString(R.string.status_downloaded), rig.rowText(0, R.id.status));
    rig.select(0, DELETE);
    // Delete removes the file and then shows the downloaded_file_deleted toast.
    rig.until(() -> !file.exists());
    rig.until(() -> rig.app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void downloadAndPlayPlaysTheEpisodeOnceDownloaded() {
    rig.open(null);
    rig.select(2, DOWNLOAD_AND_PLAY);
    playing(2);
    // Playing starts only after the download, so the episode is cached and the player is not
    // streaming.
    assertTrue(rig.cache.isCached(rig.episode(3)));
    assertFalse(rig.player.isStreaming());
  }

  @Test
  public void cancelsADownload() {
    rig.open(null);
    // Holding the server keeps the download in DOWNLOADING long enough to cancel it. The finally
    // block releases it so that a failed step does not leave server threads waiting.
    PodcastServer.hold();
    try {
      rig.select(0, DOWNLOAD);
      rig.until(() -> rig.cache.getState(rig.episode(1)) == CacheItem.CacheState.DOWNLOADING);
      rig.select(0, CANCEL);
      // No started service is left pending, so the cancel has been delivered.
      rig.until(() -> shadowOf(rig.app).peekNextStartedService() == null);
    } finally {
      PodcastServer.release();
    }
    // After the release the download ends as CANCELLED, nothing is cached and the row no longer
    // offers CANCEL.
    rig.until(() -> rig.cache.getState(rig.episode(1)) == CacheItem.CacheState.CANCELLED);
    assertFalse(rig.cache.isCached(rig.episode(1)));
    assertNull(rig.rowAction(0, CANCEL));
  }

  @Test
  public void sharesAnEpisodeAndTheCurrentTrack() {
    rig.open(null);
    rig.select(1, SHARE);
    Intent share = rig.nextStarted();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The shared text ends with a space and the episode's URI.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + rig.episode(2)));
    rig.select(0, STREAM);
    playing(0);
    rig.choose(R.id.share);
    // Sharing the current track sends listening_to filled with the title, then a space and the
    // URI.
    assertEquals(rig.app.getString(R.string.listening_to, firstTitle()) + " " + rig.episode(1),
        rig.nextStarted().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void opensTheEpisodeScreenOfATappedRowAndOfTheCurrentTrack() {
    rig.open(null);
    rig.row(2).performClick();
    Intent episode = rig.nextStarted();
    assertEquals(episodeScreenClass().getName(), episode.getComponent().getClassName());
    // TRACK_INDEX carries the zero-based row index.
    assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    rig.select(1, STREAM);
    playing(1);
    rig.choose(R.id.goto_current_track);
    episode = rig.nextStarted();
    assertEquals(episodeScreenClass().getName(), episode.getComponent().getClassName());
    assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
  }

  @Test
  public void autoPlayTrackPlaysOnceThePlayerIsBound() {
    // The player is paused on another podcast's list, as when a notification opens this one.
    Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Other/list", "Other");
    // A one-track playlist of another podcast with a null description, given to the player
    // directly.
    rig.player.setPlaylist(other.addTracks(new String[] {PodcastServer.BASE + "Podcast33149/episode1.wav"},
        new String[] {"Other"}, new String[1], new String[] {"remote"}).build());
    // Starts playback of that playlist's track 0 through the player's play action, with
    // TRACK_INDEX under the rig's prefix.
    rig.app.startService(new Intent(rig.player.getPlayAction(), null, rig.app, AudioService.class)
        .putExtra(ListScreenRig.P + "extra.TRACK_INDEX", 0));
    rig.until(rig.player::isPlaying);
    rig.app.startService(new Intent(rig.player.getPauseAction(), null, rig.app, AudioService.class));
    rig.until(rig.player::isPaused);

    rig.open(new Intent().putExtra("AutoPlayTrack", 2));
    playing(2);
    // The current URI is this screen's third episode, so the screen put its own list in place of
    // the other podcast's.
    assertEquals(rig.episode(3), rig.player.getCurrentItem().uri);
  }

  @Test
  public void preferencesOpensThePreferencesScreen() {
    rig.open(null);
    rig.choose(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), rig.nextStarted().getComponent().getClassName());
  }

  @Test
  public void trackInfoShowsTheEpisodesTitleDescriptionAndTags() {
    rig.open(null);
    // The metadata is registered for episode 2's URI before the dialog reads it, and row 1 below
    // is that episode.
    ShadowMediaMetadataRetriever.addMetadata(rig.episode(2), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
    ShadowMediaMetadataRetriever.addMetadata(rig.episode(2), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
    ShadowMediaMetadataRetriever.addMetadata(rig.episode(2), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    // The screen handles group 6, though its menu offers it only when so configured.
    rig.screen.onContextItemSelected(new ContextMenuBuilder(rig.screen).add(TRACK_INFO, 1, 0, "Track info"));
    // Waits for a showing AlertDialog, because the latest dialog may be null or of another kind
    // until then.
    rig.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Adapter item 1 is row 1, the episode whose metadata was registered above.
    AudioItem item = (AudioItem) ((EpisodeListAdapter) rig.list().getAdapter()).getItem(1);
    assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals(item.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    assertEquals("The Host", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    assertEquals("Season 1", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    // The shoutcast field stays hidden for this episode.
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
  }
}
