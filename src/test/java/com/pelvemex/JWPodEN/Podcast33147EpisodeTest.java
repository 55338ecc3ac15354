/*
 * Runs the EpisodeScreenTest cases for Podcast33147 with its three expected titles, and forgets
 * the playlist by clearing Podcast33147_PlaylistManager's static current playlist.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33147EpisodeTest extends EpisodeScreenTest {
  public Podcast33147EpisodeTest() {
    super("Podcast33147", Podcast33147.class, Podcast33147_Episode.class,
        "Morning news digest", "Interview with a gardener", "Weekend recap");
  }

  @Override
  void forgetPlaylist() {
    Podcast33147_PlaylistManager.setCurrentPlaylist(null);
  }
}
