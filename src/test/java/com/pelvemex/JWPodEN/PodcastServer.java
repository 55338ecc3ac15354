/*
 * Serves the files under its root directory over HTTP on the loopback interface, typing each
 * answer by its file extension. A shared latch can stall audio answers after their first byte.
 */
package com.pelvemex.JWPodEN;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Runs the stand-in podcast server (stubs/podcast-server) in-process on localhost:8931, the address
 * the podcasts' track-file arrays name. Started once and shared by every test that needs it.
 */
final class PodcastServer {
  static final String BASE = "http://localhost:8931/";
  /**
   * Null until the first start(); nothing here stops it, so a single server serves every test in
   * the JVM.
   */
  private static HttpServer server;
  /** While set, an audio file's answer stops after its first byte until release(). */
  private static volatile CountDownLatch held;

  /** Holds the downloads that start from now on part-way, so that they can be caught running. */
  static void hold() {
    // Each call makes a new latch, and only requests that read it after this point are stalled.
    held = new CountDownLatch(1);
  }

  static void release() {
    // Clears the field before counting down, so that new requests go through at once while the
    // stalled ones resume.
    CountDownLatch latch = held;
    held = null;
    if (latch != null) {
      latch.countDown();
    }
  }

  static synchronized void start() throws IOException {
    // Later calls return at once, so every test can call start().
    if (server != null) {
      return;
    }
    final File root = new File("stubs/podcast-server").getAbsoluteFile();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8931), 0);
    server.createContext("/", exchange -> {
      // The canonical form resolves dot segments, so the prefix check compares real paths. A path
      // outside the root, or one that is not a regular file, gets 404 with no body.
      File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
      if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      String name = file.getName();
      // Anything that is neither .xml nor .html is served as audio/wav and is the only kind that
      // can be stalled.
      String type = name.endsWith(".xml") ? "application/rss+xml"
          : name.endsWith(".html") ? "text/html" : "audio/wav";
      byte[] body = Files.readAllBytes(file.toPath());
      exchange.getResponseHeaders().set("Content-Type", type);
      // The full length is announced even when the body is then held back.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // Read once per request, so a release during the wait cannot change this answer's path.
        CountDownLatch latch = held;
        if (latch != null && type.startsWith("audio/")) {
          // The first byte is flushed so that the client sees the download begin, then the rest
          // follows after release.
          out.write(body, 0, 1);
          out.flush();
          try {
            latch.await();
          } catch (InterruptedException e) {
            throw new IOException(e);
          }
          out.write(body, 1, body.length - 1);
        } else {
          out.write(body);
        }
      }
    });
    // A cached pool gives each request its own thread, so a stalled answer does not block the
    // others.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  private PodcastServer() {
  }
}
