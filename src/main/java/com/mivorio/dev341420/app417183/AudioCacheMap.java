/*
 * Tracks cache state, pinning, download progress and file path for each track URI. The setters
 * create missing entries on demand and report every change, whichever field it touches, to the
 * status listener along with the item's current state. save and load turn the map into its
 * tab-separated file and back.
 */
package com.mivorio.dev341420.app417183;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map of one cache file: a CacheItem per track URI. It is saved as one line per item:
 * key, state, pinned, progress and file path, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * A shared instance with no delete callback and no listener; any setter called on it adds
     * entries to this single object.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleteResult(String key, String file, boolean result);
    }

    AudioCache.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Items of the other map replace this map's, unless they know no file and this map's do.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Example: an incoming entry with an empty path loses to an existing local one, while
            // entries with a path, and new keys, are stored as the same objects.
            if (entry.getValue().fileName.length() > 0 || !items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem find(String key) {
        // A null key returns null here, since ConcurrentHashMap.get throws on null.
        return key == null ? null : items.get(key);
    }

    private CacheItem item(String key) {
        // Creates and stores a blank CacheItem for an unknown key, so every setter also works on
        // keys never seen before.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * True as soon as any setter has touched the key, even before there is a file; isCached also
     * needs a non-empty path.
     */
    public boolean isReady(String key) {
        return find(key) != null;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.fileName.length() > 0;
    }

    /**
     * Takes a key, or an item's file path, which is returned as it is.
     */
    public String getCachePath(String key) {
        CacheItem item = find(key);
        return item != null ? item.fileName : key;
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.state = state;
        changed(key, item);
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem item = item(key);
        item.pinned = pinned;
        changed(key, item);
    }

    public void setPath(String key, String path) {
        CacheItem item = item(key);
        item.fileName = path;
        changed(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own folder on external storage, which needs no permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The hex hash prefix keeps apart, in most cases, URIs that guess the same file name; a hash
     * of -1, for example, gives the prefix ffffffff.
     */
    public String generatePath(String from) {
        return new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_"
                + URLUtil.guessFileName(from, null, null)).getPath();
    }

    /**
     * Writes a temporary file first, so a saved file is always whole.
     */
    void save(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The fields are written in the order load reads them back: the key, then the
                // state name, pinned, progress and path.
                out.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.pinned + "\t"
                        + item.progress + "\t" + item.fileName + "\n");
            }
        } finally {
            out.close();
        }
        // A failed rename surfaces as an IOException, which AudioCacheSaver turns into its ERROR
        // broadcast.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line ending in a tab with no path
                // still splits into five fields and fields[4] is the empty path rather than an
                // out-of-range index.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                // An unknown state name or a non-numeric progress throws an unchecked exception
                // from valueOf or parseInt, not an IOException.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
                map.items.put(fields[0], item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
