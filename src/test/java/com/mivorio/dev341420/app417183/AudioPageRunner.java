/*
 * Stands in for the system around an audio page. The constructor resets the LocalBroadcastManager
 * singleton, sets up the media and storage shadows and makes AsyncTasks run inline. It then
 * creates one AudioCacheService and one AudioService and registers their binders for the bind
 * intents, so bindService hands them back. open() starts MainActivity, clicks the entry whose
 * class name matches the page, builds the started activity and runs services. run() drains the
 * started-service list, giving each intent to the matching instance or to a new IntentService. The
 * cache must be registered before AudioService is created, because the audio service binds to it
 * on creation.
 */
package com.mivorio.dev341420.app417183;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Opens an audio page from the start and runs the services that the app starts, as the system would. */
class AudioPageRunner {
    private static final String APP = "com.mivorio.dev341420.app417183.";
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final Intent bindAudio;
    private final Intent bindCache;

    AudioPageRunner() throws Exception {
        // a fresh start: no receivers of the pages of an earlier test
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static field set to null, the next getInstance builds a new manager holding no
        // receivers.
        broadcasts.set(null, null);
        AudioServiceTest.mediaInfo();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks now run on the calling thread as soon as they are executed, so their results
        // are in place when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Null is put for the cache name before the service is built, so the service does not
        // start from an earlier test's map.
        AudioCacheService.putCache("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindAudio = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        bindCache = new Intent(app, AudioCacheService.class);
        // The cache binder must be registered before AudioService is created below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).getNextStartedService(); // its bind to the cache, which Robolectric lists too
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(), audio.onBind(null));
    }

    /** Opens the page as a tap on its entry in the start does. */
    <T extends Activity> ActivityController<T> open(Class<T> page) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = main.getResources().getStringArray(R.array.activity_000_classes);
        // The clicked position is the index of the page's class name in the start list's class
        // array.
        shadowOf(main.getListView()).performItemClick(Arrays.asList(classes).indexOf(page.getName()));
        // The page is built from the intent the click started, so it gets the same extras it would
        // get from the start list.
        ActivityController<T> controller = Robolectric.buildActivity(page, shadowOf(main).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /** Runs the services that the app started until none is left. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // onHandleIntent is protected on IntentService; reflection makes it callable on any
        // subclass built below.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The looper is idled after every intent, so services started while an intent is handled
        // join the list and are run in the same call, until getNextStartedService returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
                continue; // Robolectric lists the bound ones too
            } else if (name.equals(AudioService.class.getName())) {
                // Each intent gets start id 1 on the one shared instance.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other service is built fresh with its intent and handles it on this thread;
                // asSubclass throws if the named class is not an IntentService.
                handle.invoke(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }
}
