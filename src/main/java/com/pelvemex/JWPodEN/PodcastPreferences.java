/*
 * Shows the podcast settings screen: it puts a PodcastPreferencesFragment into its layout, uses
 * the layout's toolbar as the action bar and closes when Up is pressed. A static helper reads the
 * stored default play mode for other components.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  /**
   * Reads the same key that the fragment's list preference writes. The result is STREAM when
   * nothing is stored, and valueOf throws IllegalArgumentException if the stored value is not a
   * PlayMode name.
   */
  static public PlayMode getDefaultPlayMode(Context context) {
    PlayMode result = PlayMode.STREAM;  // Default.
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs != null) {
      result = PlayMode.valueOf(prefs.getString(KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name()));
    }
    return result;
  }

  public static final String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.podcast_preferences_layout);
    
    getSupportFragmentManager()
      .beginTransaction()
      .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
      .commit();    
    
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The toolbar becomes the action bar only if the layout has one. Without it
    // getSupportActionBar may return null, hence the check below.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    
    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      bar.setDisplayShowHomeEnabled(true);
      bar.setDisplayUseLogoEnabled(false);
      bar.setDisplayShowTitleEnabled(true);
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setHomeButtonEnabled(true);
      
      bar.setTitle(R.string.options_menu_preferences);
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // AdManager is told each time this activity stops.
    AdManager.onActivityStopped(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Up closes this screen and returns to whatever activity is below it on the stack.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
  
  protected Toolbar toolbar;
}
