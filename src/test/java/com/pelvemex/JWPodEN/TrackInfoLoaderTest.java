/*
 * Tests RemoteInfoLoader by letting it report through downloadCallback into results, where a
 * DownloadResult is stored as itself and an error as the URL, a space and the code. loadStatus
 * puts a throwaway HTTP server in front of the loader to serve a status page, and the pump runs
 * until a DownloadResult arrives, because errors are reported before it.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live-stream branch of the list screens' track-info dialog (context group 6; the episodes' tags are
 * tested through the screens): RemoteInfoLoader reading a status page, and its error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
  /**
   * A plain audio file with no status page beside it, which gives error -3.
   */
  private static final String EPISODE = PodcastServer.BASE + "Podcast33148/episode1.wav";

  private final ServicePump pump = new ServicePump();
  private final List<Object> results = new ArrayList<>();
  private final RemoteInfoLoader.DownloadCallback downloadCallback = new RemoteInfoLoader.DownloadCallback() {
    @Override
    public void onDownloadFinished(DownloadResult result) {
      results.add(result);
    }

    @Override
    public void onDownloadError(String url, int errCode) {
      results.add(url + " " + errCode);
    }
  };

  @Before
  public void setUp() throws Exception {
    PodcastServer.start();
  }

  /** Loads the status of a stream whose server answers /7.html with the given page. */
  private void loadStatus(String page) throws Exception {
    // Port 0 lets the system pick a free loopback port, which is read back below to build the URL.
    HttpServer shoutcast = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    shoutcast.createContext("/7.html", exchange -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      // The exact body length is sent, so the response is a fixed-length one rather than chunked.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    shoutcast.start();
    try {
      // The loader gets the /stream URL but must fetch /7.html on the same host for this page to
      // be read.
      new RemoteInfoLoader(downloadCallback).execute("http://localhost:" + shoutcast.getAddress().getPort() + "/stream");
      pump.until(() -> !results.isEmpty() && results.get(results.size() - 1) instanceof DownloadResult);
    } finally {
      // Stopped in finally so the port is freed even when the wait fails.
      shoutcast.stop(0);
    }
  }

  @Test
  public void liveStreamStatusPageIsRead() throws Exception {
    // Fields map in order: 12 current, 1 online, 40 peak, 500 max, 9 unique listeners, 128
    // bitrate; everything after the sixth comma, later commas included, is the song title.
    loadStatus("<html><body>12,1,40,500,9,128,Band - Song, live</body></html>");
    DownloadResult result = (DownloadResult) results.get(0);
    assertEquals(12, result.currentListeners);
    assertEquals(1, result.online);
    assertEquals(40, result.peakListeners);
    assertEquals(500, result.maxListeners);
    assertEquals(9, result.uniqueListeners);
    assertEquals(128, result.bitrate);
    assertEquals("Band - Song, live", result.getSongTitle());
  }

  /** A server without a status page (-3) or with another page there (-1) is reported, then the empty result. */
  @Test
  public void missingOrForeignStatusPageIsAnError() throws Exception {
    new RemoteInfoLoader(downloadCallback).execute(EPISODE);
    pump.until(() -> results.size() == 2);
    assertEquals(EPISODE + " -3", results.get(0));
    // assertSame requires empty() to hand back one shared instance, not an equal copy.
    assertSame(DownloadResult.empty(), results.get(1));
    results.clear();
    loadStatus(new String(Files.readAllBytes(new File("stubs/podcast-server/not-audio.html").toPath()), StandardCharsets.UTF_8));
    // Only the end of the URL is checked because the server's port changes on each run.
    assertTrue(((String) results.get(0)).endsWith("/stream -1"));
    assertSame(DownloadResult.empty(), results.get(1));
  }
}
