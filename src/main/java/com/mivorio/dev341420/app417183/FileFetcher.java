/*
 * Downloads a URL into a .part file beside the target: it checks the HTTP status and content type,
 * reports the length and each read to the listener, and renames the .part file to the target only
 * after the stream ends. The listener sets the buffer size and can stop the download. The
 * temporary file is deleted on every exit and HTTP connections are always disconnected.
 */
package com.mivorio.dev341420.app417183;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file through java.net. The data goes to a temporary file beside the target,
 * which becomes the target only when the download is complete.
 */
public final class FileFetcher {
    /**
     * Supplies the buffer size and receives the expected length and the running byte count.
     */
    public interface DownloadListener2 {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long downloadedBytes);

        /**
         * Receives getContentLength, which is -1 when the server sends no length.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Throws on an HTTP error status or a MIME type in unacceptableMimeTypes. A stopped download
     * leaves no file.
     */
    public static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadListener2 listener) throws IOException {
        URLConnection connection = new URL(from).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // For "song.mp3" the data goes to "song.mp3.part".
        File temp = new File(to.getPath() + ".part");
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode makes the request; a status of 400 or more raises before any
                // file is created.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + from);
                }
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String refused : unacceptableMimeTypes) {
                    // Prefix match on the lowercased type: "text/html; charset=UTF-8" is refused
                    // by "text/html", so refused entries must be lowercase.
                    if (type.toLowerCase(Locale.US).startsWith(refused)) {
                        throw new IOException("Refused content type " + type + ": " + from);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(temp);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (listener.onProgress(total)) {
                        // The finally blocks close the streams and delete the .part file, and no
                        // rename happens, so a stopped download leaves no file.
                        return;
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // Runs only after the whole stream is read.
            if (!temp.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
        } finally {
            // After a successful rename no file is left at this path; after a failure the partial
            // file goes.
            temp.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
