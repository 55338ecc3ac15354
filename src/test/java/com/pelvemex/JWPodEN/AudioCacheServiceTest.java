/*
 * Robolectric tests of AudioCacheService, run against the local PodcastServer stub with external
 * storage mounted. setUp registers the two cache files the tests use, starts recording the
 * download and cache broadcasts, and creates the service through a ServiceController handed to
 * ServicePump. Commands reach the service either as start intents or as direct method calls. Each
 * test lets the pump run until the broadcast or state it expects appears, then checks broadcasts,
 * files and foreground state.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "com.pelvemex.JWPodEN.";
  /**
   * A stub episode; its served body is the file under stubs/podcast-server that
   * downloadKeepsTheEpisode compares byte for byte.
   */
  private static final String EPISODE = PodcastServer.BASE + "Podcast33147/episode1.wav";
  private static final String CACHE_FILE = "audio_cache.dat";

  private final Application app = RuntimeEnvironment.getApplication();
  private final ServicePump pump = new ServicePump();
  private BroadcastLog broadcasts;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    PodcastServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Both cache files the tests switch to are registered before the service is created.
    AudioCacheService.registerCache(CACHE_FILE, null);
    AudioCacheService.registerCache("Podcast33148_cache.dat", null);
    String cache = P + "AudioCache.broadcast.";
    broadcasts = new BroadcastLog(P + "FileDownloader.broadcast.PROGRESS", cache + "STATUS_CHANGE", cache + "DOWNLOADED",
        cache + "ALREADY_IN_CACHE", cache + "DELETED", cache + "ERROR", cache + "SAVED", cache + "LOADED");
    startService();
  }

  @After
  public void tearDown() {
    controller.destroy();
    pump.destroy();
    broadcasts.stop();
  }

  private void startService() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = pump.use(controller);
  }

  /**
   * Returns the status values of one URI's STATUS_CHANGE broadcasts, in the order they were
   * recorded.
   */
  private List<String> states(String uri) {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts.intents) {
      if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
        states.add(intent.getStringExtra(P + "extra.STATUS"));
      }
    }
    return states;
  }

  private void command(String action, String uri) {
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    // Sent with flags 0 and start id 1; the second command in cacheListIsSavedAndLoadedAgain uses
    // id 2.
    controller.withIntent(intent.putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
  }

  private void download(String uri) {
    command("DOWNLOAD", uri);
    // Waits for DOWNLOADED or for any action ending in .ERROR, so failed downloads return as well.
    pump.until(() -> broadcasts.last("AudioCache.broadcast.DOWNLOADED") != null || broadcasts.last(".ERROR") != null);
  }

  @Test
  public void downloadKeepsTheEpisode() throws Exception {
    command("DOWNLOAD", EPISODE);
    // The service is in the foreground as soon as the download command has been handled.
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertFalse(shadowOf(service).isForegroundStopped());
    pump.until(() -> broadcasts.last("AudioCache.broadcast.DOWNLOADED") != null);

    // Every state change for the episode is broadcast, in this order.
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(EPISODE));
    Intent progress = broadcasts.last("PROGRESS");
    assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) > 0);
    // 6044 is the total byte count the download reports for the stub episode1.wav.
    assertEquals(6044, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
    File file = new File(service.getFilePath(EPISODE));
    assertEquals(file.getPath(), broadcasts.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertArrayEquals(Files.readAllBytes(new File("stubs/podcast-server/Podcast33147/episode1.wav").toPath()),
        Files.readAllBytes(file.toPath()));
    assertTrue(service.isCached(EPISODE));
    // After the last download the service leaves the foreground and leaves no notification behind.
    assertTrue(shadowOf(service).isForegroundStopped());
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void askingAgainForACachedEpisodeAnswersAlreadyInCache() {
    download(EPISODE);
    // The call still returns true for a cached episode; idling the main looper delivers
    // ALREADY_IN_CACHE, and no FileDownloader is started.
    assertTrue(service.queueDownloadDefault(EPISODE, false));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(service.getFilePath(EPISODE),
        broadcasts.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(CacheItem.CacheState.READY, service.getState(EPISODE));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  /** Creates the FileDownloader and holds its worker thread until the returned looper is unpaused. */
  private Looper holdDownloader() {
    pump.use(Robolectric.buildService(FileDownloader.class).create());
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // IntentService names its worker thread IntentService[name]; pausing that looper keeps
      // queued downloads waiting until the test unpauses it.
      if (looper.getThread().getName().equals("IntentService[FileDownloader]")) {
        shadowOf(looper).pause();
        return looper;
      }
    }
    throw new AssertionError("no FileDownloader thread");
  }

  /** A running download (its server holds the rest of the body) and one queued behind it. */
  @Test
  public void cancelledDownloadsKeepNoFile() throws Exception {
    String running = PodcastServer.BASE + "Podcast33147/episode2.wav";
    // The server holds back the rest of the body, so the first download stays in DOWNLOADING while
    // both downloads are cancelled.
    PodcastServer.hold();
    try {
      assertTrue(service.queueDownloadDefault(running, false));
      assertTrue(service.queueDownloadDefault(EPISODE, false));
      pump.until(() -> service.getState(running) == CacheItem.CacheState.DOWNLOADING);
      service.cancelDownload(running);
      service.cancelDownload(EPISODE);
      // Waits until no service start is left pending before the held body is released.
      pump.until(() -> shadowOf(app).peekNextStartedService() == null);
      PodcastServer.release();
      pump.until(() -> states(running).contains("CANCELLED") && states(EPISODE).contains("CANCELLED"));
    } finally {
      // Released again in finally, so a failing wait does not leave the server holding for later
      // tests.
      PodcastServer.release();
    }

    for (String uri : Arrays.asList(running, EPISODE)) {
      File file = new File(service.getFilePath(uri));
      assertFalse(file.exists());
      // Neither the final file nor its .part file may remain.
      assertFalse(new File(file.getPath() + ".part").exists());
      assertFalse(service.isCached(uri));
    }
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFile() {
    download(EPISODE);
    File file = new File(service.getFilePath(EPISODE));
    command("DELETE", EPISODE);
    pump.until(() -> broadcasts.last("DELETED") != null);

    assertEquals(file.getPath(), broadcasts.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isCached(EPISODE));
    // A deleted episode reads READY, the same state a cached one reports in
    // askingAgainForACachedEpisodeAnswersAlreadyInCache.
    assertEquals(CacheItem.CacheState.READY, service.getState(EPISODE));
  }

  @Test
  public void cacheListIsSavedAndLoadedAgain() {
    // The cache file is chosen before the download, so the finished download is saved to it; that
    // save is the first SAVED.
    service.setCurrentFile(CACHE_FILE);
    download(EPISODE);
    pump.until(() -> broadcasts.last("SAVED") != null);
    service.setProgress(EPISODE, 1234);
    // Cleared so the next SAVED comes from the SAVE_CACHE command.
    broadcasts.intents.clear();
    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
    controller.withIntent(save).startCommand(0, 2);
    pump.until(() -> broadcasts.last("SAVED") != null);
    controller.destroy();
    // Registered again before a new service is created, as setUp does.
    AudioCacheService.registerCache(CACHE_FILE, null);

    startService();
    service.setCurrentFile(CACHE_FILE);
    pump.until(() -> broadcasts.last("LOADED") != null);

    assertTrue(service.isCached(EPISODE));
    // The progress set after the download survived the save and the reload.
    assertEquals(1234, service.getProgress(EPISODE));
    assertTrue(new File(service.getFilePath(EPISODE)).exists());
  }

  @Test
  public void firstCacheFileChosenKeepsTheItemsGatheredBeforeIt() {
    download(EPISODE);
    service.setCurrentFile(CACHE_FILE);
    // The test waits for ERROR after choosing the cache file; the episode downloaded before the
    // choice must then belong to that file's map.
    pump.until(() -> broadcasts.last("ERROR") != null);

    assertTrue(service.isCached(EPISODE));
    assertEquals(service.getItem(EPISODE), AudioCacheService.findCacheMap(CACHE_FILE).getItem(EPISODE));
  }

  @Test
  public void loadAndMergeFoldsAPodcastCacheFileIn() throws Exception {
    String other = PodcastServer.BASE + "Podcast33147/episode2.wav";
    AudioCacheMap old = new AudioCacheMap(null);
    old.setProgress(other, 777);
    // An older podcast cache file that holds only a progress of 777 for episode2.
    old.save(app.getFileStreamPath("Podcast33147_cache.dat"));
    service.setCurrentFile(CACHE_FILE);
    pump.until(() -> broadcasts.last("ERROR") != null);
    service.setProgress(EPISODE, 1234);

    service.loadAndMerge("Podcast33147_cache.dat");
    // The merged file is deleted in the background after LOADED.
    pump.until(() -> broadcasts.last("LOADED") != null && !app.getFileStreamPath("Podcast33147_cache.dat").exists());

    // Merging adds the file's entries without losing the progress set in the current map.
    assertEquals(777, service.getProgress(other));
    assertEquals(1234, service.getProgress(EPISODE));
    assertEquals(service.getItem(EPISODE), AudioCacheService.findCacheMap(CACHE_FILE).getItem(EPISODE));
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
    // The download is queued while Podcast33148_cache.dat is current, and it only runs after
    // CACHE_FILE has become current.
    service.setCurrentFile("Podcast33148_cache.dat");
    Looper worker = holdDownloader();
    assertTrue(service.queueDownloadDefault(EPISODE, false));
    service.setCurrentFile(CACHE_FILE);
    pump.until(() -> broadcasts.last("ERROR") != null);
    shadowOf(worker).unPause();
    pump.until(() -> broadcasts.last("AudioCache.broadcast.DOWNLOADED") != null);

    // The episode is missing from the current map but is cached, with its file, in the map saved
    // for Podcast33148_cache.dat.
    assertFalse(service.isCached(EPISODE));
    AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("Podcast33148_cache.dat"));
    assertTrue(saved.isCached(EPISODE));
    assertTrue(new File(saved.getFilePath(EPISODE)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void failedDownloadsReportTheirError() {
    // Each pair is a path on the stub server and a text that its error message must contain.
    String[][] failures = {{"Podcast33147/missing.wav", "HTTP 404"}, {"not-audio.html", "text/html"}};
    for (String[] failure : failures) {
      String uri = PodcastServer.BASE + failure[0];
      // Cleared each round so the last ERROR belongs to this round's URI.
      broadcasts.intents.clear();
      download(uri);
      Intent error = broadcasts.last("AudioCache.broadcast.ERROR");
      assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
      assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(failure[1]));
      assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
      assertFalse(new File(service.getFilePath(uri)).exists());
      assertTrue(shadowOf(service).isForegroundStopped());
    }
  }
}
