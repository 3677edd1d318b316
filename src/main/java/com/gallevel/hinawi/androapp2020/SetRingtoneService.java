/*
 * Handles each intent on the IntentService worker thread: it reads the item, an optional asset
 * folder and the sound type from PREFIX extras, copies the track's bytes into the shared alarms,
 * notifications or ringtones folder, records the copy in the media store flagged for that type,
 * and passes the row's uri to RingtoneManager as the new default. From Android Q the copy goes
 * through a pending media-store row that is published once the bytes are written; before Q the
 * file is written directly and its row is inserted afterwards. An IOException or RuntimeException
 * anywhere ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.gallevel.hinawi.androapp2020;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Copies a track to the shared folder for its sound type, adds it to the media store as that
 * type and makes it the default ringtone, notification or alarm sound. Reports RINGTONE_SET,
 * or ERROR with a MESSAGE extra.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix shared by the extras read here and the actions of both broadcasts, so senders and
     * receivers must build their names from the same string.
     */
    private static final String PREFIX = "com.gallevel.hinawi.androapp2020.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE, giving the Ringtones folder and the
        // IS_RINGTONE flag.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Alarm and notification types get their own folders; every other value, the default
        // included, lands in Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);

        // the media store row, marked as the chosen sound type
        ContentValues values = new ContentValues();
        // A null or empty item title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // RELATIVE_PATH and IS_PENDING exist only from Q, so this flag picks between the two write
        // paths here and again after the copy.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Stays null until a row is inserted, which lets the catch tell whether there is a pending
        // row to drop.
        Uri uri = null;
        // a remote track is read from its cached file when the audio cache holds it
        String cached = item.isCacheable() ? AudioCacheMap.EMPTY.createLocalPath(item.uri) : null;
        try
        {
            // An asset is read from the app's assets, prefixed by the folder when one is given; a
            // cacheable track whose cached file does not exist yet is fetched from its URL;
            // otherwise the cached file, or item.uri as a local path, is read.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : cached != null && ! new File(cached).exists() ? new URL(item.uri).openStream()
                    : new FileInputStream(cached != null ? cached : item.uri);
            try
            {
                OutputStream out;
                if (scoped)
                {
                    // shared storage is written through the media store: a pending row replacing the
                    // earlier copy of the track, then its file
                    Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    // Rows with the same display name in the same folder are removed first, so
                    // setting the same track again does not leave an earlier copy beside the new
                    // one.
                    Cursor old = resolver.query(media, new String[] { MediaStore.MediaColumns._ID },
                            MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                            new String[] { name, directory + "/" }, null);
                    while (old != null && old.moveToNext())
                        resolver.delete(ContentUris.withAppendedId(media, old.getLong(0)), null, null);
                    if (old != null)
                        old.close();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    // The row stays pending, hidden from other apps, until the update after the
                    // copy clears the flag.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    uri = resolver.insert(media, values);
                    out = resolver.openOutputStream(uri);
                }
                else
                {
                    // the file goes into the public folder, replacing an earlier row for its path
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result is ignored; a folder that cannot be made surfaces as
                    // FileNotFoundException from the FileOutputStream, which the catch reports.
                    dir.mkdirs();
                    String path = new File(dir, name).getAbsolutePath();
                    // Stored in values because the insert after the copy reads the path back from
                    // them.
                    values.put(MediaStore.MediaColumns.DATA, path);
                    resolver.delete(MediaStore.Audio.Media.getContentUriForPath(path),
                            MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                    out = new FileOutputStream(path);
                }
                try
                {
                    // read returns -1 at the end of the stream, which ends the loop through the >
                    // 0 test.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0)
                        out.write(buffer, 0, count);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }

            if (scoped)
            {
                // Cleared so the update changes only IS_PENDING, publishing the finished file.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
            else
            {
                // Before Q the row is inserted only after the file is complete, and its uri is
                // what becomes the default.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(
                        MediaStore.MediaColumns.DATA)), values);
            }

            // make it the default sound (throws without the write-settings permission)
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException ex)
        {
            // a half-written pending row is dropped
            if (scoped && uri != null)
                resolver.delete(uri, null, null);
            // ex.getMessage() can be null, which is passed into the string resource as is.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "MESSAGE", getString(R.string.ringtone_error, ex.getMessage())));
            // Returning here keeps RINGTONE_SET from following an ERROR broadcast.
            return;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET")
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
