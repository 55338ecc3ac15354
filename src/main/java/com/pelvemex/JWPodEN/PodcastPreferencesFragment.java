/*
 * Builds the settings list from XML and shows each list preference's chosen entry as its summary.
 * The summary refreshes while the fragment is resumed and a value changes.
 */
package com.pelvemex.JWPodEN;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    // The XML entry with this key must be a ListPreference, or the cast throws.
    playModePreference = (ListPreference)findPreference(PodcastPreferences.KEY_DEFAULT_PLAY_MODE);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    String key) {
    // findPreference returns null for keys not on this screen, and instanceof is false for null,
    // so such changes are ignored.
    Preference preference = findPreference(key);
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference)preference;
      preference.setSummary(listPreference.getEntry());
    }
  }    
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Sets the summary before the listener is registered. getEntry is dereferenced, so the stored
    // value must match one of the list's entries.
    playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
    
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      // Registering in onResume and removing in onPause means summaries update only while the
      // screen is showing, and the listener is released when it leaves.
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super. onPause();
    
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
  
  private ListPreference playModePreference;
}
