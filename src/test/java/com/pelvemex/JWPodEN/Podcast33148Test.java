/*
 * Runs every ListScreenTest case on the Podcast33148 list screen, naming its episode screen, its
 * first episode title and its action bar title.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33148Test extends ListScreenTest<Podcast33148> {
  @Override
  Class<Podcast33148> screenClass() {
    return Podcast33148.class;
  }

  @Override
  Class<?> episodeScreenClass() {
    return Podcast33148_Episode.class;
  }

  @Override
  String firstTitle() {
    return "History in ten minutes";
  }

  @Override
  String screenTitle() {
    return "Podcast 33148";
  }
}
