/*
 * Holds the numbers read from a status page, plus one shared empty instance that stands for no
 * data. parse builds a new result only when all six number fields read as integers, and otherwise
 * returns null.
 */
package com.pelvemex.JWPodEN;

/**
 * The figures of a live stream's SHOUTcast status page (7.html): listeners, stream status, bitrate and the
 * song playing.
 */
public class DownloadResult
{
	private static final DownloadResult EMPTY = new DownloadResult();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one "no data" result. Callers compare with it by reference. */
	public static DownloadResult empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads a status page, whose text is "current,status,peak,max,unique,bitrate,song" (the song may hold
	 * commas). Null when the page is not such a line.
	 */
	static DownloadResult parse(String html)
	{
		// Tags are stripped first; the split limit of 7 keeps any commas of the song inside the
		// last field, so "3,1,5,20,4,128,A, B" gives the song "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		DownloadResult result = new DownloadResult();
		try
		{
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		result.songTitle = fields[6].trim();
		return result;
	}
}
