/*
 * Opens one list screen through ListScreenRig and prints its title, each row's title and status,
 * and the text of the player controls, for a person to inspect rather than for assertions.
 */
package com.pelvemex.JWPodEN;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a launcher screen (system property "screen", default Podcast33147) under Robolectric with
 * the podcast server running, and prints what it shows. Run by name, see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
  @Test
  @SuppressWarnings("unchecked")
  public void show() throws Exception {
    // Class.forName yields Class<?>, hence the unchecked cast; a screen name with no such class
    // fails here with ClassNotFoundException.
    Class<AppCompatActivity> screenClass = (Class<AppCompatActivity>) Class.forName(
        ListScreenRig.P + System.getProperty("screen", "Podcast33147"));
    ListScreenRig<AppCompatActivity> rig = new ListScreenRig<>(screenClass);
    AppCompatActivity screen = rig.open(null);
    StringBuilder out = new StringBuilder("== " + screen.getSupportActionBar().getTitle() + "\n");
    for (int i = 0; i < rig.rows(); i++) {
      out.append(String.format("%d. %s  [%s]%n", i + 1, rig.rowText(i, R.id.title), rig.rowText(i, R.id.status)));
    }
    // Each id must be a TextView on the opened screen, or the cast below throws.
    for (int id : new int[] {R.id.time_current, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
        R.id.indicator_shuffle, R.id.indicator_repeat}) {
      out.append("[").append(((TextView) screen.findViewById(id)).getText()).append("] ");
    }
    System.out.println(out.append("\n"));
    rig.close();
    rig.destroy();
  }
}
