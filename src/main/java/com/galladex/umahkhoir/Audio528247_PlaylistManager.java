/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is written to private
 * shared preferences, so other components can check progress through readStatus and its helpers
 * even when no service instance is alive. A cancel request is handled on the main thread in
 * onStartCommand, which flags the shared loader and expander objects; the worker checks those
 * flags after each step. The loaded or expanded playlist is kept in a static field, which expand
 * and save read, so those requests need a prior load or a call to setCurrentPlaylist.
 */
package com.galladex.umahkhoir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist}s in the background and reports the results through local broadcasts.
 * The current status is kept in shared preferences.
 */
public class Audio528247_PlaylistManager extends IntentService {

   /**
    * onHandleIntent tells requests apart by these actions; the cancel action is also caught
    * earlier in onStartCommand.
    */
   private static final String ACTION_LOAD_PLAYLIST = "com.galladex.umahkhoir.Audio528247.PlaylistManager.action.LOAD";
   private static final String ACTION_CANCEL = "com.galladex.umahkhoir.Audio528247.PlaylistManager.action.CANCEL";
   private static final String ACTION_SAVE_PLAYLIST = "com.galladex.umahkhoir.Audio528247.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND_PLAYLIST = "com.galladex.umahkhoir.Audio528247.PlaylistManager.action.EXPAND";

   private static final String EXTRA_FILENAME = "com.galladex.umahkhoir.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.galladex.umahkhoir.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galladex.umahkhoir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = "com.galladex.umahkhoir.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.galladex.umahkhoir.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galladex.umahkhoir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galladex.umahkhoir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * The status and playlist ID keys are package-visible so that receivers of the broadcasts below
    * can read them.
    */
   static final String EXTRA_STATUS = "com.galladex.umahkhoir.PlaylistManager.extra.STATUS";
   static final String EXTRA_PLAYLIST_ID = "com.galladex.umahkhoir.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Each of these is sent only through the LocalBroadcastManager and always carries
    * CATEGORY_DEFAULT, so receivers filtering on that category still match.
    */
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //Intent.CATEGORY_DEFAULT
   public static final String BROADCAST_PLAYLIST_LOADED = "com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_LOADED"; //Intent.CATEGORY_DEFAULT
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //Intent.CATEGORY_DEFAULT
   public static final String BROADCAST_PLAYLIST_SAVED = "com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_SAVED"; //Intent.CATEGORY_DEFAULT
   public static final String BROADCAST_ERROR = "com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.ERROR"; //Intent.CATEGORY_DEFAULT

   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
    * updateStatus keeps it equal to the value stored in preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by each load or save so that onStartCommand and onDestroy, both on the main thread,
    * cancel the object currently in use by the worker.
    */
   private volatile Playlist.PlaylistFile playlistStorage;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Static, so it outlives the service instance between requests; expand and save both start from
    * it.
    */
   private static Playlist currentPlaylist;
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;

   /**
    * The name given to super names the worker thread that runs onHandleIntent.
    */
   public Audio528247_PlaylistManager() {

      super("Audio528247_PlaylistManager");
   }

