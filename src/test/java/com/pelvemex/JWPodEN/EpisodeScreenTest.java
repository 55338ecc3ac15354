/*
 * Runs an episode screen for one podcast, reached the way the app reaches it: setUp opens the
 * podcast's list screen through a ListScreenRig, which starts the server and binds the real
 * AudioService and AudioCacheService behind a ServicePump. A test taps a row, takes the intent the
 * list screen started, builds the episode activity from it, then works it with clicks, menu items
 * and seek-bar drags. Since the services run on the pump, each step waits with pump.until for the
 * service state it expects and then idles the main looper so the screen's broadcasts and timers
 * catch up before its views are read. Subclasses supply the podcast name, both activity classes,
 * the episode titles and forgetPlaylist.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an episode screen, run as the app joins them: the podcast's list screen reads its feed
 * from the stand-in server, a tap on a row opens the episode screen, which binds the app's real
 * AudioService and AudioCacheService. One subclass per podcast.
 */
abstract class EpisodeScreenTest {
  private static final String P = "com.pelvemex.JWPodEN.";

  /**
   * Podcast name, used to build episode URLs; substring(7) drops its first seven characters, so
   * "Podcast33147" gives "33147" in the text checks.
   */
  private final String podcast;
  private final Class<? extends AndromoActivity> listClass;
  private final Class<? extends AndromoActivity> episodeClass;
  /**
   * Episode titles indexed by 0-based track.
   */
  private final String[] titles;
  private final Application app = RuntimeEnvironment.getApplication();
  private ListScreenRig<? extends AndromoActivity> rig;
  private ServicePump pump;
  private ActivityController<? extends AndromoActivity> episode;
  private AudioService audio;
  private AudioCacheService cache;

  EpisodeScreenTest(String podcast, Class<? extends AndromoActivity> listClass,
      Class<? extends AndromoActivity> episodeClass, String... titles) {
    this.podcast = podcast;
    this.listClass = listClass;
    this.episodeClass = episodeClass;
    this.titles = titles;
  }

  /** Drops the podcast manager's playlist, so that only the player still holds it. */
  abstract void forgetPlaylist();

  private String uri(int track) {
    // Tracks count from 0 and files from 1: track 0 is episode1.wav.
    return PodcastServer.BASE + podcast + "/episode" + (track + 1) + ".wav";
  }

  @Before
  public void setUp() throws Exception {
    rig = new ListScreenRig<>(listClass);
    rig.open(null);
    audio = rig.player;
    cache = rig.cache;
    pump = rig.pump;
  }

  @After
  public void tearDown() {
    // Guards the case where the episode screen was already destroyed.
    if (!episode.get().isDestroyed()) {
      episode.pause().stop().destroy();
    }
    // notificationOpensThePlayingEpisodeWhenTheListIsGone closes the list screen itself.
    if (!rig.screen.isDestroyed()) {
      rig.close();
    }
    rig.destroy();
  }

  /** Taps the list screen's row of the track and opens the episode screen it starts. */
  private void open(int track) {
    rig.row(track).performClick();
    // nextStarted reads the intent the row click started; start checks that it targets the episode
    // class.
    start(rig.nextStarted());
  }

  private void start(Intent intent) {
    assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
    // setup takes the activity through create, start and resume; idle(0) then runs what the screen
    // posted meanwhile.
    episode = Robolectric.buildActivity(episodeClass, intent).setup();
    idle(0);
  }

  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private String text(int id) {
    return ((TextView) episode.get().findViewById(id)).getText().toString();
  }

  private int visibility(int id) {
    return episode.get().findViewById(id).getVisibility();
  }

  private void menu(int id) {
    shadowOf(episode.get()).clickMenuItem(id);
    idle(0);
  }

  private boolean menuShows(int id) {
    // Rebuilds the menu and lets that run, so visibility reflects the current download and player
    // state rather than a stale menu.
    episode.get().supportInvalidateOptionsMenu();
    idle(0);
    Toolbar bar = episode.get().findViewById(R.id.toolbar);
    return bar.getMenu().findItem(id).isVisible();
  }

  private void play(int track) {
    episode.get().findViewById(R.id.play).performClick();
    // Waits for the player to play this very track, then idles 100 ms so the screen has received
    // the change.
    pump.until(() -> audio.isPlaying() && audio.currentIndex == track);
    idle(100);
  }

  private SeekBar seekBar() {
    return episode.get().findViewById(R.id.seekbar);
  }

  @Test
  public void opensAtTheTappedTrackAndSwitchesOnANewIntent() {
    open(1);

    assertEquals(titles[1], text(R.id.title_text));
    // The track text counts from 1.
    assertEquals("2 of 3", text(R.id.track_text));
    assertEquals(View.VISIBLE, visibility(R.id.date_text));
    assertFalse(text(R.id.date_text).isEmpty());
    assertTrue(text(R.id.description_text).startsWith("Episode 2 of podcast " + podcast.substring(7)));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals("", text(R.id.status_text));
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals(View.GONE, visibility(R.id.pause));

    // A new intent with the unprefixed TRACK_INDEX switches the open screen to track 2 without
    // creating another activity.
    episode.newIntent(new Intent(app, episodeClass).putExtra("TRACK_INDEX", 2));
    assertEquals(titles[2], text(R.id.title_text));
    assertEquals("3 of 3", text(R.id.track_text));
  }

