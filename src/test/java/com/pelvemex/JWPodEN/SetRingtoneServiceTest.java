/*
 * Starts SetRingtoneService for an episode that PodcastServer serves and waits for its success or
 * error broadcast, then checks through RingtoneManager and the content resolver which default
 * sound was set, its bytes and its MediaStore row. Each test needs the server and broadcast log
 * from setUp, and tearDown destroys the pumped services and stops the log.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Setting an episode as a sound (context groups 1 to 3, switched off in the screens): SetRingtoneService
 * started with the intent startSetSoundService builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Prefix shared by the service's extra keys and broadcast actions, so the success action is P
   * followed by RINGTONE_SET.
   */
  private static final String P = "com.pelvemex.JWPodEN.SetRingtoneService.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final ServicePump pump = new ServicePump();
  private BroadcastLog broadcasts;

  @Before
  public void setUp() throws Exception {
    PodcastServer.start();
    broadcasts = new BroadcastLog(P + "RINGTONE_SET", P + "ERROR");
  }

  @After
  public void tearDown() {
    pump.destroy();
    broadcasts.stop();
  }

  private void setSound(String episode, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", new AudioItem(PodcastServer.BASE + episode, "Episode", "", AudioItem.Kind.REMOTE));
    // The cast picks the String overload of putExtra, since a bare null would be ambiguous between
    // overloads; no folder is given.
    intent.putExtra(P + "AUDIO_FOLDER", (String) null);
    intent.putExtra(P + "RINGTONE_TYPE", type);
    app.startService(intent);
    // Returns once the first broadcast is logged, so index 0 in each test is the service's
    // outcome.
    pump.until(() -> !broadcasts.intents.isEmpty());
  }

  @Test
  public void episodeBecomesTheDefaultNotificationSound() throws Exception {
    setSound("Podcast33147/episode2.wav", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(P + "RINGTONE_SET", broadcasts.intents.get(0).getAction());
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    try (InputStream in = app.getContentResolver().openInputStream(sound)) {
      // The stored sound must match, byte for byte, the file the server holds for this episode.
      assertArrayEquals(Files.readAllBytes(new File("stubs/podcast-server/Podcast33147/episode2.wav").toPath()), readAll(in));
    }
    try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
      row.moveToFirst();
      // RELATIVE_PATH can carry a trailing slash, as in Notifications/, so slashes are dropped
      // before comparing.
      assertEquals("Notifications", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replace("/", ""));
      assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
    }
    // Only the requested type changes; the ringtone default stays unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Copies 8 KB at a time until read returns -1 at end of stream.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  @Test
  public void missingEpisodeIsAnError() {
    // episode9 is not served, so the service must broadcast ERROR and leave the alarm default
    // unset.
    setSound("Podcast33147/episode9.wav", RingtoneManager.TYPE_ALARM);
    assertEquals(P + "ERROR", broadcasts.intents.get(0).getAction());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }
}