   /**
    * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
    * extra, onHandleIntent would fall back to its one-day default.
    */
   static Intent createLoadIntent(final Context context, final String filename) {

      final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio528247_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null for every outcome except a fresh load, leaving the reason in the status. For
    * example, with a maximum age of 86400000 ms and a file saved 90000000 ms ago, the age exceeds
    * the maximum and the result is STALE with null.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

      Playlist playlist = null;
      playlistStorage = new Playlist.PlaylistFile();
      if (playlistStorage != null) {

         try {
            // Taking the time before loading keeps the time spent loading out of the computed age.
            final long currentTimeMillis = System.currentTimeMillis();
            playlistStorage.load(this, filename);

            // A cancelled load sets no status here; onHandleIntent detects the cancel right after
            // this returns.
            if (!playlistStorage.isCancelled() && playlistStorage.state != Playlist.PlaylistFile.LoadState.FAILED) {

               final long listAgeMillisecs = currentTimeMillis - playlistStorage.timestampMillis;

               // && binds tighter than ||, so a non-positive maximum accepts any age, while
               // otherwise the age must lie between 0 and the maximum; a timestamp in the future
               // gives a negative age and is treated as stale.
               if (maxAgeMilliSecs <= 0 || listAgeMillisecs >= 0 && listAgeMillisecs <= maxAgeMilliSecs) {
                  playlist = new Playlist(playlistStorage, this);
                  updateStatus(PlaylistStatus.FRESH);
				  
				   // AudioService hears of the playlist before onHandleIntent sends the loaded
				   // broadcast.
				   AudioService.onPlaylistLoaded(playlist);
               } else {
                  updateStatus(PlaylistStatus.STALE);
               }
            } else if (playlistStorage.state == Playlist.PlaylistFile.LoadState.FAILED) {
               updateStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException ex) {
            updateStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
    * stored text is not a constant name. It reads the same file and key that storeStatus writes.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {

      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences("com.galladex.umahkhoir.Audio528247.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   public static String getPreferencesName() {
      return "com.galladex.umahkhoir.Audio528247.PlaylistManager.";
   }

   /**
    * Lets callers supply a playlist so that expand or save can run without a load request.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * These checks read the persisted status, so they report the last status written, not whether
    * the worker is currently running.
    */
   static boolean isExpanding(final ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A null list or a null or empty filename ends with ERROR_SAVING and an error broadcast before
    * any file work starts.
    */
   private void savePlaylist(final Playlist list, final String filename) {

      if (list == null
            || filename == null || "".equals(filename)) {
         updateStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      updateStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy can see it; onDestroy leaves its state alone while the
      // status is SAVING.
      playlistStorage = new Playlist.PlaylistFile(list);
      if (playlistStorage == null) {
         return;
      }

      try {
         playlistStorage.save(this, filename);
         updateStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      } catch (IOException ex) {
         ex.printStackTrace();
         updateStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Broadcasts take EXTRA_STATUS from the field, so the field and preferences must be updated
    * together.
    */
   private void updateStatus(final PlaylistStatus status) {
      this.status = status;
      storeStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(final String filename) {

      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so readStatus sees the new value as soon as this returns;
    * blocking is acceptable because it runs on the worker thread.
    */
   private void storeStatus(final String key, final PlaylistStatus status) {

      final SharedPreferences prefs = getSharedPreferences("com.galladex.umahkhoir.Audio528247.PlaylistManager", MODE_PRIVATE);

      if (prefs != null) {

         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * The current status tells receivers which stage failed, for example CANCELLED_LOADING or
    * ERROR_EXPANDING; filename and playlist ID are added only when known.
    */
   private void broadcastError(final String filename, final String playlistId) {

      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set here, before any request reaches onHandleIntent, because every broadcast helper uses
      // it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {

      // A pending or running load is marked cancelled unless a save is under way, and a pending or
      // running expansion is cancelled, so work on the worker thread can stop when the service is
      // destroyed.
      if (status != PlaylistStatus.SAVING && playlistStorage != null && ((playlistStorage.state == Playlist.PlaylistFile.LoadState.PENDING) || (playlistStorage.state == Playlist.PlaylistFile.LoadState.RUNNING))) {
         playlistStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (playlistExpander != null && ((playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING) || (playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {

      // This runs on the main thread while the worker may be busy, so a cancel takes effect at
      // once instead of waiting behind queued intents. The cancel intent is still handed to super,
      // which queues it, and onHandleIntent then ignores it.
      if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;

         if (playlistStorage != null) {
            playlistStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
         }
         if (playlistExpander != null) {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent) {

      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD_PLAYLIST.equals(action)) {

            // LOADING is stored before the filename is validated, so the error status that follows
            // replaces it.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
               updateStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            // After loading, any of the three cancel signals ends the request with
            // CANCELLED_LOADING and an error broadcast carrying the filename.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            if (cancelled) {
               updateStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            } else if (playlistStorage != null && playlistStorage.isCancelled()) {
               updateStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            } else if (playlistExpander != null && playlistExpander.isCancelled()) {
               updateStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            // currentPlaylist is set before the broadcast so receivers calling getCurrentPlaylist
            // see the new list.
            if (playlist != null) {
               if (playlist != null) {
                  final Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                  broadcastManager.sendBroadcast(loadedIntent);
               }
               return;
            }

            // Reached when loadPlaylist returned null without a cancel; the status it left, such
            // as STALE or NOT_FOUND, goes with the broadcast.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);

         } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

            // Expansion works on currentPlaylist; without one it fails at once with
            // ERROR_EXPANDING.
            updateStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
               updateStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            // A missing resource ID extra reads as 0, for which getStringArray throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final String playlistId = playlist.id;

            // Only an empty filename turns saving off here; a null filename passes this test and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;

            if (cancelled) {
               updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            } else if (playlist != null) {
               final Resources resources = getResources();

               if (resources != null) {

                  // The expander gets the source playlist's ID, name and other metadata before
                  // expand; setTracks returns the expander so the calls chain.
                  playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                  if (playlistExpander != null) {
                     final String[] fileArray = resources.getStringArray(filesResId);
                     final String[] titleArray = resources.getStringArray(titlesResId);
                     final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                     final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                     playlistExpander.description = playlist.description;
                     playlistExpander.language = playlist.language;
                     playlistExpander.category = playlist.category;
                     playlistExpander.version = playlist.version;
                     expandedPlaylist = playlistExpander.setTracks(fileArray, titleArray, descriptionArray, trackTypeArray).expand();
                  }
               }
            }
            // The ID captured before expansion is used, so the error names the playlist that was
            // being expanded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
               updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            // On success the status becomes EXPANDED, AudioService is told, currentPlaylist is
            // replaced and announced, and an optional save then overwrites the status with SAVING
            // and SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
               updateStatus(PlaylistStatus.EXPANDED);
			   AudioService.onPlaylistExpanded(expandedPlaylist);
			   
               if (expandedPlaylist != null) {
                  final Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                  broadcastManager.sendBroadcast(expandedIntent);
               }
               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, filename);
               }
               return;
            }
            // A null result without a cancel means the expansion failed.
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);

         } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // With no current playlist or no filename, savePlaylist replaces SAVING with
            // ERROR_SAVING and broadcasts an error.
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
         }
      }
   }
}
