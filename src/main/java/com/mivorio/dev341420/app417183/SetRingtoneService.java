/*
 * Runs one request at a time on the IntentService worker thread. The extras give the item, its
 * asset folder and a RingtoneManager type, and the type picks the public folder and the label. The
 * file is written from assets or through FileFetcher, its media store row is replaced, and that
 * row becomes the default. Only IOException and SecurityException make the reply ERROR; the toast
 * and the broadcast go out either way.
 */
package com.mivorio.dev341420.app417183;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the storage folder of
 * that sound, adds it to the media store and sets it through RingtoneManager. It answers by local
 * broadcast, RINGTONE_SET or ERROR, and tells the user in a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and both reply actions start with this text, so senders and receivers must
     * build their strings from the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app417183.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as TYPE_RINGTONE, and any type that is neither notification nor
        // alarm keeps the ringtone folder and label chosen here.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int label = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            label = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            label = R.string.alarm_sound;
        }
        String result = "RINGTONE_SET";
        int message = R.string.sound_set;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            if (item.isAsset()) {
                // An asset is opened at folder + "/" + uri; for folder "tones" and uri "a.mp3"
                // that is "tones/a.mp3".
                copy(getAssets().open(folder + "/" + item.uri), file);
            } else {
                FileFetcher.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), new FileFetcher.DownloadListener2() {
                    @Override
                    public int getBufferSize() {
                        return 65536;
                    }

                    @Override
                    public boolean onProgress(long downloadedBytes) {
                        return false;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }
                });
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for ringtone, notification or alarm; any
            // other type leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A copy added before under the same path is replaced.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            // A null row from insert becomes an IOException, so it ends in the ERROR branch and no
            // default is set to null.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = "ERROR";
            message = R.string.unable_to_set_sound;
        }
        // The label fills the message's format argument; sound_set with the ringtone label gives
        // "Ringtone set".
        final String text = getString(message, getString(label));
        // onHandleIntent runs on the worker thread, and a toast needs a looper, so the toast is
        // posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
        // The action is PREFIX + "RINGTONE_SET" or PREFIX + "ERROR", with the default category
        // added.
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies until read returns -1. The input is closed even when the output file can't be opened,
     * and the output is closed only if it was opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
