/*
 * Keeps one in-memory AudioCacheMap for the currently selected cache file and uses it to track the
 * state of each cached audio item, handing saving, loading, downloading and out-of-file updates to
 * the AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater services by intent.
 * Those helpers answer with local broadcasts that the four inner receivers turn into item state
 * changes and into this service's own broadcasts. A public static map, keyed by cache filename,
 * holds AudioCacheMap instances outside any one service instance. savingFile and loadingFile allow
 * only one save and one load of a given name at a time. lastChangeTime against lastSaveTime
 * decides whether anything needs saving. activeDownloads and pendingDownloads decide when the
 * service saves and leaves the foreground.
 */
package com.mivorio.dev341420.app417183;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Prefix for this service's own actions and outgoing broadcasts; the receivers below match the
     * helper services' broadcast actions by their full literal names instead.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev341420.app417183.AudioCache";
    private static final String ACTION_START = BROADCAST_PREFIX + ".action.START";
    private static final String ACTION_SAVE_CACHE = BROADCAST_PREFIX + ".action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = BROADCAST_PREFIX + ".action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = BROADCAST_PREFIX + ".action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = BROADCAST_PREFIX + ".action.DOWNLOAD";
    private static final String ACTION_DELETE = BROADCAST_PREFIX + ".action.DELETE";
    /**
     * The receivers below read these same keys from the helpers' broadcasts, and the intents sent
     * to the helpers carry them too, so a changed key value must still match on both sides.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app417183.extra.FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev341420.app417183.extra.KEY";
    private static final String EXTRA_FILE = "com.mivorio.dev341420.app417183.extra.FILE";
    private static final String EXTRA_PATH = "com.mivorio.dev341420.app417183.extra.PATH";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev341420.app417183.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev341420.app417183.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev341420.app417183.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev341420.app417183.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app417183.extra.STATUS";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev341420.app417183.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev341420.app417183.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev341420.app417183.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev341420.app417183.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev341420.app417183.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app417183.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev341420.app417183.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev341420.app417183.extra.TOTAL_BYTES";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".broadcast.DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + ".broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = BROADCAST_PREFIX + ".broadcast.DELETED";
    private static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + ".broadcast.STATUS_CHANGE";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".broadcast.CANCELLED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".broadcast.SAVED";

    /**
     * Public and static, so it is reachable from outside this service; created lazily on the first
     * putCache with a usable name, and ConcurrentHashMap takes no null keys or values, which
     * putCache guards against.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * A null or empty name is ignored, and a null cache removes the entry, so putCache("a", null)
     * drops whatever map was stored for "a".
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Gives null for an empty name, before anything was stored, or for an unknown name; selectFile
     * takes null to mean that no in-memory copy exists and that the file must be loaded from disk.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Name of the cache file whose items `cache` holds; empty until setCurrentFile picks one, and
     * it is the fallback name for the SAVE_CACHE and LOAD_CACHE actions.
     */
    private String currentFile = "";
    /**
     * When non-empty, this name is loaded as soon as the running save ends in SAVED, CANCELLED or
     * ERROR, and is then cleared.
     */
    private String pendingFile = "";
    /**
     * Wall-clock millis of the latest status change or completed load; isStale compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Copied into lastSaveTime on SAVED, so a change made while the saver runs still counts as
     * unsaved: a save starts at 1000, a change at 1500, SAVED arrives at 2000, lastSaveTime
     * becomes 1000, and 1500 > 1000 keeps isStale true.
     */
    private long saveStartTime;
    /**
     * Name being saved, or "" when no save is running; it blocks a second save of the same name,
     * and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name being loaded by loadFile, or "" when none; it blocks a second load of the same name and
     * filters the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loadingFile;
    /**
     * All broadcasts sent and received here go through LocalBroadcastManager, so they stay inside
     * this process.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys handed to the downloader or reported as downloading; it is set back to null once
     * emptied, so isPending then answers false without a lookup.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by startDownload; it drops when a pending or current-file download
     * ends, and reaching zero triggers saveIfChanged and stopForeground. Below zero it is clamped
     * back to zero.
     */
    private int activeDownloads;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCache.StatusListener listener;
    private NotificationManager nm;
    /**
     * Created once by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder nb;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this service, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name an existing channel, so "audio_cache" is created
        // here before getNotificationBuilder uses it; it is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            nm.createNotificationChannel(nc);
        }

        // The field initializer already made a map, so this only replaces a null map or the shared
        // EMPTY one, then hooks statusListener so every change stamps lastChangeTime.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;

        // Each filter lists every broadcast action its receiver branches on; an action missing
        // from a filter would never reach the matching branch in onReceive.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev341420.app417183.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app417183.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // No save is considered running at start, so the first switchCache for any name
                // proceeds.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev341420.app417183.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app417183.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper result calls back during teardown; because
        // savingFile is reset here, the later saveIfChanged can start a save even for a name whose
        // save was still running.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Still runs after unregistering, so unsaved changes get a saver started, although no
        // SAVED result will reach this instance.
        saveIfChanged();
        // The map may still sit in the static cacheMaps, so its callbacks are cleared to stop it
        // calling into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFile; if both are empty, switchCache
            // later drops the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, lastChangeTime 500 and
            // lastSaveTime 700 mean isStale is false and nothing is saved.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isStale()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The extras from the intent become startDownload's arguments, and its boolean result
            // is dropped here.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // The FROM_URI extra doubles as the cache key for deletion.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves currentFile only when a change was stamped after the last completed save.
     */
    private void saveIfChanged() {
        if (isStale()) {
            saveCache(currentFile);
        }
    }

    /**
     * Goes through switchCache with the current map, which also stores that map in cacheMaps under
     * the given name.
     */
    private void saveCache(String filename) {
        switchCache(filename, cache);
    }

    /**
     * Sets "notfound_<filename>" in the "AudioCacheService" preferences; requestLoad reads it to
     * skip files already merged or reported missing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                // apply queues the write asynchronously, so the flag is visible in memory at once
                // and reaches disk later.
                edit.apply();
            }
        }
    }

    private void switchCache(String filename, AudioCacheMap newCache) {
        // A save already running for the same name makes this return; a different name goes ahead
        // and replaces savingFile, after which the saver's SAVED for the earlier name is ignored.
        if (filename == null || filename.length() <= 0 || newCache == null || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is stored in cacheMaps under that name
        // before the saver starts.
        putCache(filename, newCache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Selecting the name that is already current does nothing. With a current file, its map is
     * stored and saved under the old name, then the new file is selected without merging. With no
     * current file yet, the new file is selected with merge so items gathered before any file was
     * chosen carry over.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile != null && currentFile.length() > 0) {
                putCache(currentFile, cache);
                saveCache(currentFile);
            } else {
                selectFile(filename, true);
                return;
            }
        }
        selectFile(filename, false);
    }

    /**
     * With no stored map for the name, a fresh map is built, optionally filled from the old one,
     * stored, and a disk load is started; otherwise the stored map is rewired to this service's
     * callbacks, optionally merged, and made current. currentFile is set last either way, and the
     * loader's LOADED handler only acts when its name equals currentFile.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            if (merge && oldCache != null) {
                cache.merge(oldCache);
            }
            putCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the stored map is
            // already the current one.
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Both stamps start at 0, so a fresh service is not stale until the first status change or
     * completed load.
     */
    private boolean isStale() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Does nothing when the same name is already loading; otherwise records it in loadingFile,
     * starts AudioCacheLoader, and clears pendingFile if it named this file.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Given to every map this service builds or adopts; a true result becomes a DELETED broadcast,
     * and false becomes an ERROR broadcast carrying the localized message with the filename.
     */
    private final AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(final String key, final String filename, boolean result) {
            if (result) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Field initializers run in text order, so this must stay below deleteCallback; placed above
     * it, the map would receive a null callback.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Each change stamps lastChangeTime, which makes isStale true until a save started after it
     * completes, then broadcasts STATUS_CHANGE and finally calls the optional listener.
     */
    private final AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the enum constant's name as a string; a null state throws here.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for failures not tied to a key: EXTRA_FILE is empty and no message is attached.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(error);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_FILE, key);
        broadcaster.sendBroadcast(error);
    }

    /**
     * Sent for cancelled saves and cancelled loads alike, with only the filename to tell them
     * apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts a load of another cache file in merge-and-delete mode; the loader-broadcast handler
     * reads the same flag to merge that file into the current one. loadingFile is not set, so this
     * load neither blocks nor is blocked by loadFile.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            // `cached` holds the notfound flag; true means this file was already merged or found
            // missing, so no load is started.
            boolean cached = false;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    cached = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if (!cached && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * ArraySet stores each key once, so adding a key repeatedly still needs only a single removal.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe: no set or a null key both answer false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    
    /**
     * Handles the downloader's broadcasts. `cached` is true when EXTRA_AUDIO_CACHE_FILENAME, which
     * startDownload and cancelDownload fill with currentFile, still equals currentFile. A
     * broadcast for any other file is still applied to the current map when that map reports the
     * key as ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download starts while currentFile is "a" and the user then switches to
            // "b"; the broadcast names "a", so `cached` is false and only cache.isReady(key) in
            // b's map lets it through.
            boolean cached = (filename != null && filename.equals(currentFile));
            if ("com.mivorio.dev341420.app417183.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean handled = cached || cache.isReady(key);
                    if (handled) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The key is recorded here as well, so the later DOWNLOADED, CANCELLED or
                        // ERROR broadcast finds it pending.
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        trackPending(key);

                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_DOWNLOADING);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_FROM_URI, key);
                        bintent.putExtra(EXTRA_TO_PATH, path);
                        broadcaster.sendBroadcast(bintent);
                    }
                }
            }
            if ("com.mivorio.dev341420.app417183.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean handled = cached || cache.isReady(key);
                    if (handled) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Pinning comes before the DOWNLOADED state, so the item is already pinned
                        // when the status change is broadcast.
                        cache.setPinned(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent rides on the downloader's broadcast; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {

                                }
                            }
                        }
                        // Pending is read before the key leaves the set, because removing it first
                        // would make isPending false.
                        boolean pending = cached || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // Only pending or current-file downloads lower the count; at zero the
                        // service saves and stopForeground(true) also removes the progress
                        // notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also took the result, so such a download is
                    // recorded both in the current map and, through the updater, in its own file.
                    // All three of filename, key and path must be non-empty.
                    if (!cached) {
                        // Downloads that belong to another cache file are recorded through AudioCacheUpdater
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent uintent = new Intent("com.mivorio.dev341420.app417183.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                uintent.putExtras(intent.getExtras());
                            }
                            uintent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            uintent.putExtra(EXTRA_KEY, key);
                            uintent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, uintent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev341420.app417183.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean handled = cached || cache.isReady(key);
                    if (handled) {
                        // Missing byte extras default to 0, and both counts are cast to int
                        // because setProgress takes ints.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long limit = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String text = "";
                        if (path != null) {
                            // Only the last path segment is shown: "/data/audio/song.mp3" becomes
                            // "song.mp3"; a backslash is tried only when no slash is found.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                path = path.substring(slash + 1);
                            }
                            text = path;
                        }
                        Notification n = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) limit, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding one.
                        nm.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            if ("com.mivorio.dev341420.app417183.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean handled = cached || cache.isReady(key);
                    if (handled) {
                        // The state change alone reports the cancellation; bookkeeping then
                        // follows the same pending and count rules as DOWNLOADED.
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        boolean pending = cached || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev341420.app417183.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean handled = cached || cache.isReady(key);
                    if (handled) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        // A non-empty message from the downloader is forwarded with the key;
                        // otherwise the generic error with an empty file is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_ERROR);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            bintent.putExtra(EXTRA_FILE, key);
                            broadcaster.sendBroadcast(bintent);
                        } else {
                            broadcastError();
                        }
                        // Same pending and count rules as DOWNLOADED: the key leaves the set and
                        // the last active download ends the foreground state.
                        boolean pending = cached || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts naming the save in progress, so the result of a save replaced by a
     * newer name is dropped. Each outcome clears savingFile and then starts any pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The save time is the moment the saver was started. Any change stamped before
                    // that moment counts as saved from now on.
                    lastSaveTime = saveStartTime;
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_SAVED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bintent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadFile clears pendingFile itself when the names match; the explicit
                        // reset also covers the case where loadFile returned early because that
                        // file was already loading.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev341420.app417183.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev341420.app417183.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts in two modes chosen by MERGE_AND_DELETE: merging another
     * file into the current map (from requestLoad), or completing the load of the current file
     * (from loadFile).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded file's map takes in the current items and becomes the
                    // current map under currentFile; the merged file is deleted from disk, flagged
                    // notfound, and dropped from cacheMaps.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean loaded = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusListener = statusListener;
                                // The merge runs toward the loaded map, filling it with the
                                // current items before it replaces `cache`.
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                // Stored under currentFile, not under the merged name, so the
                                // combined items are what the next save writes to the current
                                // file.
                                putCache(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is looked for and
                                // deleted.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // the result of removing the merged file is not used
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name stops requestLoad from loading and merging
                                // this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes isStale true, so the next saveIfChanged
                            // writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Normal mode only acts if the file is still current; selectFile looks the
                        // name up in cacheMaps again and, with merge, folds the current map into
                        // whatever map is stored there before adopting it.
                        if (filename.equals(currentFile)) {
                            selectFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // A completed load counts as a change, so the loaded state is saved by
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // In merge mode a missing file is only flagged so requestLoad skips it later; in
            // normal mode it is reported as an error, and only while that file is the one loading.
            if ("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-mode loads are dropped without any broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads belonging to another cache
     * file; SAVED always sends the autoplay intent and the DOWNLOADED broadcast, while the set and
     * count bookkeeping happens only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {

                            }
                        }
                    }

                    // The same pending rules as the downloader receiver: the key leaves the set
                    // and the last active download saves and drops the foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancelled and failed updates send no broadcast of their own; they only settle the
            // pending set and the active count.
            if ("com.mivorio.dev341420.app417183.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev341420.app417183.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once on channel "audio_cache"; setOnlyAlertOnce keeps the frequent progress updates
     * from alerting again, and setOngoing stops the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (nb == null) {
            nb = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return nb;
    }

    /*
     Public interface
     */

    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true without starting a second download.
        if (isPending(from)) {
            return true;
        }

        if (cache != null && from != null && from.length() > 0) {
            // Unless overwrite is asked for, an existing cached file only sets the item to READY
            // and broadcasts ALREADY_IN_CACHE, then sends any autoplay intent. Nothing is downloaded.
            if (!overwrite && cache.isCached(from)) {
                String path = cache.getCachePath(from);
                if (new File(path).exists()) {
                    cache.setState(from, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(intent);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {

                        }
                    }
                    return true;
                }
            }
            // Checked after the already-cached shortcut, so a cached file on disk is still
            // reported when storage is unavailable; the download path returns false before any
            // state changes.
            if (!BackgroundSettings.isStorageAvailable()) {
                return false;
            }
            // The item is marked QUEUED, the cache directory is created, and a fresh path is
            // generated and stored; the downloader then gets that path read back through
            // getCachePath.
            cache.setState(from, CacheItem.CacheState.QUEUED);
            File cacheDir = new File(cache.getDirectory());
            cacheDir.mkdirs();
            String path = cache.generatePath(from);
            cache.setPath(from, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, cache.getCachePath(from));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The receiver compares this name with currentFile at completion to tell whether the
            // result belongs to the map that is then current.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader is always sent false; the overwrite argument only decides whether the
            // already-cached shortcut above is skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> mimetypes = new ArrayList<>();
            mimetypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimetypes);
            Notification n = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each download handed to the downloader counts one active download and puts the
            // service in the foreground with an empty progress notification.
            activeDownloads++;
            // Called for every new download; repeated calls with the same id update the existing
            // foreground notification.
            startForeground(R.id.audio_download_notification, n);
            startService(intent);
            // The key is tracked so its DOWNLOADED, CANCELLED or ERROR broadcast can lower
            // activeDownloads.
            trackPending(from);
            return true;
        }
        return false;
    }

    /**
     * Passes progress straight to the current map; it does nothing when there is no map.
     */
    public final void setProgress2(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Downloads the given URI, or only marks it ready if it is already cached.
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items; the downloader's CANCELLED broadcast
     * then does the state and count bookkeeping.
     */
    public final void cancelDownload(String from) {
        if (cache == null || from == null || from.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getState(from);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev341420.app417183.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            startService(intent);
        }
    }

    /**
     * Returns true once the key is known as cached, before any deletion finishes; the outcome
     * arrives later as DELETED or ERROR. An empty path still returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0 || !BackgroundSettings.isStorageAvailable()) {
            return false;
        }
        // Uncached keys and a missing map, key or storage all give false with nothing changed.
        if (cache.isCached(key)) {
            final String path = cache.getCachePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                cache.setPinned(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the item is unpinned and reset to READY at
                    // once, with no DELETED broadcast.
                    cache.setPinned(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, the caller gets CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isReady(String key) {
        if (cache != null) {
            return cache.isReady(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Without a map, an empty string stands for no path.
     */
    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getCachePath(key);
        }
        return "";
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }
}
