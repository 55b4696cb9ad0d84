package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio51842Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio51842 page;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaInfo();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindAudio = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, app, AudioService.class);
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = main.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf(main.getListView()).performItemClick(Arrays.asList(classes).indexOf(Audio51842.class.getName()));
        page = Robolectric.buildActivity(Audio51842.class, shadowOf(main).getNextStartedActivity()).setup().get();
        run();
    }

    /** Runs the playlist manager's work that the page started, as the system would. */
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (intent.getComponent().getClassName().equals(Audio51842_PlaylistManager.class.getName())) {
                handle.invoke(Robolectric.buildService(Audio51842_PlaylistManager.class, intent).create().get(), intent);
            }
        }
    }

    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private View row(int position) {
        return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        row(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
    }

    /** The progress dialog prepared with no track picked, as when it comes back without one. */
    @Test
    public void theProgressDialogWithoutItsTrackShowsTheErrorToast() {
        page.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
