/*
 * Collects the local broadcasts of chosen actions from construction until stop, so a test can read
 * them in order or look up the latest of an action by its suffix.
 */
package com.pelvemex.JWPodEN;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Records the app's local broadcasts of the given actions. Shared by the tests. */
final class BroadcastLog extends BroadcastReceiver {
  /**
   * Every matching intent, oldest first; never cleared.
   */
  final List<Intent> intents = new ArrayList<>();

  BroadcastLog(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Lets intents that carry CATEGORY_DEFAULT match; an intent with no category matches either
    // way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    intents.add(intent);
  }

  /** The latest recorded broadcast whose action ends with the given one, or null. */
  Intent last(String action) {
    // Scans from the newest; the suffix match lets callers omit the package prefix.
    for (int i = intents.size() - 1; i >= 0; i--) {
      if (intents.get(i).getAction().endsWith(action)) {
        return intents.get(i);
      }
    }
    return null;
  }

  /**
   * Unregisters from the same LocalBroadcastManager it registered with in the constructor.
   */
  void stop() {
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
  }
}
