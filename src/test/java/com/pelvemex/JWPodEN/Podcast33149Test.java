/*
 * Runs every ListScreenTest case on the Podcast33149 list screen, naming its episode screen, its
 * first episode title and its action bar title.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33149Test extends ListScreenTest<Podcast33149> {
  @Override
  Class<Podcast33149> screenClass() {
    return Podcast33149.class;
  }

  @Override
  Class<?> episodeScreenClass() {
    return Podcast33149_Episode.class;
  }

  @Override
  String firstTitle() {
    return "Stories for the road";
  }

  @Override
  String screenTitle() {
    return "Podcast 33149";
  }
}