  @Test
  public void playPauseSeekAndStopFollowThePlayer() {
    open(0);
    play(0);
    assertTrue(audio.isStreaming());
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
    idle(3000);
    // Three seconds after play the bar is at least 2000 ms in, leaving room for startup.
    assertTrue(seekBar().getProgress() >= 2000);
    // Seconds are derived from the bar's progress, e.g. 2950 gives "0:02"; the fixed "0:0" holds
    // only under 10 s.
    assertEquals("0:0" + seekBar().getProgress() / 1000, text(R.id.time_current));
    assertEquals(View.VISIBLE, visibility(R.id.time_current));

    drag(7000);
    // Reported once the player has done the seek, before its next once-a-second report.
    idle(100);
    assertTrue(audio.getPosition() >= 7000);
    assertTrue(seekBar().getProgress() >= 7000 && seekBar().getProgress() < 7500);
    // The drag also became the episode's resume point in the cache.
    assertTrue(cache.getProgress(uri(0)) >= 7000);

    episode.get().findViewById(R.id.pause).performClick();
    pump.until(() -> audio.isPaused());
    idle(100);
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals("Paused", text(R.id.status_text));
    List<Integer> blink = new ArrayList<>();
    // Four samples 500 ms apart over two seconds; the paused time must blink, so both visibilities
    // appear.
    for (int i = 0; i < 4; i++) {
      idle(500);
      blink.add(visibility(R.id.time_current));
    }
    assertTrue(blink.contains(View.INVISIBLE));
    assertTrue(blink.contains(View.VISIBLE));

    menu(R.id.stop);
    pump.until(() -> audio.getState() == AudioService.AudioState.Stopped);
    idle(600);
    // After stop the bar and time are back at zero and the time stops blinking.
    assertEquals(0, seekBar().getProgress());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
    assertEquals(View.VISIBLE, visibility(R.id.play));

    drag(4000);
    // A drag while stopped moves the time text and stores exactly 4000 as the resume point; the
    // next play starts there.
    assertEquals("0:04", text(R.id.time_current));
    assertEquals(4000, cache.getProgress(uri(0)));
    play(0);
    assertTrue(audio.getPosition() >= 4000);
  }

