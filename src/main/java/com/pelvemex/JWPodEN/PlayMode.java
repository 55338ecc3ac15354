package com.pelvemex.JWPodEN;

/**
 * How an episode plays when its play button is pressed. The preference stores the constant's name.
 */
public enum PlayMode {
  /** Play the episode from its URL. */
  STREAM,
  /** Download the episode to the cache first, then play the downloaded file. */
  DOWNLOAD
}
