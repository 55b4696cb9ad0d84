/*
 * Holds an audio page's tracks, the index of the current one, and the repeat and shuffle settings
 * that advance and previous use to step through them. Play order is kept apart from item order:
 * trackAt and stepOf map between a play step and an item index, through the shuffled order only
 * while shuffle is on and that order still covers every item. PlaylistLoader writes some of the
 * fields to a private JSON file and reads them back. PlaylistExpander fills a playlist from a
 * page's resource arrays, and its build copies it into a plain Playlist keyed by its path.
 */
package com.mivorio.dev341420.app417183;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio page, with the current track, the repeat mode and the shuffle order.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order; ONE_TRACK replays a completed track, and both
     * ONE_TRACK and ALL_TRACKS wrap when the user steps past an end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL moves on at the user's request; COMPLETED follows the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandPolicy { AUTOMATIC }

    public String id;
    public String title;
    /** The asset folder of the asset tracks. */
    public String folder;
    /** The page that built the playlist; the playback notification opens it. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track: getCurrentItem returns null, and advance or previous then start
     * from the first step of the play order.
     */
    public int currentIndex = -1;
    // what the playlist services carry over when they expand a playlist
    public int position;
    /**
     * Copied between playlists, but save writes none of these, nor playerState or position, so a
     * loaded playlist has them null or at their defaults.
     */
    public String description, author, album, genre, imageUrl, link, copyright, type, namePrefix, extension;
    /** Whether the playlist was read from a file. */
    public boolean loaded;
    public List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order (indexes into items); null plays in sequence. */
    List<Integer> order;

    Playlist() {
    }

    /**
     * The item list is a new list holding the same AudioItem objects, so adding or removing tracks
     * in one playlist leaves the other's list as it was.
     */
    Playlist(Playlist p) {
        id = p.id;
        title = p.title;
        folder = p.folder;
        ownerClassName = p.ownerClassName;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        playerState = p.playerState;
        currentIndex = p.currentIndex;
        position = p.position;
        description = p.description;
        author = p.author;
        album = p.album;
        genre = p.genre;
        imageUrl = p.imageUrl;
        link = p.link;
        copyright = p.copyright;
        type = p.type;
        namePrefix = p.namePrefix;
        extension = p.extension;
        loaded = p.loaded;
        items = new ArrayList<>(p.items);
        // An order whose size differs from the items is dropped, since trackAt and stepOf would
        // ignore it anyway; e.g. 4 items with a 3-entry order gives null, so the copy plays in
        // sequence.
        order = p.order == null || p.order.size() != items.size() ? null : new ArrayList<>(p.order);
    }

    /** Whether a page's track arrays hold tracks, which its playlist service then expands. */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        Resources res = ctx.getResources();
        // Only types and files are compared: 3 types and 3 files gives true, while 3 and 2, or 0
        // and 0, gives false; titles and descriptions are not checked.
        int count = res.getStringArray(typesResId).length;
        return count > 0 && count == res.getStringArray(filesResId).length;
    }

    /** Called by the pages before they compare their playlist with the service's; nothing to check. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new random play order; the current track keeps playing and the others follow it. */
    public void shuffle() {
        // Every index but the current one is shuffled, then the current index goes back in front;
        // e.g. 5 items with current 2 gives 2 followed by 0, 1, 3 and 4 in random order. With no
        // valid current index all items are shuffled.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * The shuffled order applies only in SHUFFLE mode and while it has one entry per item, so
     * adding or removing tracks after a shuffle falls back to sequence.
     */
    private int trackAt(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size() ? order.get(step) : step;
    }

    private int stepOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size() ? order.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK;
     * past the last track the playlist wraps unless the repeat mode is OFF. Returns false when
     * there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats under ONE_TRACK: the index stays put and true tells the
        // caller to play it again, while MANUAL moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // e.g. shuffled order [2, 0, 1] with current index 0: stepOf gives 1, so step 2, and
        // trackAt gives item 1. Without a valid current index play starts at step 0.
        int step = isValidIndex(currentIndex) ? stepOf(currentIndex) + 1 : 0;
        // Past the last step, OFF returns false and leaves currentIndex as it was; the other modes
        // wrap, e.g. 3 items in sequence with current 2 under ALL_TRACKS moves to 0.
        if (step >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        currentIndex = trackAt(step);
        return true;
    }

    /** Moves to the previous track in play order, wrapping unless the repeat mode is OFF. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Without a valid current index previous also lands on step 0, the first track, not the
        // last.
        int step = isValidIndex(currentIndex) ? stepOf(currentIndex) - 1 : 0;
        // Before the first step, OFF returns false and any other mode wraps to the last step; e.g.
        // current 0 of 3 items in sequence goes to 2.
        if (step < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = items.size() - 1;
        }
        currentIndex = trackAt(step);
        return true;
    }

    /** The same playlist: the same id. */
    public boolean matches(Playlist other) {
        // Only ids are compared, and TextUtils.equals lets two playlists with null ids match.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Each side is walked in its own play order through trackAt, so the same tracks in another
        // order differ, while a shuffled playlist whose order happens to be the sequence matches a
        // sequential one.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int step = 0; step < size(); step++) {
            if (!items.get(trackAt(step)).matches(other.items.get(other.trackAt(step)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files.
     */
    public static class PlaylistLoader {

        /**
         * load goes from LOADING to LOADED and save from SAVING to SAVED or FAILED; no method here
         * sets CANCELLED, only a write to the public field.
         */
        public enum LoaderState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by a running load, which
         * checks it before each item and before keeping its result.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist throws IOException.
         */
        public void load(Context ctx, String filename) throws IOException {
            state = LoaderState.LOADING;
            // Taken before the file is opened; File.lastModified gives 0 for a missing file, and
            // openFileInput then throws FileNotFoundException.
            timestamp = ctx.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = ctx.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // repeatMode, shuffleMode, currentIndex, items, and each item's uri and type are
                // required: a missing key throws JSONException and an unknown enum name
                // IllegalArgumentException, both rethrown below as IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.loaded = true;
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject o = items.getJSONObject(i);
                    // Types are written in lower case and upper-cased here with Locale.US, so
                    // valueOf gets the constant name whatever the device locale.
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("uri"), AudioItem.TrackType.valueOf(o.getString("type").toUpperCase(Locale.US)));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // The order is optional and taken as written; if its size differs from the items,
                // trackAt and stepOf ignore it.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    p.order = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.order.add(order.getInt(i));
                    }
                }
                // The result is kept only while the state is still LOADING, so a cancel during the
                // item loop leaves playlist as it was and load returns normally.
                if (state == LoaderState.LOADING) {
                    playlist = p;
                    state = LoaderState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException ex) {
                throw new IOException(ex);
            }
        }

        /** The playlist that load read. */
        public Playlist read(Context ctx) {
            // null until a load has finished, unless a playlist was passed to the constructor; ctx
            // is not used.
            return playlist;
        }

        public void save(Context ctx, String filename) throws IOException {
            // The playlist must be set, by the constructor or a finished load, or the first put
            // throws NullPointerException.
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // org.json's put removes the key for a null value, so null fields are left out and
                // load's optString with a null fallback turns them back into null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("uri", item.uri).put("type", item.type.name().toLowerCase(Locale.US)));
                }
                json.put("items", items);
                if (playlist.order != null) {
                    json.put("order", new JSONArray(playlist.order));
                }
                OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.SAVED;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException(ex);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isDone() {
            return state == LoaderState.LOADED || state == LoaderState.SAVED;
        }
    }

    /**
     * Builds a playlist from a page's four parallel track arrays (files, titles, descriptions and
     * types), on top of the tracks and settings set on it. Its path is the playlist's id and asset
     * folder.
     */
    public static class PlaylistExpander extends Playlist {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String path;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context ctx) {
            // The owner is the given context's class; path, and with it the id and default folder,
            // stays null with this constructor.
            ownerClassName = ctx.getClass().getName();
        }

        public PlaylistExpander(String path, String title) {
            this.path = path;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Every array is indexed up to files.length, so a shorter titles, descriptions or
            // types array throws ArrayIndexOutOfBoundsException; a type that names no TrackType
            // after trimming and upper-casing throws IllegalArgumentException.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.TrackType.valueOf(types[i].trim().toUpperCase(Locale.US))));
            }
            return this;
        }

        public Playlist build() {
            // The result is a copy carrying the expander's settings, such as repeatMode and
            // shuffleMode, so tracks added to the expander afterwards do not reach it.
            Playlist p = new Playlist(this);
            p.id = path;
            // The id is always path, and path becomes the folder only when no folder was set.
            if (p.folder == null) {
                p.folder = path;
            }
            // A shuffled playlist without a usable order gets a fresh one, with the current track
            // first.
            if (shuffleMode == ShuffleMode.SHUFFLE && p.order == null) {
                p.shuffle();
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isDone() {
            return state == State.DONE;
        }
    }
}
