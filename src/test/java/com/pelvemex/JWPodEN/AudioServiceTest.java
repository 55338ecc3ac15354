/*
 * Drives AudioService under Robolectric through its start-command intents and checks what it
 * reports: the state, track, position and error broadcasts caught by a BroadcastLog, its
 * foreground notification and its MediaPlayer's data source. setUp builds a three-track playlist
 * whose URLs the shadow media player knows as 10-second clips that take 100 ms to prepare, so only
 * the main looper's clock decides when a track prepares, advances or ends. Each test first calls
 * startService, then sends actions with send, which idles long enough for a PLAY to finish
 * preparing before the asserts run. tearDown destroys the service controller and the pump and
 * unregisters the log.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix of every action and extra name sent to or broadcast by the service.
   */
  private static final String P = "com.pelvemex.JWPodEN.";
  /**
   * Playlist order follows this array, so track 1 is episode2.wav.
   */
  private static final String[] URLS = {PodcastServer.BASE + "Podcast33147/episode1.wav",
      PodcastServer.BASE + "Podcast33147/episode2.wav", PodcastServer.BASE + "Podcast33147/episode3.wav"};

  private final Application app = RuntimeEnvironment.getApplication();
  private final ServicePump pump = new ServicePump();
  private BroadcastLog broadcasts;
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // Records only these four actions, in arrival order, from setUp until tearDown.
    broadcasts = new BroadcastLog(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
        P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
    // ShadowMediaPlayer can only play sources it has media info for; each URL becomes a 10000 ms
    // clip with a 100 ms preparation delay.
    for (String url : URLS) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
    }
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast33147/test", "Test");
    // The notification test checks that its content intent opens this class.
    expander.itemClassName = P + "Podcast33147_Episode";
    playlist = expander.addTracks(URLS, new String[] {"One", "Two", "Three"}, new String[3],
        new String[] {"remote", "remote", "remote"}).build();
    // Clears the static playlist so none is left over from an earlier test;
    // loadsThePlaylistItDoesNotHold needs the service to start without one.
    AudioService.loadedPlaylist = null;
  }

  @After
  public void tearDown() {
    // Null when a test failed before startService ran.
    if (controller != null) {
      controller.destroy();
    }
    pump.destroy();
    broadcasts.stop();
  }

  /**
   * With false the service holds no playlist and has to load one itself.
   */
  private void startService(boolean withPlaylist) {
    controller = Robolectric.buildService(AudioService.class).create();
    service = pump.use(controller);
    if (withPlaylist) {
      service.setPlaylist(playlist);
    }
  }

  private void send(String action, int track) {
    Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
    // The track extra is always added; actions that take no track get -1. startCommand passes
    // flags 0 and start id 1.
    controller.withIntent(intent.putExtra(P + "extra.TRACK_INDEX", track)).startCommand(0, 1);
    // 200 ms is more than the 100 ms preparation delay, so a PLAY has reached Playing when send
    // returns.
    idle(200);
  }

  private void idle(long millis) {
    // Runs every main-looper message due within the given time; the shadow player's progress and
    // the service's timers both move only with this clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * The STATE extra of each STATE_CHANGED broadcast, oldest first.
   */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts.intents) {
      if (intent.getAction().endsWith("STATE_CHANGED")) {
        states.add(intent.getStringExtra(P + "extra.STATE"));
      }
    }
    return states;
  }

  @Test
  public void playsTrackOfPlaylistInTheForeground() throws Exception {
    startService(true);
    send("PLAY", 1);

    // Exactly two states: the PLAY goes through Preparing to Playing, with nothing broadcast
    // before it.
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals(URLS[1], service.getCurrentItem().uri);
    assertEquals(1, broadcasts.last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
    assertTrue(service.isStreaming());
    idle(2000);
    // 2000 ms after the PLAY, at least 1500 ms must have been played, which leaves room for the
    // preparation.
    assertTrue(service.getPosition() >= 1500);
    Intent position = broadcasts.last("POSITION_CHANGED");
    assertEquals(URLS[1], position.getStringExtra(P + "extra.FILE"));
    // A positive seek position shows that position reports keep arriving during playback.
    assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) > 0);

    Notification notification = shadowOf(service).getLastForegroundNotification();
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(P + "Podcast33147_Episode", opened.getComponent().getClassName());
    // The notification's intent carries the track under the unprefixed TRACK_INDEX key.
    assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
  }

  @Test
  public void pausesResumesSeeksStepsAndStops() {
    startService(true);
    send("PLAY", 1);
    send("PAUSE", -1);
    // Read right after PAUSE; it must not change while 1000 ms pass.
    int paused = service.getPosition();
    idle(1000);
    assertEquals(paused, service.getPosition());
    assertTrue(service.isPaused());
    send("PLAY", 1);
    assertTrue(service.isPlaying());
    // Called directly rather than by intent; the 100 ms idle lets the shadow player complete the
    // seek.
    service.seekTo(6000);
    idle(100);
    assertTrue(service.getPosition() >= 6000);

    send("NEXT", -1);
    assertEquals(2, service.currentIndex);
    send("PREVIOUS", -1);
    assertEquals(1, service.currentIndex);
    assertEquals(URLS[1], service.getCurrentItem().uri);
    send("STOP", -1);
    assertEquals("Stopped", broadcasts.last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    // After STOP no track is held and the now-playing text falls back to R.string.no_track.
    assertFalse(service.hasTrack());
    assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode() {
    startService(true);
    // Expected index after track 2 ends, in the declaration order of RepeatMode, with -1 for
    // stopping: the second mode plays track 2 again, the third wraps from the last track 2 to 0.
    int[] next = {-1, 2, 0};
    Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
    for (int i = 0; i < modes.length; i++) {
      service.setRepeatMode(modes[i]);
      // Each mode restarts track 2 with a fresh PLAY, so the modes don't depend on one another.
      send("PLAY", 2);
      // 10500 ms covers the 10000 ms clip plus its preparation, so the track reaches its end.
      idle(10500);
      assertEquals(modes[i].name(), next[i] == -1 ? AudioService.AudioState.Stopped : AudioService.AudioState.Playing,
          service.getState());
      if (next[i] != -1) {
        assertEquals(next[i], service.currentIndex);
      } else {
        // The track heard to its end resumes from its start next time.
        Intent position = broadcasts.last("POSITION_CHANGED");
        assertEquals(URLS[2], position.getStringExtra(P + "extra.FILE"));
        assertEquals(0, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
      }
    }
  }

  @Test
  public void playsTheCachedFileOfAnEpisode() throws Exception {
    // The download in this test fetches URLS[0] from this server.
    PodcastServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService cache = pump.use(Robolectric.buildService(AudioCacheService.class).create());
    // bindService to AudioCacheService is answered with this instance's binder, so the
    // AudioService created later talks to the same cache.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
        cache.onBind(null));
    Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
    app.startService(download.putExtra(P + "extra.FROM_URI", URLS[0]));
    // Waits until the download has finished.
    pump.until(() -> cache.isCached(URLS[0]));
    String path = cache.getFilePath(URLS[0]);
    // The cached file is a new data source and needs its own media info before the player can open
    // it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 100));

    startService(true);
    // Runs what is already due on the main looper before the PLAY is sent.
    idle(0);
    send("PLAY", 0);
    // The player opened the cached path, not the remote URL.
    assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
    assertTrue(service.isPlaying());
    assertTrue(service.isPlayingCachedFile());
  }

  @Test
  public void unplayableUrlIsAnError() {
    // The one track's URL has no media info registered, so the shadow player cannot play it.
    playlist = new Playlist.PlaylistExpander("Podcast33147/test", "Test").addTracks(
        new String[] {PodcastServer.BASE + "missing.wav"}, new String[1], new String[1], new String[] {"remote"}).build();
    startService(true);
    send("PLAY", 0);
    assertNotNull(broadcasts.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    // The failure leaves the service Stopped with an ERROR broadcast carrying a message.
    assertEquals(AudioService.AudioState.Stopped, service.getState());
  }

  @Test
  public void loadsThePlaylistItDoesNotHold() throws Exception {
    // Writes the playlist to the file that the load intent below names.
    new Playlist.PlaylistLoader(playlist).save(app, "Podcast33147_playlist.json");
    startService(false);
    Intent load = Podcast33147_PlaylistManager.createLoadIntent(app, "Podcast33147_playlist.json");
    // The service holds no playlist, so the PLAY brings the playlist id and a PendingIntent that
    // loads the file.
    Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
        .putExtra(P + "extra.TRACK_INDEX", 2)
        .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    // Sent as a PendingIntent, not through the controller.
    PendingIntent.getService(app, 2, play, 0).send();
    // Once preparing, 200 ms covers the 100 ms preparation.
    pump.until(() -> service.isPreparing());
    idle(200);
    assertTrue(service.isPlaying());

    assertEquals(playlist.id, service.getPlaylist().id);
    assertEquals(URLS[2], service.getCurrentItem().uri);
  }
}
