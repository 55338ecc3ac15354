/*
 * Runs every ListScreenTest case on the Podcast33146 list screen, naming its episode screen, its
 * first episode title and its action bar title.
 */
package com.pelvemex.JWPodEN;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33146Test extends ListScreenTest<Podcast33146> {
  @Override
  Class<Podcast33146> screenClass() {
    return Podcast33146.class;
  }

  @Override
  Class<?> episodeScreenClass() {
    return Podcast33146_Episode.class;
  }

  @Override
  String firstTitle() {
    return "Welcome to the show";
  }

  @Override
  String screenTitle() {
    return "Podcast 33146";
  }
}
