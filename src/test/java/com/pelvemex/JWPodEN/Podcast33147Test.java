/*
 * Runs every ListScreenTest case on the Podcast33147 list screen, naming its episode screen, its
 * first episode title and its action bar title.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33147Test extends ListScreenTest<Podcast33147> {
  @Override
  Class<Podcast33147> screenClass() {
    return Podcast33147.class;
  }

  @Override
  Class<?> episodeScreenClass() {
    return Podcast33147_Episode.class;
  }

  @Override
  String firstTitle() {
    return "Morning news digest";
  }

  @Override
  String screenTitle() {
    return "Podcast 33147";
  }
}
