/*
 * Checks the preferences screen: its title, and the play-mode list preference's summary before and
 * after a choice. It also checks that getDefaultPlayMode reads the stored choice and gives STREAM
 * when nothing is stored.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @Test
  public void screenShowsPlayModeAndStoresTheChoice() {
    ActivityController<PodcastPreferences> controller =
        Robolectric.buildActivity(PodcastPreferences.class).setup();
    PodcastPreferences activity = controller.get();
    assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());

    // The preference fragment is looked up in the container the activity fills.
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode =
        (ListPreference) fragment.findPreference(PodcastPreferences.KEY_DEFAULT_PLAY_MODE);
    assertNotNull(playMode);
    assertEquals("Stream", playMode.getSummary().toString());

    // The stored value is the enum's name, and setting it also changes the summary to that entry's
    // label.
    playMode.setValue(PlayMode.DOWNLOAD.name());
    assertEquals("Download and play", playMode.getSummary().toString());
    assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
  }

  @Test
  public void nothingChosenIsStream() {
    // A fresh application has no stored choice.
    assertEquals(PlayMode.STREAM,
        PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
  }
}
