/*
 * Runs the EpisodeScreenTest cases for Podcast33148 with its three expected titles, and forgets
 * the playlist by clearing Podcast33148_PlaylistManager's static current playlist.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33148EpisodeTest extends EpisodeScreenTest {
  public Podcast33148EpisodeTest() {
    super("Podcast33148", Podcast33148.class, Podcast33148_Episode.class,
        "History in ten minutes", "The old harbour", "Bridges and rivers");
  }

  @Override
  void forgetPlaylist() {
    Podcast33148_PlaylistManager.setCurrentPlaylist(null);
  }
}
