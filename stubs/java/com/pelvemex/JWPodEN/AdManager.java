package com.pelvemex.JWPodEN;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is rebuilt here, so it shows no ad.
 */
public final class AdManager {

  private AdManager() {
  }

  /** Would load a banner into container; the stand-in leaves it empty. */
  public static void loadAd(Activity activity, LinearLayout container) {
  }

  /** Would show an interstitial and run action when it closes; with no ad, action runs at once. */
  public static void showInterstitial(Activity activity, Runnable action) {
    action.run();
  }

  /** Called when a screen is shown again; there is no interstitial state to reset. */
  public static void resetInterstitial() {
  }

  /** The ad service's bookkeeping when a screen stops; there is nothing to keep. */
  public static void onActivityStopped(Activity activity) {
  }
}
