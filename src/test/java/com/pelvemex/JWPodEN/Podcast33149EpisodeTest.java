/*
 * Runs the EpisodeScreenTest cases for Podcast33149 with its three expected titles, and forgets
 * the playlist by clearing Podcast33149_PlaylistManager's static current playlist.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33149EpisodeTest extends EpisodeScreenTest {
  public Podcast33149EpisodeTest() {
    super("Podcast33149", Podcast33149.class, Podcast33149_Episode.class,
        "Stories for the road", "A night at the station", "The last train home");
  }

  @Override
  void forgetPlaylist() {
    Podcast33149_PlaylistManager.setCurrentPlaylist(null);
  }
}
