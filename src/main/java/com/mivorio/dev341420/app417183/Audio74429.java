/*
 * Drives an audio playlist screen. It builds or loads a playlist and shows it in a RecyclerView.
 * Play, pause, stop, seek, next and previous commands go to a bound AudioService as intents, and
 * the service's local broadcasts update the controls. A second bound AudioCacheService keeps
 * download state per track uri, which PlaylistCacheTask reconciles with files on disk and with the
 * service's current track. Loading, saving and expanding the playlist go through
 * Audio74429_PlaylistManager, which returns results through a static current playlist plus a
 * broadcast; services are bound and receivers registered in onStart and released in onStop, so any
 * code that touches audioService or audioCache must allow null.
 */
package com.mivorio.dev341420.app417183;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio74429 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener {
	private static boolean ready = true;

	/**
	 * Returns "audio_event", the lowercased form of "Audio_event"; callers invoke it alongside
	 * getActivityTitleForAnalytics after playback actions.
	 */
	private static String getEventName() {
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * Shared by every instance of the activity; isParentReachable passes it this activity and the
	 * "material" key and returns its answer.
	 */
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
	/**
	 * Set from onToolbarSwatchReady when a primary swatch color arrives, and applied there as the
	 * background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the four
	 * receivers, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcast;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;
	/**
	 * The view fields are looked up lazily on first use; onStop nulls titleView and seekBar so the
	 * next lookup finds the views again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * serviceBound turns true in onServiceConnected, and serviceConnecting is true from
	 * bindService until onStop; together they keep onStart from binding twice and let onStop
	 * unbind a connection still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceConnecting = false;
	/**
	 * Null until the player connection reports in and set back to null in onDestroy;
	 * onServiceDisconnected clears only serviceBound, so this reference stays set after a
	 * disconnect.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set when the cache connection reports in; PlaylistCacheTask reads it from its background
	 * thread through the activity reference.
	 */
	private AudioCacheService audioCache;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private Playlist playlist;
	/**
	 * The most recent cache sync task; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask playlistCacheTask;
	/**
	 * Whether the options menu keeps its refresh item; true only when the playlist is expandable,
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner is requested before refreshItem exists; onCreateOptionsMenu
	 * sees it and starts the spinner once the item has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track arrays can be expanded; such a playlist is loaded, saved and expanded
	 * through the playlist manager instead of being built in memory in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a non-configuration instance is requested and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The refresh menu item, or null before the menu exists or after the item was removed because
	 * no refresh is needed.
	 */
	private MenuItem refreshItem;
	private CacheSession cacheConnectionHandle;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver.getAccent, and share
	 * fallbacks pass it to ThemeResolver.getLabel.
	 */
	int accentColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * pendingType holds 1, 2 or 3 for ringtone, notification or alarm, the same numbers as the
	 * context menu groups, and pendingIndex holds the track position; -1 in either means no
	 * request, and both survive the trip through the settings screen or the permission dialog.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so each new message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * themeColor tints the main controls and times, and tintColor tints the shuffle and repeat
	 * indicators in their off states; applyTheme recomputes both.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * These flags gate the set-as, share and track menu items; the shown code only reads them.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;
	/**
	 * The visibility the blink runnable applies on its next run: true shows the current time,
	 * false hides it, and each run flips the flag.
	 */
	private boolean blinkOn = false;
	/**
	 * Built along with the activity; showTrackInfo and the dialog preparation post work to it so
	 * that callbacks from the fetch tasks reach the dialogs through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on first creation; -1 means none.
	 * refreshList or onServiceConnected consumes it, whichever first finds both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * A request to start track 0 once both a playlist and the service are present; onCreate resets
	 * it to false.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Fixed answers; the calls to shouldLogControls, shouldLogSeek and shouldLogTitle do not
	 * branch on the result.
	 */
	private static boolean shouldLogControls() {
		return true;
	}

	private static boolean shouldLogSeek() {
		return false;
	}

	private static boolean shouldLogTitle() {
		return true;
	}

	/**
	 * Always false, so every setAutoPlay(isAutoStartEnabled()) call switches the service's auto
	 * play off.
	 */
	private static boolean isAutoStartEnabled() {
		return false;
	}

	/**
	 * Formats a millisecond position from the service for the time labels through TimeFormatter.
	 */
	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * A negative position, as RecyclerView reports for a row no longer bound, is ignored; any
	 * other position plays that track through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry gets the action as its group id and the track position as its item id, which
	 * onContextItemSelected decodes. The info entry (group 6) appears only when the row has an
	 * item, and the ringtone entry only on devices with a phone radio. An invalid index adds
	 * nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id carries the action;
		// onCreateItemContextMenu builds them that way. An id of -1 means the item did not come from the
		// track menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// For groups 1 to 3, setAsWithPermission runs at once when system settings may be written;
		// otherwise requestWriteSettings stores the request and asks the user first. A hidden
		// entry type falls to the break and the method still returns true.
		switch (groupId) {
			case 1:
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						setAsWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
					return true;
				}
				break;

			case 2:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						setAsWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						setAsWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
					return true;
				}
				break;
			// Shares the row's describeTrack text, or the listening_to label built from the accent
			// color when that text is empty. A missing playlist or item only shows a toast, and
			// the method still returns true after the break.
			case 4:
				if (showShareItem) {
					String text = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							text = describeTrack(trackItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Stores the item in gettingTrackInfo and opens the progress dialog; onPrepareDialog
			// for id 3 starts the metadata fetch from that field.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;

			// Download then play: live streams and items that are not downloadable fall to the
			// break. The play command for this position, with the playlist id, manager prefix and
			// title, is wrapped in a PendingIntent and given to the cache as its autoplay intent,
			// either directly when bound or as an extra on a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// PendingIntents whose intents differ only in extras count as the same, so
						// each one here gets its own request code from IdGenerator.next.
						int requestCode = IdGenerator.next();
						Playlist thePlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
						if (thePlaylist != null) {
							playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", thePlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX", Audio74429_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
						}
						// A PendingIntent that loads this activity's playlist file travels inside
						// the play intent, under its own request code.
						Intent loadIntent = Audio74429_PlaylistManager.createLoadIntent(this, "Audio74429_playlist.json");
						playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCache != null) {
								audioCache.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			// Download only: same eligibility checks as the download-and-play case, with autoplay
			// false and no play intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCache != null) {
							audioCache.download(audioItem.uri);
							return true;
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
				}
				break;

			// Cancelling works only through the bound cache; with no cache or no item, control
			// falls to the break.
			case 13:
				if (playlist != null) {
					if (audioCache != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				break;

			// Both entries simply play the selected track, as a row click does.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pauses only when this playlist is the service's and the row is its current track;
			// otherwise control falls to the break and returns true without acting. Auto play is
			// switched off first.
			case 16:
				if (audioService != null && playlist != null) {
					boolean doPause = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							doPause = true;
						}
					}
					if (doPause) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;

			// Same test as pause, but sends the service's stop action.
			case 17:
				if (audioService != null && playlist != null) {
					boolean doStop = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							doStop = true;
						}
					}
					if (doStop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;

			// Resets saved progress to 0. For the current track of the active playlist it also
			// seeks the player to 0; any other row only clears cache progress, which needs a bound
			// cache. The list redraws only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCache != null) {
							audioCache.setProgress2(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (audioCache != null) {
						audioCache.setProgress2(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Deletes the cached file, directly through the bound cache or by starting
			// AudioCacheService with a DELETE intent for the uri.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCache != null) {
							audioCache.deleteCachedFile(audioItem.uri);
							return true;
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Background pass that reconciles each track's cache entry with the file on disk and with the
	 * service's current track. startCacheSyncTask fills activity and items before execute; items
	 * is a snapshot array, so the loop never calls playlist.getItem itself.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Audio74429 activity;
		AudioItem[] items;

		PlaylistCacheTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// These activity fields are read from the background thread while the UI thread may
			// change them; current is read once so the whole pass sees one playlist.
			Playlist current = activity.playlist;
			boolean somethingChanged = false;
			if (current != null && activity.audioCache != null) {
				// With caching off, keepPinned is false and every exists check below becomes
				// false, so every pinned entry is unpinned and every downloaded entry is reset to
				// NONE.
				boolean keepPinned = BackgroundSettings.isCacheEnabled();
				boolean autoDownload = BackgroundSettings.isAutoDownloadEnabled();
				AudioService service = activity.audioService;
				if (service != null) {
					boolean isActivePlaylist = current.matches(service.getPlaylist());
					// When the service is on another playlist, rows are compared with
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentTrack = isActivePlaylist ? service.getCurrentItem() : AudioItem.empty();
					int count = items.length;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem trackItem = items[index];
						if (trackItem != null) {
							String cacheKey = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentTrack);
							if (activity.audioCache.isReady(cacheKey)) {
								CacheItem cacheItem = activity.audioCache.getCacheItem(cacheKey);
								// Example: a pinned entry whose file is gone is unpinned; an
								// unpinned DOWNLOADED entry whose file exists is pinned; a
								// DOWNLOADED entry without its file goes back to NONE.
								if (cacheItem.pinned) {
									boolean exists = keepPinned && activity.isCachedFileExists(cacheItem.fileName);
									if (!exists) {
										activity.audioCache.setPinned(cacheKey, false);
										somethingChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = keepPinned && activity.isCachedFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCache.setPinned(cacheKey, true);
									} else {
										activity.audioCache.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto download is on,
								// except live streams and items that are not downloadable. PLAYING
								// or STREAMING marks left on rows that are not the service's
								// current track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCache.download(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
									activity.audioCache.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}
							// The current row of the active playlist takes its live state from the
							// service, STREAMING or PLAYING or PAUSED; a stopped service leaves
							// the row as it is. This runs even when the cache reports the entry as
							// not ready.
							if (isActivePlaylist && isCurrent) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCache.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCache.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
									}
									somethingChanged = true;
								} else if (service.isPaused()) {
									activity.audioCache.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				} else {
					int count = items.length;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem trackItem = items[index];
						if (trackItem != null) {
							String cacheKey = trackItem.uri;
							if (activity.audioCache.isReady(cacheKey)) {
								CacheItem cacheItem = activity.audioCache.getCacheItem(cacheKey);
								if (cacheItem.pinned) {
									boolean exists = keepPinned && activity.isCachedFileExists(cacheItem.fileName);
									if (exists) {
										continue;
									}
									activity.audioCache.setPinned(cacheKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean exists = keepPinned && activity.isCachedFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCache.setPinned(cacheKey, true);
									} else {
										activity.audioCache.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
								}
								somethingChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCache;
			}
			// Boxed so it can pass through the untyped AsyncTask result to onPostExecute.
			return new Boolean(somethingChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean somethingChanged = (Boolean) result;
			if (!isCancelled()) {
				if (somethingChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * False for an unbound cache or a null or empty file name; otherwise checks for a file at the
	 * path the cache builds from the name.
	 */
	private boolean isCachedFileExists(String path) {
		return audioCache != null && path != null && path.length() > 0 && new File(audioCache.getCachePath(path)).exists();
	}

	/**
	 * Maps RingtoneManager's ringtone, notification and alarm types to labels; any other type
	 * throws IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and a phone radio when setting a ringtone. Each failure shows a toast;
	 * otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAs(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio74429_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Setup order matters: the controls are inflated before the buttons are looked up, the
	 * RecyclerView is set up before any refreshList, and saved state is restored before the
	 * playlist decision reads showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedData) {
		super.onCreate(savedData);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio74429_activity_title);

		// With the inflated id set to NO_ID, the inflated root keeps the id it has in the
		// music_controls layout; if nothing is inflated the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached from an earlier lookup; otherwise they are found now
		// and routed to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not change its own size, so
		// item updates skip a full layout of the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeResolver.getAccent(this);
		}

		boolean showingTrackInfo = false;
		// A saved gettingTrackInfo means a fetch was in progress before recreation, so the
		// activity counts as showing track info even if the saved flag says otherwise.
		if (savedData != null) {
			showingTrackInfo = savedData.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedData.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedData.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedData.getString("TrackInfoTitle");
			trackInfoAlbum = savedData.getString("TrackInfoAlbum");
			trackInfoArtist = savedData.getString("TrackInfoArtist");
			trackInfoYear = savedData.getString("TrackInfoYear");
			trackInfoShoutcast = savedData.getString("TrackInfoShoutcast");
			trackInfoDescription = savedData.getString("TrackInfoDescription");
			trackInfoScrollY = savedData.getInt("TrackInfoScrollY", 0);
			statusText = savedData.getString("StatusText");
			// Puts the last shown title back in the controls before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedData.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedData.getBoolean("NeedRefreshAction");
			playlistExpandable = savedData.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on first creation, so a recreated activity does not replay the auto play
		// request.
		if (intent != null && savedData == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is idle, an expandable playlist is loaded from its file and arrives
		// later by the PLAYLIST_LOADED broadcast. Otherwise the playlist is built at once from the
		// resource arrays.
		if (!Audio74429_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio74429_track_types, R.array.Audio74429_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// If we're showing a track info popup, we want to retrieve track info even if the playlist was saved recently
				long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, as the file's maximum age.
				loadPlaylist(maxAgeMillis);
			} else {
				// Builds the in-memory playlist from four parallel resource arrays, with the
				// shuffle and repeat modes stored in preferences and this class as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio74429/playlist_414565_341420_74429";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this,
						R.array.Audio74429_track_files,
						R.array.Audio74429_track_titles,
						R.array.Audio74429_track_descriptions,
						R.array.Audio74429_track_types);
				withTracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		} else {
			// The manager is busy, so the playlist will arrive by broadcast. On first creation the
			// expandable flags are computed here because there is no saved copy, and a running
			// expand shows the refresh spinner.
			if (savedData == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio74429_track_types,
						R.array.Audio74429_track_files);
			}
			if (Audio74429_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// "window" is the value of Context.WINDOW_SERVICE.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyTheme take its text color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Reloads the content ad into the same layout and placement when a delayed load is triggered.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon; when sharing is off it is
		// removed.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a spinner that was requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * handled records whether this switch consumed the item; when it stays false, the result comes
	 * from super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode rmode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				// Example: a service title T with a remote uri U gives the listening_to string
				// filled with T, then a space and U. A title equal to no_track is not used, and a
				// local track adds no uri.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = describeTrack(audioItem);
				}
				// With no text from either source, falls back to the label built from the accent
				// color.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;

			// The shuffle items leave handled false, so after the mode change the return value
			// comes from the superclass.
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;

			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;

			// The repeat items count as handled only when a playlist exists; otherwise the
			// superclass gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					rmode = Playlist.RepeatMode.OFF;
					setRepeatMode(rmode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					rmode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rmode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					rmode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rmode, null);
					handled = true;
				}
				break;

			// Only shows a toast that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position before expanding, because the list is replaced when
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Sends the stop action when the service is bound; counts as handled either way.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled && !super.onOptionsItemSelected(item)) {
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the track info dialog state and the refresh flags that onCreate reads back under the
	 * same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Retain information about what happened when we were last shown.
		if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog view exists; otherwise the last stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is re-read on every start so a preference change takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound under one pair of flags. serviceConnecting blocks a second bind
		// while the first is pending, and onStop unbinds both when either flag is set.
		if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true;
			Intent startService = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
			bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when none is present, and onStop
		// unregisters it and nulls the field, so there is one registration per start.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, filter);
		}

		// Until the player connection reports in, this shows the idle no-track state;
		// onServiceConnected calls it again.
		updateControls();
	}

	/**
	 * On return to the screen, an expandable playlist follows the manager's stored status:
	 * EXPANDED expands again, and SAVED reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio74429_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedData) {
		super.onRestoreInstanceState(savedData);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Saves the scroll position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	/**
	 * Teardown order: save the playlist, cancel the sync task, unbind the services, stop the
	 * blink, unregister the receivers, then drop cached views and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio74429_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		if (serviceBound || serviceConnecting) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;

			serviceConnecting = false;
		}
		stopBlink();

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next setTrackTitle or updateControls looks the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels any running metadata fetch and drops the fetch item and service reference before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shows the spinner in the refresh item if it exists; otherwise sets startProgressWhenReady so
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also clears the deferred request, so a menu built later will not start a spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Before each display, ticks the submenu entries that match the stored shuffle and repeat
	 * modes; any repeat mode other than one or all ticks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem childItem = shuffleSubMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (childItem != null) childItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode rmode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (rmode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem childItem = repeatSubMenu.findItem(itemId);
				if (childItem != null) childItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			// Hands the local playlist to the service and plays the playlist's current index; with
			// no playlist, index 0 is sent.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// When the service is on this playlist, the command goes to the service. Otherwise
			// only the local cursor moves, and the list redraws to show the new current row.
			case R.id.prev:
				if (isActivePlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isActivePlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between sequential and shuffle and shows a toast naming the new state.
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each state.
			case R.id.indicator_repeat:
				Playlist.RepeatMode rmode = getRepeatMode();
				switch (rmode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettings uses for the write-settings screen. If
		// writing is now allowed, the stored set-as request resumes; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setAsWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type that setAsWithPermission passed to
		// requestPermissions: 1 ringtone, 2 notification, 3 alarm. The index comes from
		// pendingIndex, and both pending fields are cleared after any result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A primaryColor of -1 means no swatch, leaving the controls background as it is. The
		// accentColor parameter hides the field; -1 makes applyTheme fall back to the toolbar
		// theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(accentColor);
	}

	private void applyTheme(int textColor) {
		// With -1 the text color comes from the toolbar theme style when that attribute resolves;
		// otherwise the given color is used as it is.
		if (textColor == -1) {
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				themeColor = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, styleId));
			}
		} else {
			themeColor = textColor;
		}
		tintColor = themeColor;
		// The indicators get a blend of the toolbar primary color and the text color, or the plain
		// text color when the theme attribute does not resolve.
		int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			int primaryColor = ThemeUtils.resolveThemeStyle(this, styleId);
			tintColor = ThemeUtils.blendColor(primaryColor, themeColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ThemeChecker about this activity with the "material" key.
		return helper.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from the activity_000_classes string array resource.
		Resources res = getResources();
		String[] list = res.getStringArray(R.array.activity_000_classes);
		return list;
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text is kept for instance state even when the view
		// is not there yet.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTotal(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers
		// expandPlaylist; maxAgeMillis limits how old the saved file may be.
		Intent playlistManager = new Intent("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.action.LOAD", null,
				this, Audio74429_PlaylistManager.class);
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74429_playlist.json");
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistManager);
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist, not through the intent.
	 */
	private void savePlaylist() {
		Intent playlistManager = new Intent("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.action.SAVE", null,
				this, Audio74429_PlaylistManager.class);
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74429_playlist.json");
		// Set before startService so the playlist is in place when the manager handles the SAVE
		// intent.
		Audio74429_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManager);
	}

	/**
	 * A template playlist with the current modes is handed over, and the track arrays go by resource
	 * id. SAVE_AFTER_EXPANDING makes a separate save unnecessary.
	 */
	private void expandPlaylist() {
		// The application context is used as the intent's context.
		Intent playlistManager = new Intent("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio74429_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio74429/playlist_414565_341420_74429";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio74429_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74429_track_files);
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74429_track_titles);
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74429_track_descriptions);
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74429_track_types);
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74429_playlist.json");
		playlistManager.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManager);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	/** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
	private void startCacheSyncTask() {
		if (playlist != null && audioCache != null) {
			playlistCacheTask = new PlaylistCacheTask();
			playlistCacheTask.activity = this;
			// The snapshot is taken on the UI thread, so the background pass works on a fixed
			// array.
			AudioItem[] items = new AudioItem[playlist.size()];
			for (int i = 0; i < items.length; ++i) items[i] = playlist.getItem(i);
			playlistCacheTask.items = items;
			playlistCacheTask.execute();
		}
	}

	private void refreshList() {
		// The cache sync starts before the early return, so it runs even when there is no list
		// view.
		startCacheSyncTask();
		if (recyclerView == null) return;
		// The first call creates the adapter with this activity as click and context listener;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio74429));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the first-visible row that savePosition stored, defaulting to row 0.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		// Auto-play runs only while the service is stopped, or paused on a different playlist.
		// Because && binds tighter than ||, stopped always qualifies, while a pause on this
		// playlist does not. The request is cleared either way, so only one attempt is made.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void playTrack(int position) {
		// The adapter's item serves as the presence check; with no adapter or no item the method
		// only moves the playlist's current index.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", position);
			startService(playTrackIntent);
			// titleView is dropped so the next title update looks the view up again.
			titleView = null;

			// If the service is not bound yet, it is bound with the play intent and controls
			// update on connection; otherwise they update now.
			if (!serviceBound) {
				serviceConnecting = true;
				bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file for shuffle and repeat modes, separate from the getPreferences
		// store that holds the list position.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf either returns a constant or throws for a stored name that is not one, so
		// the fallback chain below runs only when getPrefs returns null.
		Playlist.RepeatMode value = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		// Same pattern as getRepeatMode, defaulting to SEQUENTIAL when no mode is stored.
		Playlist.ShuffleMode value = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			// Sequential uses the dim tint color and shuffle uses the full theme color; only
			// sequential and the default case set the drawable.
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = themeColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist takes the mode first and is reshuffled when switching to shuffle.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is shuffled only when it is not the local playlist itself,
				// which was shuffled just above.
				boolean needsShuffle = playlist != null ? !pl.isSameInstance(playlist) : true;
				if (needsShuffle) {
					pl.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// The mode is committed to the named preferences, so getPlaylistMode returns it from now
		// on.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			// Off shows the repeat icon in the tint color, one-track shows the repeat-one icon in
			// the theme color, and all-tracks shows the repeat icon in the theme color.
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = themeColor;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Service and local playlist both take the mode, then the icon and stored preference
		// follow, with a toast only when a message is given.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIcons() {
		// Refreshes both indicator icons from the stored modes, not from the playlist fields.
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	private boolean isActivePlaylist() {
		// True only when the service is bound, a local playlist exists, and it matches the
		// service's playlist.
		if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) {
			return false;
		}
		return true;
	}

	private void showToast(String message) {
		// Empty or null messages are ignored; the single toast is created on first use.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// The playlist's player state name and current index are stored next to the
					// scroll position.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// From Android 6.0 on, changing system sounds needs the write-settings grant; earlier
		// versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean yes = Settings.System.canWrite(this);
			return yes;
		}
		return true;
	}

	private void requestWriteSettings(int type, int position) {
		// Stores the request first so onActivityResult or a cancel can act on it.
		pendingType = type;
		pendingIndex = position;
		showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package: uri opens the write-settings page for this app; the result
						// returns with request code 50.
						intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User denied permission.
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// User canceled the request.
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private void setAsWithPermission(int type, int position) {
		// The request is stored before the storage permission check, so onRequestPermissionsResult
		// can find the index.
		pendingType = type;
		pendingIndex = position;
		// Without the storage grant, either a rationale dialog asks first or the request goes
		// straight out with the type as request code.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio74429.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

				// The callback method gets the
				// result of the request.
			}
		} else {
			// With the grant already present, the type maps to RingtoneManager's type and the
			// request is cleared at once.
			switch(type) {
				case 1:
					setAs(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAs(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void showConfirm(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the button argument; a
		// back-press goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasPhone() {
		// A device whose phone type is none counts as having no phone; a missing TelephonyManager
		// counts as having one.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------

	// UI Updates
	private ServiceConnection playerConnection = new ServiceConnection() {

		// On connection the service is taken from the binder, then any paused playback starts the
		// blink, playlists are reconciled, and pending auto play runs.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may return null, so later steps check audioService again before
			// using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateControls();
			shouldLogSeek();

			if (audioService != null && isActivePlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			if (playlist != null && audioService != null) {
				// If the service already holds a matching non-empty playlist, that instance
				// replaces the local one, so both sides share state; a service with no or an empty
				// playlist receives the local one.
				Playlist existing = audioService.getPlaylist();
				if (existing != null && existing.size() != 0) {
					if (playlist.matches(existing)) {
						playlist = existing;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoStartEnabled());
						isAutoStartEnabled();
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(existing);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoStartEnabled());
				}
				isAutoStartEnabled();
				// The track from the launch intent wins over the generic play-from-start request;
				// either is consumed once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays set.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache's current file and load request are set, then a sync pass runs; the
	 * LOADED broadcast that follows triggers another pass through AudioCacheServiceReceiver.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.requestLoad("Audio74429_cache.dat");
			startCacheSyncTask();
			isAutoStartEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionHandle = null;
			isAutoStartEnabled();
		}
	};

	private void updatePlayPause(boolean playing) {
		// The pause button shows only while this playlist is playing; in every other case the play
		// button shows.
		boolean active = playing && isActivePlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the seek bar to 0 and the current time label to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Broadcasts from the player are ignored unless the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isActivePlaylist()) {
				return;
			}
			if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for null or an unknown name.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
				switch (audioState) {
					case Playing:
						shouldLogControls();
						updateControls();
						updatePlayPause(true);
						stopBlink();
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPause(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Paused:
						updatePlayPause(false);
						startBlink();
						break;

					// On stop, a title other than no_track is blanked.
					case Stopped:
						resetSeekBar();
						updatePlayPause(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Every state change redraws the list so rows can show their new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Position updates reach the bar and time label only while the seek bar is known.
			if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				shouldLogSeek();
				return;
			}

			if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldLogTitle();
				String title = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; a text arriving after stop blanks a
				// title other than no_track instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
				return;
			}

			// This condition holds only for the ERROR action; its message, when present, replaces
			// the title.
			if (!"com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache load broadcast starts a new reconciliation pass.
			isAutoStartEnabled();
			startCacheSyncTask();
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops quietly when there is no service or seek bar; -1 from getPosition shows
			// "0:00".
			if (audioService == null) return;
			if (seekBar == null) {
				shouldLogSeek();
				return;
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(formatTime(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			// Reposts itself one second later only while the service plays, so a pause or stop
			// ends the loop.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	private void updateControls() {
		// The seek bar is looked up again on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no active playlist the controls reset to the idle no-track state, and the blink
			// stops.
			boolean isActivePlaylist = audioService != null && isActivePlaylist();
			if (!isActivePlaylist) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTrackTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// The bar's maximum is the track duration in the same units as the positions; a -1
				// duration shows "0:00".
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when the view is unknown or
					// the title is empty or no_track, so an error text stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTrackTotal(TimeFormatter.format(total));
					} else {
						setTrackTotal("0:00");
					}
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call; only user drags seek, and only on the
				// active playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isActivePlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPause(audioService.isPlaying());
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadUrl. For live streams it decides
	 * whether Shoutcast metadata is fetched again.
	 */
	private boolean isNewTrack(String uri) {
		boolean isNewUrl = uri != null && !uri.equals(lastBadUrl);
		return isNewUrl;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The loaded playlist replaces the local one, takes the stored modes, is synced with
			// the service, shown, and saved again.
			if ("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is on this playlist must be decided before the field is
				// replaced, because matches compares against the old playlist. A service with no
				// playlist counts as active.
				boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// The stored shuffle and repeat modes override the ones saved with the loaded
				// playlist.
				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getPlaylistMode();
				Playlist loaded = Audio74429_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					syncPlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Writes the merged modes back to the playlist file right after loading.
					savePlaylist();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldLogControls();
					updateControls();
					shouldLogSeek();
					if (audioService != null && isActivePlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
					isAutoStartEnabled();
				}
			} else if ("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getPlaylistMode();
				Playlist loaded = Audio74429_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					syncPlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoStartEnabled();
				}
				stopRefreshProgress();
			} else if (!"com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the loaded playlist to the player service. If the service holds another copy with the
	 * same identity, its current track carries over to the loaded copy, found by item and then by
	 * uri, and its playback state is copied too. A service playlist with a different identity and
	 * order is left alone.
	 */
	private void syncPlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist existing = audioService.getPlaylist();
			if (existing != null) {
				Playlist.validate();
				// Both callers assign the loaded playlist to the field first, so playlist and
				// loaded are the same object here.
				if (existing.hasSameOrder(playlist) || existing.matches(loaded)) {
					int currentIndex = existing.getCurrentIndex();
					// The stored index is trusted only if the loaded list holds the item the
					// service is playing there. Otherwise the item is looked up in the loaded list.
					if (currentIndex == -1 || !AudioItem.areSame(loaded.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = loaded.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = loaded.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found in the loaded list leaves its own current index
					// untouched.
					if (loaded.isValidIndex(currentIndex)) {
						loaded.setCurrentIndex(currentIndex);
					}
				} else {
					return;
				}
				// The loaded copy takes the service's playback state before the service takes the
				// copy.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Each run of the blink runnable flips the current time label between visible and invisible;
	 * it does nothing before the label has been looked up.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private void startBlink() {
		if (blinker != null) {
			// Delegates to BlinkController, whose runnable toggles the current time label.
			blinker.start();
		}
	}

	private void stopBlink() {
		// Stops only when the label is known, and leaves it visible so a stop never ends in the
		// hidden phase.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// ------------------------------------------------------------------------------------------

	private View trackInfoView;
	/**
	 * True while the track info dialog is up; both dialog buttons clear it, and onCreate uses it
	 * to load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null when onPrepareDialog for id 3 should start a
	 * fetch, cleared when a result arrives.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata fetch; cancelled by the progress dialog's cancel and in onDestroy.
	 */
	InfoFetchTask trackInfoTask;
	/**
	 * Compared by isNewTrack against a live stream's uri; the shown code only saves and restores
	 * it.
	 */
	volatile String lastBadUrl;

	/**
	 * Builds the share line, for example title "T", artist "A", album "B" gives "T (A, B)". A
	 * stream adds a space and its uri, and an item without a title falls back to its uri. The text
	 * is wrapped in the listening_to string; with neither title nor uri it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String resultText = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum) title += ", " + album;
					if (hasYear) title += ", " + year;
				} else if (hasAlbum) {
					title += album;
					if (hasYear) title += ", " + year;
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}
			resultText = title;
			if (item.isRemote()) {
				if (resultText.length() > 0) resultText += " ";
				resultText += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0){
			resultText = item.uri;
		}
		String message = resultText.length() == 0 ? "" : getString(R.string.listening_to, resultText);
		return message;
	}

	private void setTrackInfo(AudioItem item, AudioResult result) {
		// Example: item title "Radio" with song title "Song" gives "Radio", two line separators,
		// then "Song". An empty result leaves only the item title and no stream text.
		String titleText = "";
		String shoutcastText = "";
		if (result != null && result != AudioResult.empty()) {
			String newline = System.getProperty ("line.separator");
			if (result.getSongTitle().length() > 0) {
				titleText = item.title + newline + newline + result.getSongTitle();
			} else {
				titleText = item.title;
			}
			// Any nonzero status counts as online; the stream text lists status, current and
			// unique listeners, peak, maximum and bitrate, one per line.
			int resourceId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			String status = getString(resourceId);
			shoutcastText += status
					+ newline
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, result.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			titleText = item.title;
		}
		trackInfoTitle = titleText;
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared, so the dialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final AudioResult result) {
		// Clears the fetch state at once, then posts the dialog swap: the progress dialog is
		// removed and the info dialog opens scrolled to the top.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrack(item.uri);
				}
			});
		}
	}

	// The track info helpers' steps: drop the finished fetch, rebuild the info dialog, start at the top.
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	void hideTrackDialogs() {
		removeDialog(2);
	}

	void updateTrackViews() {
		trackInfoScrollY = 0;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills each section of the info view and hides its heading, rule and text when the value
		// is empty; the title falls back to track_has_no_title.
		switch (id) {
			case 2: // TRACK_INFO_DIALOG
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is restored in a posted runnable so it applies after the
							// new text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3: // GETTING_INFO_DIALOG
				AudioItem item = gettingTrackInfo;
				// Picks a fetcher by item kind: stream metadata for live streams, asset metadata
				// for packaged assets, file metadata otherwise; each stores itself in
				// trackInfoTask so cancelling the dialog can stop it.
				if (item != null) {
					// A live stream gets Shoutcast metadata only when its URL differs from
					// lastBadUrl. Otherwise the info dialog opens with an empty result.
					boolean isLive = item.type.isLiveStream();
					if (isLive) {
						boolean newUrl = isNewTrack(item.uri);
						if (newUrl) {
							gettingTrackInfo = item;
							StreamInfoTask.ItemCallback listener = new Audio74429ItemCallback(this, item);
							StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, AudioResult.empty());
						}
					} else {
						gettingTrackInfo = item;
						TrackInfoCallback listener = new Audio74429TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileName = item.uri;
								// Assets are opened as the playlist folder, a slash, then the uri;
								// with no folder the uri is used as it is.
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}
								// AssetManager.openFd works only for assets stored uncompressed;
								// otherwise it throws and the catch posts the no-info runnable.
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Audio74429NoInfoRunnable(this, item));
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed by a posted runnable,
					// with a toast, after this prepare call has returned.
					if (handler != null) handler.post(new Audio74429ToastRunnable(this));
				}
				break;

		}
	}

	// -----------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: id 2 is the track info view and id 3 the indeterminate progress shown
		// while fetching.
		Dialog dialog;

		switch (id) {
			case 2: // TRACK_INFO_DIALOG
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its parts.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3: // GETTING_INFO_DIALOG
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog; the next
						// showDialog(3) creates it again and prepares a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private static class ClearRunnable implements Runnable {

		private Audio74429 activity;

		public ClearRunnable(Audio74429 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Removes the progress dialog.
			activity.removeDialog(3);
		}
	}

	private static class NotFoundRunnable implements Runnable {

		private Audio74429 activity;

		public NotFoundRunnable(Audio74429 activity, AudioItem item) {
			// The item is accepted but not stored; running it only removes the progress dialog.
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	// ------------------------------------------------------------------------------------------

	private class InfoListener implements StreamInfoTask.Listener {

		private AudioItem audioItem;

		public InfoListener(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public void onStarted() {

		}

		@Override
		public void onProgress(int completed, int total) {

		}

		/**
		 * A successful stream lookup opens the info dialog with its result.
		 */
		@Override
		public void onStreamInfo(AudioResult result) {
			showTrackInfo(audioItem, result);
		}

		@Override
		public void onError(Exception e, String message) {
			// A failed lookup still opens the info dialog, with an empty result, so only the
			// item's own title and description show.
			showTrackInfo(audioItem, AudioResult.empty());
		}
	}
}
