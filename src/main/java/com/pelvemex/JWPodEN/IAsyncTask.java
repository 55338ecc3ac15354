package com.pelvemex.JWPodEN;

/**
 * A task that hands its result to an ITaskCallback.
 */
public interface IAsyncTask
{
}
