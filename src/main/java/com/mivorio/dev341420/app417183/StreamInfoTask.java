package com.mivorio.dev341420.app417183;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its Shoutcast server's status page, /7.html:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends InfoFetchTask<String, AudioResult> {

    /**
     * Hears of a task's start, result, cancel and failure; of progress too, which a task that reads
     * one short page does not report. A failure that a listener does not take up gives it the empty
     * status.
     */
    public interface Listener {
        void onStreamInfo(AudioResult result);

        default void onStarted() {
        }

        default void onProgress(int completed, int total) {
        }

        default void onCancel() {
        }

        default void onError() {
            onStreamInfo(AudioResult.empty());
        }

        /** message is the stream's URL. */
        default void onError(Exception e, String message) {
            onError();
        }
    }

    private final Listener listener;
    private String url;
    private Exception error;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStarted();
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // the servers send the page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
                connection.disconnect();
            }
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            AudioResult result = new AudioResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields.length > 6 ? fields[6] : "";
            return result;
        } catch (IOException | RuntimeException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (error != null) {
            listener.onError(error, url);
        } else {
            listener.onStreamInfo(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancel();
    }

    /** A stream's status, or the text and code of the error that kept it from being read. */
    public interface ItemCallback {
        void onResult(AudioResult result);

        void onError(String message, int code);
    }

    public StreamInfoTask(final ItemCallback callback) {
        this(new Listener() {
            @Override
            public void onStreamInfo(AudioResult result) {
                callback.onResult(result);
            }

            /** -1: the status page could not be read; -3: it held no status. The empty status follows. */
            @Override
            public void onError(Exception e, String message) {
                callback.onError(message, e instanceof IOException ? -1 : -3);
                callback.onResult(AudioResult.empty());
            }
        });
    }
}
