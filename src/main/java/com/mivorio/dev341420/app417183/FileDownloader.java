/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage as
 * local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR
 * or CANCELLED. A CANCEL intent is acted on in onStartCommand on the main thread, so it can reach
 * the download that is running. It does this by setting the shared volatile flags that
 * onHandleIntent reads and that the ProgressListener returns to the fetcher. A cancel for an
 * address that is not being fetched is kept in queuedCancels and applied when that address's
 * queued request comes up. Timestamps let an older cancel leave a newer request for the same
 * address alone.
 */
package com.mivorio.dev341420.app417183;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
	/**
	 * Address and request time of the download now running, or a null url between downloads;
	 * written on the worker thread and read by onStartCommand on the main thread, hence volatile.
	 */
	private volatile String url;
	private volatile long timestamp;
	/**
	 * Set by a matching CANCEL or by onDestroy; checked after the fetch returns to choose the
	 * CANCELLED broadcast over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/** The time of each CANCEL of an address that was not running: a queued download of it. */
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
	/**
	 * Listener of the current or last download, kept so onStartCommand and onDestroy can flag it;
	 * nothing clears it after a download ends.
	 */
	volatile ProgressListener listener;
	/**
	 * Set in onCreate, which runs before any start command, so every broadcast helper can use it.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Copies the request's extras first so receivers can match the error to their request;
	 * FROM_URI and ERROR_MESSAGE then overwrite any extras of the same name.
	 */
	private void sendErrorBroadcast(String fromUri, String errMsg, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE", errMsg);
		broadcastManager.sendBroadcast(intent);
	}

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


	/**
	 * Receives the total size and progress from FileFetcher for one download; its own cancelled
	 * flag is what onProgress hands back.
	 */
	private final class ProgressListener implements FileFetcher.DownloadListener2 {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
        volatile boolean cancelled;
		
		ProgressListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public int getBufferSize()
		{
			// The buffer is 5% of the total size but at least 2 MB: 100 MB gives 5 MB, 10 MB gives
			// 512 KB so 2 MB is used, and a total still at 0 also gives 2 MB.
			int calculatedBufferSize = (int)(totalBytes * 0.05);
			int minimumBufferSize = 2097152; // 2MB
			return Math.max(calculatedBufferSize, minimumBufferSize);
		}
		
		@Override
		public boolean onProgress(long downloadedBytes) 
		{
            // Once cancelled, no further PROGRESS broadcasts are sent; the flag is returned to the
            // caller either way.
            if (!cancelled)
            {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev341420.app417183.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("com.mivorio.dev341420.app417183.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
			return cancelled;
		}

		@Override
		public void setTotalBytes(long totalBytes) 
		{
            this.totalBytes = totalBytes;
		}		
	}

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // A null address or path yields null with no broadcast.
        if (fromUri == null || toPath == null) {
            return null;
        }
        File targetFile = new File(toPath);
        // A directory target gets a file name guessed from the address, e.g. an address ending in
        // /file.zip is saved as file.zip inside the directory.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }
        // With overwrite off, an existing file is returned untouched, with no fetch and no
        // DOWNLOADING broadcast, and onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                // acquire() may throw UnsupportedOperationException on some devices
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            String targetPath = targetFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev341420.app417183.extra.TO_PATH", targetPath);
            broadcastManager.sendBroadcast(intent);

            // The listener gets its own copy of the request intent; replacing the field lets
            // cancels reach this download.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));
            FileFetcher.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, listener);
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on success and on failure; isHeld skips the release when acquire did not take
            // hold.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled when the service is torn down.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand. Each download starts uncancelled, unless it was
		// cancelled while queued.
		if ("com.mivorio.dev341420.app417183.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Reset for each request, so a cancel of the previous download does not carry over.
		cancelled = false;
		url = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev341420.app417183.extra.TIMESTAMP", 0L);
		// Removing the queued cancel means it is used once. It applies if either timestamp is 0 or
		// it is not older than this request: a queued 90 against a request of 100 is dropped and
		// the download runs, while a queued 100 or 120 cancels it.
		Long queuedCancel = url == null ? null : queuedCancels.remove(url);
		if (queuedCancel != null && (queuedCancel == 0L || timestamp == 0 || queuedCancel >= timestamp)) {
			cancelled = true;
		}
		String targetPath = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev341420.app417183.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev341420.app417183.extra.OVERWRITE", true);
		
		// Missing address or path gives an ERROR broadcast, and url is cleared so later cancels
		// are queued rather than matched.
		if (url == null || targetPath == null) {
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
			url = null;
			return;
		}

        // The flag is read again after the fetch, since onStartCommand may set it while
        // downloadFile runs; a cancel at any point yields CANCELLED instead of DOWNLOADED.
        File outputFile = cancelled ? null : downloadFile(url, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) {
            sendCancelledBroadcast(url, intent);
        } else if (outputFile != null) {
            String fromUri = url;
            String filePath = outputFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev341420.app417183.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev341420.app417183.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Cleared so that a CANCEL arriving between downloads is queued rather than matched to
        // this finished one.
        url = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// CANCEL can act while the worker is busy; the CANCEL itself is still queued and later
		// ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev341420.app417183.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.mivorio.dev341420.app417183.extra.TIMESTAMP", 0L);
                // A cancel matches the running request when either timestamp is 0 or the cancel is
                // not older: a cancel of 100 or 0 against a running 100 matches, a cancel of 90
                // does not.
                boolean cancelMatchesCurrent = (cancelTimestamp == 0L || timestamp == 0 || cancelTimestamp >= timestamp);
				// A null address cancels whatever is running; an empty one does nothing; any other
				// unmatched address is stored for its queued request and replaces an earlier
				// stored cancel for that address.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && cancelMatchesCurrent)) {
					cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
				} else if (fromUri.length() > 0) {
					queuedCancels.put(fromUri, cancelTimestamp);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