  private void drag(int position) {
    // setProgress alone reports fromUser false, so the listener is called again with true as a
    // user drag would.
    seekBar().setProgress(position);
    shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), position, true);
  }

  @Test
  public void inDownloadModePlayDownloadsTheEpisodeThenPlaysIt() {
    // commit writes the preference before the screen is opened.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(PodcastPreferences.KEY_DEFAULT_PLAY_MODE, "DOWNLOAD").commit();
    open(1);
    episode.get().findViewById(R.id.play).performClick();
    pump.until(() -> audio.isPlaying());

    assertTrue(cache.isCached(uri(1)));
    assertEquals(1, audio.currentIndex);
    // Playing in download mode means playing the cached file, not streaming.
    assertFalse(audio.isStreaming());
    idle(100);
    assertEquals(View.VISIBLE, visibility(R.id.pause));
  }

  @Test
  public void playsALiveEpisodeAtOnce() {
    ((AudioItem) ((EpisodeListAdapter) rig.list().getAdapter()).getItem(1)).streamInfo = AudioItem.Kind.LIVE;
    open(1);
    play(1);
    assertTrue(audio.isStreaming());
  }

  @Test
  public void downloadsCancelsAndDeletesFromTheMenu() {
    open(2);
    assertTrue(menuShows(R.id.download));
    // Holds the server so the download stays in DOWNLOADING long enough to cancel; the finally
    // releases it even if an assert fails.
    PodcastServer.hold();
    try {
      menu(R.id.download);
      pump.until(() -> cache.getState(uri(2)) == CacheItem.CacheState.DOWNLOADING);
      assertTrue(menuShows(R.id.cancel_download));
      menu(R.id.cancel_download);
      // Waits until no further service start is queued.
      pump.until(() -> shadowOf(app).peekNextStartedService() == null);
    } finally {
      PodcastServer.release();
    }
    // Only after the release does the download settle in CANCELLED.
    pump.until(() -> cache.getState(uri(2)) == CacheItem.CacheState.CANCELLED);
    idle(100);
    assertEquals("Download cancelled", text(R.id.status_text));
    assertFalse(cache.isCached(uri(2)));

    List<String> downloadStatus = new ArrayList<>();
    // At each PROGRESS broadcast the receiver snapshots the status text and the progress bar, so
    // the first sample shows what the screen displayed while downloading.
    IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ProgressBar bar = episode.get().findViewById(R.id.download_progress);
        downloadStatus.add(text(R.id.status_text) + " " + bar.getProgress() + "/" + bar.getMax()
            + (bar.getVisibility() == View.VISIBLE ? " shown" : ""));
      }
    }, progress);
    menu(R.id.download);
    pump.until(() -> cache.isCached(uri(2)));
    idle(100);
    // The first snapshot must be a shown bar and a "Downloading ... of ..." text.
    assertTrue(downloadStatus.get(0), downloadStatus.get(0).matches("Downloading .+ of .+ \\d/9 shown"));
    assertEquals("Downloaded", text(R.id.status_text));
    assertEquals(View.GONE, visibility(R.id.download_progress));
    assertFalse(menuShows(R.id.download));
    assertTrue(menuShows(R.id.delete));

    // Taken while the file is cached, so its existence can be checked after the delete.
    File file = new File(cache.getFilePath(uri(2)));
    // Builds the context menu the buttons view would show and selects one of its items directly.
    ContextMenuBuilder controls = new ContextMenuBuilder(episode.get());
    episode.get().findViewById(R.id.buttons).createContextMenu(controls);
    episode.get().onContextItemSelected(controls.findItem(19));
    pump.until(() -> !cache.isCached(uri(2)));
    idle(100);
    assertFalse(file.exists());
    assertEquals("Download deleted", text(R.id.status_text));
    assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    assertTrue(menuShows(R.id.download));
    assertFalse(menuShows(R.id.delete));
  }

  @Test
  public void aDownloadWhileAnotherEpisodePlaysKeepsItsResumePoint() {
    open(0);
    play(0);
    episode.newIntent(new Intent(app, episodeClass).putExtra("TRACK_INDEX", 2));
    // The screen now shows track 2 while the player stays on track 0, so this drag sets track 2's
    // resume point, not the player's.
    drag(4000);
    menu(R.id.download);
    pump.until(() -> cache.isCached(uri(2)));
    idle(100);
    // Downloading track 2 must keep the resume point set before it.
    assertEquals(4000, cache.getProgress(uri(2)));
  }

  @Test
  public void rewindsGoesToTheCurrentTrackAndShares() {
    open(0);
    play(0);
    idle(3000);
    // From about 3000 ms played, the rewind and 1100 ms of idling must leave the player, the bar
    // and the stored resume point all below 1500.
    menu(R.id.rewind);
    idle(1100);
    assertTrue(audio.getPosition() < 1500);
    assertTrue(seekBar().getProgress() < 1500);
    assertTrue(cache.getProgress(uri(0)) < 1500);

    episode.newIntent(new Intent(app, episodeClass).putExtra("TRACK_INDEX", 2));
    assertEquals(titles[2], text(R.id.title_text));
    // Offered because the screen shows track 2 while the player is on track 0.
    assertTrue(menuShows(R.id.goto_current_track));
    menu(R.id.goto_current_track);
    assertEquals(titles[0], text(R.id.title_text));

    menu(R.id.share);
    Intent share = shadowOf(episode.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    // The share text names the playing track and the podcast, and ends with the track's URL.
    assertTrue(text, text.startsWith("Listening to " + titles[0] + " (Podcast " + podcast.substring(7)));
    assertTrue(text, text.endsWith(" " + uri(0)));
  }

  @Test
  public void keepsItsEpisodeWhenAnotherPlaylistChangesTrack() {
    open(0);
    List<AudioItem> items = new ArrayList<>();
    for (int i = 1; i <= 3; i++) {
      items.add(new AudioItem(PodcastServer.BASE + "other/episode" + i + ".wav", "Other " + i, null, AudioItem.Kind.REMOTE));
    }
    // Gives the player a different playlist and plays its track 2, through the action the service
    // reports as its play action.
    audio.setPlaylist(new Playlist("other", "Another podcast", items));
    app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2));
    pump.until(() -> audio.isPlaying() && audio.currentIndex == 2);
    idle(100);
    // The screen keeps its own episode although the player's index moved.
    assertEquals(titles[0], text(R.id.title_text));
  }

  @Test
  public void notificationOpensThePlayingEpisodeWhenTheListIsGone() {
    open(1);
    play(1);
    // Both screens are gone and the manager's playlist is dropped, so the notification's content
    // intent alone must lead back to the playing episode.
    episode.pause().stop().destroy();
    rig.close();
    forgetPlaylist();

    Intent content = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
    start(content);
    assertEquals(titles[1], text(R.id.title_text));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
  }

  @Test
  public void upReturnsToTheListScreen() {
    open(0);
    // The action bar shows the up affordance.
    assertNotEquals(0, episode.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    menu(android.R.id.home);
    Intent up = shadowOf(episode.get()).getNextStartedActivity();
    assertEquals(listClass.getName(), up.getComponent().getClassName());
    assertTrue(episode.get().isFinishing());
    // Up starts the list screen with CLEAR_TOP and finishes the episode screen.
    assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }
}
