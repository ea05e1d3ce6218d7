/*
 * Keeps an AudioCacheMap of audio items keyed by source URI and drives the separate download,
 * load, save and update services, talking to them through local broadcasts. Requests arrive
 * through onStartCommand actions or bound calls. enqueueDownload starts FileDownloader, and its
 * broadcasts move item states in cacheMap. Every state change stamps lastChangeTime and is
 * re-broadcast, so a later saveIfChanged writes the map. A static registry maps cache names to
 * maps, and savingFileName and loadingFileName keep one save and one load per name. A foreground
 * notification stays up while activeDownloads is above zero; when the count reaches zero the map
 * is saved if changed and the notification is removed.
 */
package com.galladex.umahkhoir;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistItemHolder {
	/**
	 * Assigned in onCreate, and every broadcast method sends through it, so none of them may run
	 * before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcaster;
	/**
	 * Name of the cache file that cacheMap stands for, empty until switchCacheMap sets it.
	 * Download intents carry this name so that downloader broadcasts can later be matched against
	 * it as isCurrent.
	 */
	String currentCacheName = "";
	/**
	 * When non-empty, the saver receiver loads this name once the running save ends with SAVED,
	 * CANCELLED or ERROR; loadCache and the LOADED handler clear it.
	 */
	private String pendingLoadName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name whose save is in progress, or empty when idle; startSaver skips a repeat of this name,
	 * and the saver receiver ignores broadcasts for any other name.
	 */
	private String savingFileName;
	/**
	 * Name whose load is in progress, or empty when idle; it plays the same role for loadCache and
	 * the loader receiver.
	 */
	private String loadingFileName;
	/**
	 * Time in milliseconds of the last SAVED from the saver, compared with lastChangeTime by
	 * hasUnsavedChanges.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every item state change and after a load; a change at 2000 after a save at 1500
	 * counts as unsaved.
	 */
	private long lastChangeTime;
	/**
	 * Source URIs whose downloads this service is tracking; created on first add and set back to
	 * null when emptied.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of open foreground holds: startDownloadForeground adds one and onDownloadFinished
	 * takes one off, never going below zero.
	 */
	private int activeDownloads;
	/**
	 * Given to every map this service adopts; it turns a deletion result into a DELETED broadcast
	 * or an ERROR broadcast with a message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
			@Override
			public void onDeleted(String key, String path, boolean success) {
				if (success) broadcastDeleted(key, path);
				else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		};
	/**
	 * Field initialisers run in textual order, so deleteListener is already set when this map is
	 * built; onCreate replaces the map if it is null or EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private PlaylistItemHolder.StatusListener statusListener;
	/**
	 * Installed as statusListener on each adopted map. Stamping lastChangeTime here is what makes
	 * saveIfChanged write the map after any status update.
	 */
	private PlaylistItemHolder.StatusListener cacheEventForwarder = new PlaylistItemHolder.StatusListener() {
			@Override
			public void onStatusChanged(String key, CacheItem.State status) {
				lastChangeTime = System.currentTimeMillis();
				broadcastStatusChanged(key, status);
				if (statusListener != null) statusListener.onStatusChanged(key, status);
			}
		};
	/**
	 * Shared by all instances and outliving any one of them; created lazily as a ConcurrentHashMap
	 * by registerCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	static int getDefaultCacheSize() {
		return 1024;
	}
	/**
	 * Hands a download that finished for a non-current cache to AudioCacheUpdater, doing nothing
	 * if the name, key or path is null or empty. The downloader's extras are copied first, so
	 * AUTOPLAY and AUTOPLAY_INTENT travel along and return in the updater's SAVED broadcast. The
	 * three extras put afterwards replace any copied extras with the same keys.
	 */
	private void sendSetDownloaded(String cacheName, String key, String path, Intent queueIntent) {
		if (cacheName == null
			|| cacheName.isEmpty()
			|| key == null
			|| key.isEmpty()
			|| path == null
			|| path.isEmpty()) return;
		Intent updaterIntent = new Intent(
			"com.galladex.umahkhoir.AudioCacheUpdater.action.SET_DOWNLOADED",
			null,
			getApplicationContext(),
			AudioCacheUpdater.class);
		if (queueIntent != null)
			updaterIntent.putExtras(queueIntent.getExtras());
		updaterIntent.putExtra(
			"com.galladex.umahkhoir.extra.AUDIO_CACHE_FILENAME",
			cacheName);
		updaterIntent.putExtra(
			"com.galladex.umahkhoir.extra.KEY",
			key);
		updaterIntent.putExtra(
			"com.galladex.umahkhoir.extra.PATH",
			path);
		android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
	}
	/**
	 * A null cache removes the entry under that name; a null or empty name is ignored.
	 */
	public static void registerCacheMap(String cacheName, AudioCacheMap cache) {
		if (cacheName == null || cacheName.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps == null) return;
		if (cache != null) cacheMaps.put(cacheName, cache);
		else cacheMaps.remove(cacheName);
	}
	/**
	 * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences.
	 * cacheName must not be null; an empty name gives false.
	 */
	static boolean wasMarkedNotFound(Context context, String cacheName) {
		if (cacheName.length() <= 0) return false;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) return false;
		return sp.getBoolean("notfound_" + cacheName, false);
	}
	/**
	 * Registers the map under its name before starting AudioCacheSaver, whose intent carries only
	 * the name. Setting savingFileName makes repeat calls for the same name do nothing until the
	 * saver receiver clears it.
	 */
	private void startSaver(String cacheName, AudioCacheMap cache) {
		if (cacheName == null || cacheName.length() <= 0
			|| cache == null) return;
		if (cacheName.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(cacheName, cache);
		intent.putExtra("com.galladex.umahkhoir.extra.FILENAME", cacheName);
		savingFileName = cacheName;
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}
	/**
	 * Returns null for a null or empty name or before anything has been registered.
	 */
	public static AudioCacheMap findCacheMap(String cacheName) {
		return (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
			? cacheMaps.get(cacheName)
			: null;
	}
	/**
	 * apply writes the flag asynchronously; wasMarkedNotFound later reads it as true.
	 */
	private static void markNotFound(Context context, String cacheName) {
		if (cacheName == null || cacheName.length() <= 0) return;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor ed = sp.edit();
		if (ed == null) return;
		ed.putBoolean("notfound_" + cacheName, true);
		ed.apply();
	}
	/**
	 * Handles a LOADED broadcast marked MERGE_AND_DELETE. It returns false for an empty name, for
	 * the current name, or when no map is registered under the name. Otherwise the loaded map
	 * takes in the current state, becomes cacheMap and is registered under currentCacheName, so
	 * the next save writes the merged content under the current name. The loaded name's file is
	 * then deleted, flagged not found and unregistered.
	 */
	private boolean mergeCacheMap(String cacheName) {
		if (cacheName == null || cacheName.length() <= 0) return false;
		if (cacheName.equals(currentCacheName)) return false;
		AudioCacheMap cache = findCacheMap(cacheName);
		if (cache == null) return false;
		if (cache != null) {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheEventForwarder;
			if (cache != cacheMap && cacheMap != null) {
				// bring the state of the current map into the loaded one
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
			// The merged map now sits under the current name, while the entry under cacheName is
			// removed further down.
			registerCacheMap(currentCacheName, cacheMap);
		}
		// the merged cache file is deleted and marked as not found
		File dead = getFileStreamPath(cacheName);
		final String deadPath = dead.getAbsolutePath();
		if (dead.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onFinished(boolean success) {
						// result is ignored
					}
				}).execute(new String[]{deadPath});
		}
		markNotFound(this, cacheName);
		// remove the cache registered under this name
		if (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
			cacheMaps.remove(cacheName);
		return true;
	}
	/**
	 * Starts a save of the current cache only when a state change came after the last successful
	 * save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentCacheName, cacheMap);
		}
	}
	private void broadcastAlreadyCached(String from, String to) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.ALREADY_IN_CACHE");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FROM_URI", from);
		event.putExtra("com.galladex.umahkhoir.extra.TO_PATH", to);
		localBroadcaster.sendBroadcast(event);
	}
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused. Values set by one caller, such as a PROGRESS broadcast's progress
	 * bar, stay on the builder for the next build. The channel id matches the one created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) notificationBuilder = new NotificationCompat
				.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}
	/**
	 * startForeground with the same id each time replaces the shown notification, but each call
	 * still adds one hold.
	 */
	private void startDownloadForeground(Notification n) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, n);
	}
	/**
	 * Setting the set back to null when it empties lets isPendingDownload treat null and empty
	 * alike.
	 */
	private void removePendingDownload(String from) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(from);
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}
	/**
	 * Pre-decrement: from 2 it goes to 1 and the service stays in the foreground; from 1 it goes
	 * to 0, saves if needed and removes the notification. An extra call at 0 goes to -1, is reset
	 * to 0 and runs the same save and stop.
	 */
	private void onDownloadFinished() {
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	/**
	 * Keeps the text after the last '/', or after the last '\' only if there is no '/':
	 * "/music/a.mp3" gives "a.mp3", "a/b\c" gives "b\c", "x" stays "x", and null gives "".
	 */
	static String fileNameOf(String path) {
		if (path == null) return "";
		int i = path.lastIndexOf('/');
		if (i < 0) i = path.lastIndexOf('\\');
		if (i >= 0) path = path.substring(i + 1);
		return path;
	}
	private void addPendingDownload(String from) {
		if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(from);
	}
	/**
	 * Saves the current map under any given name; onStartCommand passes currentCacheName when the
	 * intent has no name.
	 */
	final void saveCache(String cacheName) {
		startSaver(cacheName, cacheMap);
	}
	/**
	 * This setter and the two after it do nothing once onDestroy has cleared cacheMap.
	 */
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) cacheMap.setProgress(key, progress);
	}
	public final void setItemProgressState(String key, int progress, CacheItem.State status) {
		if (cacheMap != null) cacheMap.setProgress(key, progress, status);
	}
	public final void setItemState(String key, CacheItem.State status) {
		if (cacheMap != null) cacheMap.setStatus(key, status);
	}
	final void broadcastDownloaded(String from, String to) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.DOWNLOADED");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FROM_URI", from);
		event.putExtra("com.galladex.umahkhoir.extra.TO_PATH", to);
		localBroadcaster.sendBroadcast(event);
	}
	/**
	 * With no map registered under cacheName, a fresh one is registered and filled later by the
	 * loader. When the loader's LOADED arrives, this runs again with keepCurrentState true, and any
	 * different map then registered is merged with the current state.
	 */
	final void switchCacheMap(String cacheName, boolean keepCurrentState) {
		// Looked up before currentCacheName changes, so a map already registered under the new
		// name is reused as it is.
		AudioCacheMap cache = findCacheMap(cacheName);
		if (cache == null) {
			// The previous map is not merged on this path; it stays reachable only through any
			// registry entry under its own name.
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = cacheEventForwarder;
			registerCacheMap(cacheName, cacheMap);
			// The loader runs asynchronously, and its LOADED is acted on only if its name equals
			// currentCacheName, which is set at the end of this method.
			loadCache(cacheName);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheEventForwarder;
			// With keepCurrentState false the registered map is adopted as it stands and the
			// current map's state is dropped.
			if (keepCurrentState && cacheMap != null && cache != cacheMap) {
				cache.mergeFrom(cacheMap);	// keep the state of the current cacheMap
			}
			cacheMap = cache;
		}
		currentCacheName = cacheName;
	}
	// Prepare to download a file, if it isn't already in the cache
	public final boolean enqueueDownload(final String from, boolean overwrite, boolean autoplay, PendingIntent playOnSuccess) {
		// A URI already being tracked returns true at once, without another foreground hold.
		if (isPendingDownload(from)) return true;
		// Every call that passes the duplicate check posts the foreground notification and raises
		// activeDownloads. A call that starts no download below ends that count again.
		startDownloadForeground(getNotificationBuilder().setContentText("").build());
		// Returns false for a missing map or empty URI, and later for no network; true means the
		// item was already cached or a download was started.
		if (cacheMap == null || from == null || from.length() <= 0) {
			onDownloadFinished();
			return false;
		}
		// With overwrite set, the cached copy is skipped; a cached entry whose file no longer
		// exists falls through to a fresh download.
		if (!overwrite && cacheMap.isCached(from)) {
			String path = cacheMap.getPath(from);
			if (new File(path).exists()) {
				cacheMap.setStatus(from, CacheItem.State.READY);
				broadcastAlreadyCached(from, path);
				onDownloadFinished();
				return true;
			}
		}
		if (!NetworkUtils.isAvailable()) {
			onDownloadFinished();
			return false;
		}
		// QUEUED goes through cacheEventForwarder, which stamps lastChangeTime and broadcasts the
		// change.
		cacheMap.setStatus(from, CacheItem.State.QUEUED);
		new File(cacheMap.getDirectory()).mkdirs();
		// The new file name is stored before getPath is read below, so TO_PATH points at the new
		// file.
		String to = cacheMap.newFileName(from);
		cacheMap.setFileName(from, to);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", from);
		downloadIntent.putExtra("com.galladex.umahkhoir.extra.TO_PATH", cacheMap.getPath(from));
		downloadIntent.putExtra("com.galladex.umahkhoir.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.galladex.umahkhoir.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache active now; if the service switches caches before it
		// finishes, the receiver sees isCurrent false and forwards the result to
		// AudioCacheUpdater.
		downloadIntent.putExtra("com.galladex.umahkhoir.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		downloadIntent.putExtra("com.galladex.umahkhoir.extra.TIMESTAMP", System.currentTimeMillis());
		if (playOnSuccess != null)
			downloadIntent.putExtra("com.galladex.umahkhoir.extra.AUTOPLAY_INTENT", playOnSuccess);
		downloadIntent.putExtra("com.galladex.umahkhoir.extra.OVERWRITE", false);
		// Passed to FileDownloader as MIME types it must not accept for this download.
		ArrayList<String> haltingTypes = new ArrayList<String>();
		haltingTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.galladex.umahkhoir.extra.UNACCEPTABLE_MIME_TYPES", haltingTypes);
		startService(downloadIntent);
		// Added after startService; the DOWNLOADING broadcast adds the same URI again, which the
		// set ignores.
		addPendingDownload(from);
		return true;
	}
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}
	/**
	 * Ignores a null or empty name and a repeat of the load in progress. Clearing a matching
	 * pendingLoadName keeps the saver receiver from loading the same name again.
	 */
	final void loadCache(String cacheName) {
		if (cacheName == null || cacheName.length() <= 0) return;
		if (cacheName.equals(loadingFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.galladex.umahkhoir.extra.FILENAME", cacheName);
		loadingFileName = cacheName;
		startService(intent);
		if (cacheName.equals(pendingLoadName)) pendingLoadName = "";
	}
	final void broadcastDeleted(String from, String to) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.DELETED");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FROM_URI", from);
		event.putExtra("com.galladex.umahkhoir.extra.TO_PATH", to);
		localBroadcaster.sendBroadcast(event);
	}
	public final void setItemFlag(String key, boolean state) {
		if (cacheMap != null) cacheMap.setDownloaded(key, state);
	}
	/**
	 * Sends FILE as an empty string, unlike broadcastErrorMessage, which names the item.
	 */
	final void broadcastError() {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.ERROR");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FILE", "");
		localBroadcaster.sendBroadcast(event);
	}
	final void broadcastErrorMessage(String from, String message) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.ERROR");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.ERROR_MESSAGE", message);
		event.putExtra("com.galladex.umahkhoir.extra.FILE", from);
		localBroadcaster.sendBroadcast(event);
	}
	final boolean isPendingDownload(String from) {
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}
	final void broadcastLoaded(String cacheName) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.LOADED");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FILENAME", cacheName);
		localBroadcaster.sendBroadcast(event);
	}
	final void broadcastCancelled(String cacheName) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.CANCELLED");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FILENAME", cacheName);
		localBroadcaster.sendBroadcast(event);
	}
	/**
	 * The state goes out as its enum constant name, for example "DOWNLOADING".
	 */
	private void broadcastStatusChanged(String key, CacheItem.State status) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.STATUS_CHANGE");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.STATUS", status.name());
		event.putExtra("com.galladex.umahkhoir.extra.FILE", key);
		localBroadcaster.sendBroadcast(event);
	}
	private void broadcastDownloading(String from, String to) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.DOWNLOADING");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FROM_URI", from);
		event.putExtra("com.galladex.umahkhoir.extra.TO_PATH", to);
		localBroadcaster.sendBroadcast(event);
	}
	private void broadcastSaved(String cacheName) {
		Intent event = new Intent();
		event.setAction("com.galladex.umahkhoir.AudioCache.broadcast.SAVED");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra("com.galladex.umahkhoir.extra.FILENAME", cacheName);
		localBroadcaster.sendBroadcast(event);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance through ServiceBinder and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on, and a notification on "audio_cache"
		// needs this channel there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map built during field initialisation is normally kept; it is replaced only if it is
		// null or EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = cacheEventForwarder;
		// Each receiver is registered at most once, guarded by its null check, and onDestroy
		// unregisters it and sets it back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.galladex.umahkhoir.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.galladex.umahkhoir.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galladex.umahkhoir.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcaster.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galladex.umahkhoir.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.galladex.umahkhoir.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.galladex.umahkhoir.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(this.saverReceiver, filter);
				// Starting with no save in progress, so the first startSaver for any name goes
				// ahead.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galladex.umahkhoir.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.galladex.umahkhoir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.galladex.umahkhoir.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.galladex.umahkhoir.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(this.loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galladex.umahkhoir.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.galladex.umahkhoir.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.galladex.umahkhoir.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}
	/**
	 * Receivers are unregistered before the final save, so the saver's result is not handled by
	 * this instance. startSaver has registered the map by name, so it stays reachable through the
	 * registry after cacheMap is nulled here.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(this.downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(this.saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(this.loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(this.updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects every start intent to carry an action; START_NOT_STICKY means the system will
		// not restart the service without a new intent.
		final String action = intent.getAction();
		if (action.equals("com.galladex.umahkhoir.AudioCache.action.START")) {
			// nothing to do
		}
		else if (action.equals("com.galladex.umahkhoir.AudioCache.action.SAVE_CACHE")) {
			String cacheName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
			if (cacheName == null || cacheName.length() == 0) {
				if (currentCacheName != null && currentCacheName.length() > 0) {
					cacheName = currentCacheName;
				}
			}
			// With ONLY_IF_CHANGED true, a change at 1000 and a save at 1500 skip the save;
			// without the extra it always saves.
			if (intent.getBooleanExtra("com.galladex.umahkhoir.extra.ONLY_IF_CHANGED", false) == false
				|| hasUnsavedChanges()) {
				saveCache(cacheName);
			}
		}
		else if (action.equals("com.galladex.umahkhoir.AudioCache.action.LOAD_CACHE")) {
			String cacheName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
			// Like SAVE_CACHE, an empty name falls back to the current cache name.
			if (cacheName == null || cacheName.length() == 0) {
				if (currentCacheName != null && currentCacheName.length() > 0) {
					cacheName = currentCacheName;
				}
			}
			loadCache(cacheName);
		}
		else if (action.equals("com.galladex.umahkhoir.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("com.galladex.umahkhoir.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galladex.umahkhoir.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galladex.umahkhoir.extra.AUTOPLAY", false);
			PendingIntent onSuccess =
				intent.getParcelableExtra("com.galladex.umahkhoir.extra.AUTOPLAY_INTENT");
			// The return value is dropped; the outcome reaches listeners through the broadcasts.
			enqueueDownload(from, overwrite, autoplay, onSuccess);
		}
		else if (action.equals("com.galladex.umahkhoir.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
			deleteItem(from);
		}
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true; // call onRebind if activity comes back
	}
	public final boolean download(String from) {
		return enqueueDownload(from, false, false, null);
	}
	/**
	 * Needs network availability and a cached key. It returns true for any cached key, even when
	 * the path is empty and nothing is done. Deletion runs in the background, and on success the
	 * item is marked not downloaded and READY before DELETED goes out.
	 */
	public final boolean deleteItem(final String from) {
		if (cacheMap == null || from == null || from.length() <= 0) return false;
		if (!NetworkUtils.isAvailable()) return false;
		if (cacheMap.isCached(from)) {
			final String path = cacheMap.getPath(from);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onFinished(boolean success) {
							if (success) {
								cacheMap.setDownloaded(from, false);
								cacheMap.setStatus(from, CacheItem.State.READY);
								broadcastDeleted(from, path);
							}
							else {
								broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(new String[]{path});
				}
				else {
					// If the file no longer exists at the path recorded,
					// reset the downloaded flag.
					cacheMap.setDownloaded(from, false);
					cacheMap.setStatus(from, CacheItem.State.READY);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * These getters return empty defaults once onDestroy has cleared cacheMap.
	 */
	public final CacheItem getItem(String key) {
		return cacheMap != null
			? cacheMap.getItem(key)
			: CacheItem.empty();
	}
	public final boolean hasItem(String key) {
		return cacheMap != null
			? cacheMap.hasItem(key)
			: false;
	}
	public final boolean isCached(String key) {
		return cacheMap != null
			? cacheMap.isCached(key)
			: false;
	}
	public final String getItemPath(String key) {
		return cacheMap != null
			? cacheMap.getPath(key)
			: "";
	}
	public final String getItemFileName(String key) {
		return cacheMap != null
			? cacheMap.getFileName(key)
			: "";
	}
	/**
	 * Acts only on broadcasts for the save in progress. Only SAVED moves lastSaveTime, so after
	 * CANCELLED or ERROR the changes still count as unsaved and the next saveIfChanged tries
	 * again. Each outcome frees savingFileName and then starts any waiting load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galladex.umahkhoir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				lastSaveTime = System.currentTimeMillis();
				broadcastSaved(fileName);
				savingFileName = "";
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			}
			else if ("com.galladex.umahkhoir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastCancelled(fileName);
				savingFileName = "";
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			}
			else if ("com.galladex.umahkhoir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			}
		}
	}
	/**
	 * Handles the results of sendSetDownloaded. A download this service is tracking ends its
	 * foreground hold on any outcome, while SAVED also fires the autoplay intent and broadcasts
	 * DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galladex.umahkhoir.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.KEY");
				if (from == null || from.length() <= 0) return;
				String to = intent.getStringExtra("com.galladex.umahkhoir.extra.PATH");
				if (intent.getBooleanExtra("com.galladex.umahkhoir.extra.AUTOPLAY", false)) {
					PendingIntent onSuccess =
						intent.getParcelableExtra("com.galladex.umahkhoir.extra.AUTOPLAY_INTENT");
					if (onSuccess != null) {
						try {
							onSuccess.send();
						}
						catch (PendingIntent.CanceledException e) {}
					}
				}
				if (isPendingDownload(from)) {
					removePendingDownload(from);
					broadcastDownloaded(from, to);
					onDownloadFinished();
				}
				else {
					// A key that is not tracked still broadcasts DOWNLOADED but takes no hold off
					// activeDownloads.
					broadcastDownloaded(from, to);
				}
			}
			else if ("com.galladex.umahkhoir.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.KEY");
				if (from == null || from.length() <= 0) return;
				if (isPendingDownload(from)) {
					removePendingDownload(from);
					onDownloadFinished();
				}
			}
			else if ("com.galladex.umahkhoir.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.KEY");
				if (from == null || from.length() <= 0) return;
				if (isPendingDownload(from)) {
					removePendingDownload(from);
					onDownloadFinished();
				}
			}
		}
	}
	/**
	 * LOADED with MERGE_AND_DELETE merges the loaded map into the current one. A plain LOADED is
	 * acted on only for the current cache name, so a load finishing after a switch to another
	 * cache is dropped. FILE_NOT_FOUND and ERROR for a merge load do not clear loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galladex.umahkhoir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String toLoad = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
				if (toLoad == null || toLoad.length() <= 0) return;
				if (toLoad.equals(loadingFileName)) loadingFileName = "";
				if (intent.getBooleanExtra("com.galladex.umahkhoir.extra.MERGE_AND_DELETE", false)) {
					if (mergeCacheMap(toLoad)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(toLoad);
					}
				}
				else if (toLoad.equals(currentCacheName)) {
					// keepCurrentState true merges states set while the load ran into the loaded
					// map.
					switchCacheMap(toLoad, true);
					if (toLoad.equals(pendingLoadName)) pendingLoadName = "";
					// Stamped so that the next saveIfChanged writes the loaded or merged state.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(toLoad);
					loadingFileName = "";
				}
			}
			else if ("com.galladex.umahkhoir.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				broadcastCancelled(fileName);
				loadingFileName = "";
			}
			else if ("com.galladex.umahkhoir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
				if (intent.getBooleanExtra("com.galladex.umahkhoir.extra.MERGE_AND_DELETE", false)) {
					// A missing merge source is only flagged, so wasMarkedNotFound reports it
					// later.
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName == null || !fileName.equals(loadingFileName)) return;
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.galladex.umahkhoir.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.galladex.umahkhoir.extra.FILENAME");
				if (intent.getBooleanExtra("com.galladex.umahkhoir.extra.MERGE_AND_DELETE", false)) {
				}
				else {
					if (fileName == null || !fileName.equals(loadingFileName)) return;
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * isCurrent compares the cache name tagged on the download with the current one. A download
	 * for another cache is still applied to cacheMap when that map has the key, and its result is
	 * also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheName = intent.getStringExtra("com.galladex.umahkhoir.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = cacheName != null && cacheName.equals(currentCacheName);
			if ("com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
				if (from == null || from.length() <= 0) return;
				// Downloads for another cache whose key is not in the current map are ignored
				// here; the other actions below use the same check.
				if (!isCurrent && !cacheMap.hasItem(from)) return;
				String to = intent.getStringExtra("com.galladex.umahkhoir.extra.TO_PATH");
				cacheMap.setStatus(from, CacheItem.State.DOWNLOADING);
				addPendingDownload(from);
				broadcastDownloading(from, to);
			}
			// Tested with a plain if, not else if, after the DOWNLOADING branch, which cannot also
			// match.
			if ("com.galladex.umahkhoir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
				if (from == null || from.length() <= 0) return;
				if (isCurrent || cacheMap.hasItem(from)) {
					String to = intent.getStringExtra("com.galladex.umahkhoir.extra.TO_PATH");
					cacheMap.setDownloaded(from, true);
					cacheMap.setStatus(from, CacheItem.State.DOWNLOADED);
					boolean pending = false;
					if (intent.getBooleanExtra("com.galladex.umahkhoir.extra.AUTOPLAY", false)) {
						PendingIntent onSuccess =
							intent.getParcelableExtra("com.galladex.umahkhoir.extra.AUTOPLAY_INTENT");
						if (onSuccess != null) {
							try {
								onSuccess.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}
					}
					// Only a download for the current cache or one being tracked takes a hold off
					// activeDownloads, so untracked results from another cache leave the count
					// alone.
					if (isCurrent || isPendingDownload(from)) pending = true;
					removePendingDownload(from);
					broadcastDownloaded(from, to);
					if (pending) onDownloadFinished();
				}
				// the file belongs to a cache that is not the current one:
				// let AudioCacheUpdater record it there
				if (!isCurrent) {
					String to = intent.getStringExtra("com.galladex.umahkhoir.extra.TO_PATH");
					sendSetDownloaded(cacheName, from, to, intent);
				}
			}
			else if ("com.galladex.umahkhoir.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
				if (from == null || from.length() <= 0) return;
				if (!isCurrent && !cacheMap.hasItem(from)) return;
				long bytesRead = intent.getLongExtra("com.galladex.umahkhoir.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.galladex.umahkhoir.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.galladex.umahkhoir.extra.TO_PATH");
				String displayName = "";
				if (path != null) {
					displayName = fileNameOf(path);
				}
				// Updates the same notification id used by startForeground; for example 500000 of
				// 2000000 bytes shows a quarter-filled bar, and with no TOTAL_BYTES the maximum is
				// 0.
				Notification n = getNotificationBuilder()
					.setContentText(displayName)
					.setProgress((int)totalBytes, (int)bytesRead, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, n);
			}
			else if ("com.galladex.umahkhoir.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
				if (from == null || from.length() <= 0) return;
				if (!isCurrent && !cacheMap.hasItem(from)) return;
				// The CANCELLED state is set before the hold is released, so the save started by
				// onDownloadFinished at zero includes it.
				cacheMap.setStatus(from, CacheItem.State.CANCELLED);
				if (isCurrent || isPendingDownload(from)) {
					removePendingDownload(from);
					onDownloadFinished();
				}
			}
			else if ("com.galladex.umahkhoir.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.galladex.umahkhoir.extra.FROM_URI");
				if (from == null || from.length() <= 0) return;
				if (!isCurrent && !cacheMap.hasItem(from)) return;
				cacheMap.setStatus(from, CacheItem.State.ERROR);
				String errorMessage = intent.getStringExtra("com.galladex.umahkhoir.extra.ERROR_MESSAGE");
				// With a message, the error names the item and carries that text; with none, the
				// generic error goes out with an empty FILE.
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent error = new Intent();
					error.setAction("com.galladex.umahkhoir.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.galladex.umahkhoir.extra.ERROR_MESSAGE", errorMessage);
					error.putExtra("com.galladex.umahkhoir.extra.FILE", from);
					localBroadcaster.sendBroadcast(error);
				}
				else {
					broadcastError();
				}
				if (isCurrent || isPendingDownload(from)) {
					removePendingDownload(from);
					onDownloadFinished();
				}
			}
		}
	}
}
