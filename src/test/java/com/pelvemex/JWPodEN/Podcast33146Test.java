package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of podcast 33146's list screen, as the app joins them: the screen reads the feed from the
 * stand-in server through its PlaylistManager and binds the app's real AudioService and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast33146Test {
  private static final String P = "com.pelvemex.JWPodEN.";
  private static final String[] TITLES = {"Welcome to the show", "Listener questions", "Looking back at the year"};

  private final Application app = RuntimeEnvironment.getApplication();
  private final ServicePump pump = new ServicePump();
  private ActivityController<Podcast33146> list;
  private AudioService audio;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    PodcastServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    AudioService.loadedPlaylist = null;
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache("Podcast33146_cache.dat", null);
    cache = pump.use(Robolectric.buildService(AudioCacheService.class).create());
    for (Intent bind : new Intent[] {new Intent(P + "AudioCache.action.START"), new Intent()}) {
      bind.setClass(app, AudioCacheService.class);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
    }
    audio = pump.use(Robolectric.buildService(AudioService.class).create());
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    shadowOf(app).getNextStartedService();
    list = Robolectric.buildActivity(Podcast33146.class).setup();
    pump.until(() -> rows().getChildCount() == 3);
  }

  @After
  public void tearDown() {
    pump.destroy();
  }

  private RecyclerView rows() {
    return list.get().findViewById(R.id.recycler);
  }

  private String row(int track, int id) {
    return ((TextView) rows().findViewHolderForAdapterPosition(track).itemView.findViewById(id)).getText().toString();
  }

  private String uri(int track) {
    return PodcastServer.BASE + "Podcast33146/episode" + (track + 1) + ".wav";
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Long-presses the row and picks the context menu entry of that group; false when it is not offered. */
  private boolean pick(int track, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(list.get());
    rows().findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        list.get().onContextItemSelected(item);
        return true;
      }
    }
    return false;
  }

  @Test
  public void launchShowsTheFeedsEpisodes() {
    for (int i = 0; i < 3; i++) {
      assertEquals(TITLES[i], row(i, R.id.title));
    }
    Playlist playlist = Podcast33146_PlaylistManager.getCurrentPlaylist();
    assertEquals("Podcast33146/podcast_playlist_828588_483435_33146", playlist.id);
    assertEquals("Podcast33146", playlist.ownerName);
    assertEquals(uri(2), playlist.getUri(2));
  }

  @Test
  public void refreshReadsTheFeedAgain() {
    Playlist before = Podcast33146_PlaylistManager.getCurrentPlaylist();
    Toolbar bar = list.get().findViewById(R.id.toolbar);
    MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
    list.get().onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    pump.until(() -> !refresh.isActionViewExpanded());
    assertEquals(PlaylistStatus.SAVED, Podcast33146_PlaylistManager.getStatus(list.get()));
    Playlist after = Podcast33146_PlaylistManager.getCurrentPlaylist();
    assertNotSame(before, after);
    assertEquals(3, after.size());
    assertEquals(TITLES[1], row(1, R.id.title));
  }

  @Test
  public void playsPausesAndStopsAnEpisode() {
    assertTrue(pick(1, 14));
    pump.until(() -> audio.isPlaying() && audio.currentIndex == 1);
    idle();
    assertTrue(pick(1, 16));
    pump.until(() -> audio.isPaused());
    assertTrue(pick(1, 17));
    pump.until(() -> audio.getState() == AudioService.AudioState.Stopped);
  }

  @Test
  public void downloadsCancelsAndDeletesAnEpisode() {
    assertTrue(pick(2, 12));
    pump.until(() -> cache.isCached(uri(2)));
    idle();
    assertEquals("Downloaded", row(2, R.id.status));
    File file = new File(cache.getFilePath(uri(2)));
    assertTrue(file.exists());

    assertTrue(pick(2, 19));
    pump.until(() -> !cache.isCached(uri(2)));
    idle();
    assertFalse(file.exists());
    assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

    PodcastServer.hold = new CountDownLatch(1);
    try {
      assertFalse(pick(2, 13));
      assertTrue(pick(2, 12));
      pump.until(() -> cache.getState(uri(2)) == CacheItem.CacheState.DOWNLOADING);
      assertTrue(pick(2, 13));
      pump.until(() -> shadowOf(app).peekNextStartedService() == null);
    } finally {
      PodcastServer.hold.countDown();
      PodcastServer.hold = null;
    }
    pump.until(() -> cache.getState(uri(2)) == CacheItem.CacheState.CANCELLED);
    idle();
    assertEquals("Download cancelled", row(2, R.id.status));
    assertFalse(cache.isCached(uri(2)));
  }

  @Test
  public void sharesAnEpisode() {
    assertTrue(pick(0, 4));
    Intent share = shadowOf(list.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.contains(TITLES[0]));
    assertTrue(text, text.endsWith(uri(0)));
  }

  @Test
  public void tappingARowOpensItsEpisode() {
    rows().findViewHolderForAdapterPosition(2).itemView.performClick();
    Intent intent = shadowOf(list.get()).getNextStartedActivity();
    assertEquals(P + "Podcast33146_Episode", intent.getComponent().getClassName());
    assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    Podcast33146_Episode episode = Robolectric.buildActivity(Podcast33146_Episode.class, intent).setup().get();
    idle();
    assertEquals(TITLES[2], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
  }
}
