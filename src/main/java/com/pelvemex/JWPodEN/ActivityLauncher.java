/*
 * Holds a context and an intent so that an activity start can be handed around as a Runnable and
 * performed later by whoever calls run.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;
import android.content.Intent;

/** A deferred start of an activity, run once an interstitial is done. */
public class ActivityLauncher implements Runnable {

	private final Context context;
	private final Intent intent;

	public ActivityLauncher(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
