/*
 * Runs the EpisodeScreenTest cases for Podcast33146 with its three expected titles, and forgets
 * the playlist by clearing Podcast33146_PlaylistManager's static current playlist.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33146EpisodeTest extends EpisodeScreenTest {
  public Podcast33146EpisodeTest() {
    super("Podcast33146", Podcast33146.class, Podcast33146_Episode.class,
        "Welcome to the show", "Listener questions", "Looking back at the year");
  }

  @Override
  void forgetPlaylist() {
    Podcast33146_PlaylistManager.setCurrentPlaylist(null);
  }
}
