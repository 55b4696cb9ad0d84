/*
 * Exercises AudioCacheService against a local HttpServer on a free port. The server answers any
 * path with a declared 2000-byte body and labels .mp3 paths audio/mpeg and others text/html. It
 * answers 404 for /missing.mp3, and for /slow.mp3 it pauses after the first 1000 bytes until the
 * test releases it. The two latches let a test run a download on a worker thread, act while the
 * download is halfway, then let it finish. The listen helper collects one local broadcast action.
 * Between steps, runner.run() or idle() lets started services and posted main-looper work finish
 * before anything is checked.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by the server once half of /slow.mp3 is sent; waiting on it proves the download
     * is in progress.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Counted down by the test to release the rest of /slow.mp3; the server waits at most five
     * seconds, so a forgotten release still lets the exchange end.
     */
    private final CountDownLatch sendSecondHalf = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioPageRunner runner;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Downloads into the cache need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The declared length of 2000 matches the two 1000-byte writes, and even the 404 sends
            // the full body.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 2000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            if (path.equals("/slow.mp3")) {
                firstHalfSent.countDown();
                try {
                    sendSecondHalf.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                }
            }
            body.write(new byte[1000]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        runner = new AudioPageRunner();
        // The tests use the runner's own cache instance, the one its bind intents resolve to, so
        // services run by runner.run() act on the same state the tests read.
        service = runner.cache;
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // An IntentFilter matches only when it holds every category the intent carries, so the
        // default category is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void downloadLandsInTheCacheThenACachedTrackPlaysAndADeletedOneIsGone() throws Exception {
        String key = base + "/track.mp3";
        List<Intent> downloaded = listen("com.mivorio.dev341420.app417183.AudioCache.broadcast.DOWNLOADED");
        // runner.run() then hands the started download intent to a freshly built FileDownloader
        // and handles whatever it starts in turn.
        assertTrue(service.download(key));
        runner.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(key).state);
        assertEquals(1, downloaded.size());
        File file = new File(service.getCachePath(key));
        // 2000 bytes is the two 1000-byte halves, so the whole body reached the cache file.
        assertEquals(2000, file.length());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again with play-after-download, a cached track plays at once and leaves no notification.
        Intent play = new Intent(app, AudioCacheService.class);
        service.startDownload(key, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        // Because the track is already cached, the play request fires the given PendingIntent
        // straight away, which shows up as a started AudioCacheService.
        assertEquals(AudioCacheService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteCachedFile(key));
        // Idling runs the posted work that removes the file and unpins the item.
        idle();
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(key).pinned);
    }

    @Test
    public void anHtmlAnswerOrA404EndsInErrorAndLeavesNoFile() throws Exception {
        List<Intent> errors = listen("com.mivorio.dev341420.app417183.AudioCache.broadcast.ERROR");
        // page.html fails on its text/html type despite the 200 status, and missing.mp3 fails on
        // its 404 despite the audio type, so each rule is checked by itself.
        for (String key : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            service.download(key);
            runner.run();
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(key).state);
        }
        // An empty cache directory shows that neither failed download left a partial file.
        assertEquals(0, new File(service.cache.getDirectory()).list().length);
        assertEquals(2, errors.size());
        // The second ERROR broadcast, from the 404, carries a message extra.
        assertNotNull(errors.get(1).getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aCancelStopsTheDownloadOrTheQueuedOneAndStaysCancelled() throws Exception {
        final String key = base + "/slow.mp3";
        String queued = base + "/track.mp3";
        service.download(key);
        // The download intent is taken off the started list by hand, so only this worker handles
        // it.
        final Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        // onHandleIntent blocks while the server holds back the second half, so it runs on its own
        // thread while the test sends cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        assertTrue(firstHalfSent.await(5, TimeUnit.SECONDS));

        service.download(queued);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.cancelDownload(queued);
        Intent cancelQueued = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Both cancels go through onStartCommand while the worker is still inside onHandleIntent,
        // as they would arrive during a running download.
        downloader.onStartCommand(cancelQueued, 0, 3);
        service.cancelDownload(key);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        // Only after both cancels is the rest of the file released, so the test checks that the
        // late bytes do not turn the cancelled download into DOWNLOADED.
        sendSecondHalf.countDown();
        worker.join(5000);
        // The queued download and the CANCEL also reach the queue after the download.
        downloader.onHandleIntent(next);
        downloader.onHandleIntent(cancel);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(key).state);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);
        // The cancelled download leaves nothing in the cache directory.
        assertEquals(0, new File(service.cache.getDirectory()).list().length);
    }

    @Test
    public void theMapIsSavedAndLoadedBack() throws Exception {
        String key = base + "/track.mp3";
        // setCurrentFile names the file the cache map is kept in, and run() lets the service
        // finish with it before the download starts.
        service.setCurrentFile("audio_cache.dat");
        runner.run();
        service.download(key);
        runner.run();
        String path = service.getCachePath(key);
        service.onDestroy();
        // With null in the static entry for that name, the new service below must take the map
        // from the file.
        AudioCacheService.putCache("audio_cache.dat", null);

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("audio_cache.dat");
        runner.run();
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The reloaded item keeps its state and pin and points at the same cached file path as
        // before.
        assertTrue(item.pinned);
        assertEquals(path, item.fileName);
    }
}
