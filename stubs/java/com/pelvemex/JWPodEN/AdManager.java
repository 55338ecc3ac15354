package com.pelvemex.JWPodEN;

import android.app.Activity;

/**
 * Stand-in for the ad service: no ad network is rebuilt here, so it shows no ad.
 */
public final class AdManager {

  private AdManager() {
  }

  /** The ad service's bookkeeping when a screen stops; there is nothing to keep. */
  public static void onActivityStopped(Activity activity) {
  }
}
