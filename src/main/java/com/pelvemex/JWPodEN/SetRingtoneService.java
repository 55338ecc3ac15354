/*
 * Runs each request on the IntentService worker thread. It reads the item, folder and ringtone
 * type from the intent extras, inserts a media store row describing the copy, streams the audio
 * into it and sets the row's URI as the default for the type. The result action starts as ERROR
 * and becomes RINGTONE_SET only after every step succeeded, so any IOException or RuntimeException
 * leaves ERROR to be broadcast locally.
 */
package com.pelvemex.JWPodEN;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound: copies its audio (an asset of
 * the playlist's folder, a local file or a download) through the media store into the public Ringtones,
 * Notifications or Alarms folder and sets the copy for the type asked. Then broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String AUDIO_ITEM = "com.pelvemex.JWPodEN.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.pelvemex.JWPodEN.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.pelvemex.JWPodEN.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.pelvemex.JWPodEN.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.pelvemex.JWPodEN.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type means ringtone; any value other than alarm or notification also goes to
		// the Ringtones folder.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
			: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The copy takes the file name of the item's URI, e.g. episode3.mp3, and its MIME type is
		// guessed from that name's extension.
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		String result = ERROR;
		try
		{
			InputStream in = openAudio(item, intent.getStringExtra(AUDIO_FOLDER));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
			// Exactly one of the three flags is true for alarm, notification or ringtone; any
			// other type leaves all three false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From Android 10 the media store places the file itself; before, the app names the path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				// mkdirs creates the public folder if it is absent; the DATA column then tells the
				// media store where to put the file.
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = getContentResolver().openOutputStream(uri);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				// Both streams are closed whether or not the copy fails, before the default is
				// set.
				in.close();
				out.close();
			}
			// Only a finished copy is made the default, so a failed copy never replaces the
			// current sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** The item's audio: an asset of the playlist's folder, a local file, or a download. */
	private InputStream openAudio(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// A non-empty folder prefixes the asset path: folder pod and uri ep1.mp3 open
			// pod/ep1.mp3, while a null or empty folder opens ep1.mp3 at the assets root.
			return getAssets().open(((folder != null) && (!"".equals(folder))) ? folder + "/" + item.uri : item.uri);
		}
		if (item.isLocal())
		{
			return new FileInputStream(Uri.parse(item.uri).getPath());
		}
		return new URL(item.uri).openStream();
	}
}
