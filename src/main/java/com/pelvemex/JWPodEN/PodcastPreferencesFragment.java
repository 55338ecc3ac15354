package com.pelvemex.JWPodEN;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  @Override
  public final void a() {
    if (a_4 == null) {
      throw new RuntimeException(
          "This should be called after super.onCreate.");
    }
    final PreferenceScreen preferenceScreen = a_4.a(
        d_3, b());
    boolean result = false;
    // The old screen is torn down and replaced only when a different one was produced; otherwise
    // result stays false and nothing is posted.
    if (preferenceScreen != a_4.c_3) {
      // Tear down the old preference screen before installing the new one.
        if (a_4.c_3 != null) {
            a_4.c_3.l();
        }
        a_4.c_3 = preferenceScreen;
      result = true;
    }
    if (result && preferenceScreen != null) {
        b = true;
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // The preference XML must define KEY_DEFAULT_PLAY_MODE as a ListPreference. onResume
    // dereferences this field, so a missing key fails there.
    playModePreference = (ListPreference)b().c(PodcastPreferences.KEY_DEFAULT_PLAY_MODE);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    String key) {
    Preference p = a(key);
    // Keys with no ListPreference on this screen, including a null lookup result, are ignored.
    if (p instanceof ListPreference) {
      ListPreference sp = (ListPreference)p;
      p.a(sp.f());
    }
  }    
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Refreshed on each resume because the change listener is unregistered while paused, so
    // changes made meanwhile never reach onSharedPreferenceChanged.
    playModePreference.a((CharSequence) playModePreference.f().toString());
    
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super. onPause();
    
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      // Pairs with the registration in onResume, so the listener is attached only while the
      // fragment is resumed.
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
  
  private ListPreference playModePreference;
}
