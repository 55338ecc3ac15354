/*
 * Fetches the status page at the host and port of a stream URL on a background thread, reads
 * roughly MAX_PAGE_CHARS of it and lets DownloadResult.parse turn it into a result. doInBackground
 * leaves the url and an error code in fields that onPostExecute reads on the main thread, so an
 * instance serves one execution. A null result always means failure and becomes onDownloadError
 * followed by an empty result.
 */
package com.pelvemex.JWPodEN;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's status page, 7.html on the stream's host and port.
 */
public class RemoteInfoLoader extends TrackInfoLoader<String, DownloadResult>
{
	/**
	 * Gets the result on the main thread. When the status cannot be had, onDownloadError comes first with the
	 * stream url and a code (-1: the page is no status line, -2: network failure, -3: the server has no such
	 * page), then onDownloadFinished with DownloadResult.empty().
	 */
	public interface DownloadCallback
	{
		void onDownloadFinished(DownloadResult result);

		void onDownloadError(String url, int errCode);
	}

	private static final int MAX_PAGE_CHARS = 8192;

	private final DownloadCallback callback;
	private String url;
	private int errCode;

	public RemoteInfoLoader(DownloadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected DownloadResult doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			// Only the protocol, host and port of the stream URL are kept; without a port in it
			// getPort() is -1, which makes the new URL use the protocol's default port.
			connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the page to a browser and the audio to a player.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errCode = -3;
				return null;
			}
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			// The cap is checked before each read, so the last chunk can pass it: 8000 chars held
			// plus 1024 read leaves 9024.
			while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) > 0))
			{
				page.append(buffer, 0, count);
			}
			reader.close();
			DownloadResult result = DownloadResult.parse(page.toString());
			if (result == null)
			{
				errCode = -1;
			}
			return result;
		}
		catch (IOException e)
		{
			errCode = -2;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		if (result == null)
		{
			callback.onDownloadError(url, errCode);
			result = DownloadResult.empty();
		}
		callback.onDownloadFinished(result);
	}
}
