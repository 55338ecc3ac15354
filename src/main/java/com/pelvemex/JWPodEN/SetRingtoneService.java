package com.pelvemex.JWPodEN;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound: copies its audio (an asset of
 * the playlist's folder, a local file or a download) to the public Ringtones, Notifications or Alarms
 * folder, registers the copy with the media store and sets it for the type asked. Then broadcasts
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
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = ERROR;
		try
		{
			File file = copyAudio(item, intent.getStringExtra(AUDIO_FOLDER), type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = RINGTONE_SET;
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Copies the item's audio into the public folder of the sound type and returns the copy. */
	private File copyAudio(AudioItem item, String folder, int type) throws IOException
	{
		String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
			: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		InputStream in;
		if (item.isAsset())
		{
			in = getAssets().open(((folder != null) && (!"".equals(folder))) ? folder + "/" + item.uri : item.uri);
		}
		else if (item.isLocal())
		{
			in = new FileInputStream(Uri.parse(item.uri).getPath());
		}
		else
		{
			in = new URL(item.uri).openStream();
		}
		OutputStream out = new FileOutputStream(file);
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
			in.close();
			out.close();
		}
		return file;
	}
}
