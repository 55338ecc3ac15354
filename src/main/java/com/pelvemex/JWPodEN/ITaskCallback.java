package com.pelvemex.JWPodEN;

/**
 * Gets a finished task's result.
 */
public interface ITaskCallback
{
	void onTaskCompleted(IAsyncTask task, DownloadResult result);
}
