/*
 * Shows a fixed audio playlist in a RecyclerView with transport controls, and lets the user play
 * tracks, set one as a ringtone, notification or alarm sound, share it, view its metadata and
 * manage cached downloads. The list comes either from a saved JSON file, which
 * Audio528247_PlaylistManager loads or expands in the background and announces by local broadcast,
 * or straight from the four track resource arrays. onStart binds AudioService for playback and
 * AudioCacheService for cache state, and registers three local receivers; onStop saves the list,
 * cancels the cache sync, unbinds both services and unregisters the receivers. The field playlist
 * is shared by all of these paths. When the service's playlist matches it, the local reference is
 * swapped for the service's instance so that both work on one object. Shuffle and repeat modes
 * live in a named preferences file and override whatever a loaded playlist carries.
 */
package com.galladex.umahkhoir;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

public class Audio528247
        extends AndromoActivity
        implements View.OnClickListener,
        RecyclerAdapter.OnItemClickListener,
        RecyclerAdapter.OnItemContextMenuListener {

    /**
     * Track list view; refreshPlaylistAdapter gives it a RecyclerAdapter, and most later code
     * repaints it through notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class name within the activity_000_classes array, found once in onCreate;
     * it stays -1 when the name is absent and is used only for the fallback share text.
     */
    int stationIndex = -1;
    /**
     * Local playlist; it is replaced by the service's instance when the two match on connection,
     * and by the manager's result after a load or expand broadcast.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setTrackTitle; updateControls and the receivers compare it with the
     * no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private SeekBar seekBar;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack binds again only
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding so that onStart does not bind twice; onStop
     * unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the boolean returned by bindService, so a failed bind leaves it false and onStart
     * tries again next time.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * Static, so every instance of this activity shares one helper for the parent reachability
     * check.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean isFirstLaunch = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only when needRefreshAction is set; its
     * expanded action view serves as the busy indicator while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is built; it is also carried through the instance state.
     */
    private boolean refreshActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True when a saved playlist file exists; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Sound type waiting on a permission, 1 for ringtone, 2 for notification, 3 for alarm, or -1
     * for none; the same number doubles as the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting on that permission, or -1.
     */
    private int pendingPermissionItem = -1;
    private int toolbarColor;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once the service and playlist are both ready; onCreate clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Track info strings shown in dialog 2; null or empty values hide their section, and all of
     * them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind progress dialog 3; it is saved as a Parcelable
     * so that a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URI that hasBadHtmlChanged compares against; volatile, so a read on any thread sees
     * the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is shown; it is cleared by the dialog's OK button or
     * cancel, and onCreate uses it to request a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Dialog 2 as built by onCreateDialog; refreshTrackInfoViews prepares it again only when it
     * exists.
     */
    private Dialog trackInfoDialog;
    private PlaylistItemHolder pendingDialogItem;
    /**
     * One Toast is reused so that a new message replaces the visible one instead of queuing behind
     * it.
     */
    private Toast toast = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Named file holding the shuffle and repeat modes; it is distinct from the activity-private
     * getPreferences file that saveListIndex and restoreListIndex use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galladex.umahkhoir.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls back to the position saveListIndex stored, or to 0 when nothing was stored; it does
     * nothing until onCreate has created the layout manager.
     */
    private void restoreListIndex() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final int listIndex;

        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the player state name and the current index
     * when a playlist exists; commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListIndex() {
        if (layoutManager != null) {

            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION occurs when no row is fully visible, for example with an empty list or a
            // row taller than the screen, so 0 is stored instead.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards; the result returns as a PLAYLIST_EXPANDED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.galladex.umahkhoir.Audio528247.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio528247_PlaylistManager.class);

        // The expander takes the current shuffle and repeat modes, so the rebuilt list keeps the
        // user's settings.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio528247/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceClass = getClass().getName();

        // The builder is handed to the manager through its static slot before the EXPAND intent is
        // sent; the receiver later reads the result back with getCurrentPlaylist.
        Audio528247_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not the strings themselves, go into the intent for files, titles,
        // descriptions and types, which keeps the intent small.
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528247_track_files);
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528247_track_titles);
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528247_track_descriptions);
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528247_track_types);
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.FILENAME",
                "Audio528247_playlist.json");
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Shows the busy indicator until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Installs or updates the adapter, restores the scroll position, then performs any pending
     * auto-play once a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {

            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the playlist, which keeps the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new RecyclerAdapter(this, this, this, playlist));
        } else {
            final RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter is set, so the saved row already exists when the list scrolls to
        // it.
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service reports active, or when it is paused on a
                // different playlist; a service paused on this same list is left alone.
                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {

                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the intent's track index applies at
                // most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {

                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do, and autoPlayPending is
                // left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins. Because loadShufflePref falls back to SEQUENTIAL whenever the
     * preferences object exists, the playlist and service fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the mode name saved by saveShufflePref; valueOf throws IllegalArgumentException if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShufflePref, with OFF as the default name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * True only when the service is bound and its playlist matches the local one; transport
     * buttons and broadcasts use this to decide whether the service's state belongs to this
     * screen.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult resumes the pending request when access was
     * granted.
     */
    private void requestWriteSettingsPermission(int whichRingtone, int selectedItem) {
        pendingPermissionRequest = whichRingtone;
        pendingPermissionItem = selectedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.galladex.umahkhoir"));
                                // Request code 50 is the one onActivityResult matches to resume
                                // the sound request.
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Declining clears the pending request, so a later result of 50
                                // cannot replay it.
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Only a read-write mount counts here, whereas CacheSyncTask also accepts a read-only mount
     * when checking files.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty text is ignored, so callers may pass optional messages directly.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns true when the URI is non-null and differs from lastBadHtml, including when
     * lastBadHtml is null; a null URI yields false. It only reads the field and never updates it.
     */
    private boolean hasBadHtmlChanged(String currentUri) {
        boolean result = false;

        if (currentUri != null) {
            final String lastUri = lastBadHtml;
            if (!currentUri.equals(lastUri)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (3) once storage permission is
     * present; otherwise it requests the permission with the sound type as request code, so that
     * onRequestPermissionsResult can map the answer back.
     */
    private void setAsSoundWithPermission(int whichSound, int selectedItem) {
        // Remember the request so it can be completed after the permission dialog.
        pendingPermissionRequest = whichSound;
        pendingPermissionItem = selectedItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, an explanation dialog comes first and the
            // request is sent only after OK; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio528247.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichSound);
            }
        } else {
            // Any value other than 1 to 3 sets nothing but still clears the pending fields below.
            switch (whichSound) {
                case 1:
                    setAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Checks in order external storage, a loaded playlist, a valid index, a non-stream track, and
     * phone support for ringtones; the first failure shows a toast. Otherwise it hands the item,
     * its folder and the type to SetRingtoneService.
     */
    private void setAsSound(final int selectedItem,
                            final int requestedType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                AudioItem item = null;
                // An out-of-range index leaves item null, which falls into the could-not-get-item
                // message.
                if (playlist.isValidIndex(selectedItem)) {
                    item = playlist.getItem(selectedItem);
                }

                if (item == null) {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                } else if (item.type.isStream()) {
                    // Live streams have no file to copy, so any sound type is refused, and the
                    // message names the requested type.
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(requestedType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Only the ringtone type depends on telephony; notification and alarm sounds
                    // can still be set on devices without a phone radio.
                    if (!hasTelephony() && requestedType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        // The folder travels with the item because the item's URI may be relative
                        // to the playlist folder.
                        intent.putExtra("com.galladex.umahkhoir.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galladex.umahkhoir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galladex.umahkhoir.SetRingtoneService.RINGTONE_TYPE", requestedType);
                        startService(intent);
                    }
                }
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(requestedType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {

        // -1 means no background colour was found, and the controls keep their layout colour.
        if (-1 != backgroundColor) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    /**
     * Colours the play, pause, previous and next buttons and the time and title texts with the
     * active colour, and the shuffle and repeat indicators with the derived inactive colour.
     */
    private void applyToolbarTheme(int iconColor) {

        // -1 asks for the icon colour of the toolbar theme's swatch; if the theme attribute does
        // not resolve, activeColor keeps its previous value.
        if (-1 == iconColor) {
            final int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.getSwatch(this, toolbarThemeId));
            }
        } else {
            activeColor = iconColor;
        }

        // The inactive colour starts equal to the active one and is refined only when the toolbar
        // theme resolves.
        inactiveColor = activeColor;

        final int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getSwatch(this, toolbarThemeId), activeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id encodes the action, and its
     * item id carries the playlist index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get an empty menu, so no action can run with a bad index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow; it is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio, so the entry is hidden on devices without one,
            // matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int requestedType) {
        int stringId = 0;
        switch (requestedType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(requestedType));
        }

        return getString(stringId);
    }


    /**
     * When the menu does not yet exist, the request is remembered in refreshActionReady, and
     * onCreateOptionsMenu repeats the call once it has the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionReady = false;
        } else {
            refreshActionReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later will not show a stale indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshActionReady = false;
    }

    /**
     * Asks the playlist manager to read the saved JSON file; the answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent serviceIntent = new Intent("com.galladex.umahkhoir.Audio528247.PlaylistManager.action.LOAD",
                null,
                this,
                Audio528247_PlaylistManager.class);
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.FILENAME", "Audio528247_playlist.json");
        // Callers pass 60 * 60 * 1000 * 24 = 86,400,000 ms, one day, or 0; the product fits in an
        // int before it widens to long.
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with what the
     * service is playing, off the main thread. It returns a Boolean that tells onPostExecute
     * whether the list must be repainted.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; cacheConnection does so right after creating the task.
         */
        Audio528247 owner;

        /**
         * Takes one of two loops depending on whether the audio service is bound, and returns
         * false at once when there is no playlist or cache service.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            boolean externalStorageMounted = false;
            boolean playingCurrentPlaylist = false;
            boolean metaAndCurrentUriMatch = false;
            AudioItem currentAudioItem;
            String itemFileName = null;
            CacheItem.State itemState = CacheItem.State.NONE;

            if (this.owner.playlist != null && this.owner.audioCacheService != null) {

                // A read-only mount still lets cached files be checked for existence, so both
                // states count as mounted here.
                final String readState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(readState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(readState)) {
                    externalStorageMounted = true;
                }

                // Read once per run, so queued downloads in this pass start only if Wi-Fi was up
                // at the beginning.
                final boolean hasWiFi = NetworkUtils.isWifiConnected();

                if (owner.audioService != null) {
                    playingCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item; the playback-state checks below also require
                    // playingCurrentPlaylist, so no row here is marked as playing.
                    if (!playingCurrentPlaylist) {
                        currentAudioItem = AudioItem.empty();
                    } else {
                        currentAudioItem = this.owner.audioService.getCurrentItem();

                    }

                    int size = this.owner.playlist.size();
                    int idx = 0;
                    // The cancellation check runs before each item, so cancel(true) from onStop
                    // ends the scan between items.
                    do {
                        if (idx >= size
                                || isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (currentAudioItem != null
                                    && item.uri != null
                                    && currentAudioItem.uri != null) {
                                // Items are matched to the playing track by their keys, ignoring
                                // letter case; either URI being null means no match.
                                metaAndCurrentUriMatch = AudioItem.keyOf(item.uri)
                                        .equalsIgnoreCase(AudioItem.keyOf(currentAudioItem.uri));
                            } else {
                                metaAndCurrentUriMatch = false;
                            }

                            if (this.owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while storage is mounted, its
                                // recorded file name is non-empty and the file at the cache path
                                // exists; failing any of these unpins it.
                                if (cacheItem.pinned) {
                                    // A pinned item stays pinned only while
                                    // the external storage is mounted and its
                                    // cached file still exists.

                                    boolean keepPinned = externalStorageMounted;

                                    if (keepPinned) {
                                        keepPinned = owner.audioCacheService != null;

                                        if (keepPinned) {
                                            itemFileName = cacheItem.fileName;
                                            keepPinned = (itemFileName != null
                                                    && itemFileName.length() > 0);

                                            if (keepPinned) {
                                                final String fileName = owner.audioCacheService.getItemPath(uri);
                                                File itemFile = new File(fileName);

                                                keepPinned = itemFile.exists();
                                            }
                                        }
                                    }

                                    if (!keepPinned) {
                                        // The needsRefresh flag is consulted by
                                        // onPostExecute to determine whether to
                                        // repaint the list.

                                        owner.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }

                                } else {
                                    itemState = cacheItem.state;
                                    // For a downloaded entry, a present file sets its flag and a
                                    // missing one resets its state to NONE; either outcome asks
                                    // for a repaint.
                                    if (itemState == CacheItem.State.DOWNLOADED) {
                                        // If the item is downloaded, checks to
                                        // be made are whether the external
                                        // storage is mounted and whether the
                                        // file exists. If both are 'yes', its
                                        // flag in the cache is set. If not, its
                                        // state is reset.
                                        boolean isReady = externalStorageMounted;

                                        if (isReady) {
                                            isReady = owner.audioCacheService != null;

                                            if (isReady) {
                                                itemFileName = cacheItem.fileName;
                                                isReady = (itemFileName != null
                                                        && itemFileName.length() > 0);

                                                if (isReady) {
                                                    final String fileName = owner.audioCacheService.getItemPath(uri);
                                                    File itemFile = new File(fileName);
                                                    isReady = itemFile.exists();
                                                }
                                            }
                                        }

                                        if (isReady) {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                        }
                                        needsRefresh = true;
                                    }
                                }
                                // Read again after the branch above, so the queued and playing
                                // checks use this item's state even when the pinned branch did not
                                // set itemState.
                                itemState = cacheItem.state;

                                // Queued entries start downloading only over Wi-Fi and only for
                                // cacheable non-stream items. An entry still marked PLAYING or
                                // STREAMING while the service plays another list or track is set
                                // to STOPPED.
                                if (hasWiFi && itemState == CacheItem.State.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isStream()) {
                                        // Queued items are downloaded while
                                        // Wi-Fi is available
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING
                                        || itemState == CacheItem.State.STREAMING)
                                        && (!playingCurrentPlaylist
                                        || !metaAndCurrentUriMatch)) {
                                    // Not playing this list or this track
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // Runs even for items missing from the cache map, and gives the
                            // service's current track a STREAMING, PLAYING or PAUSED state to
                            // match the player.
                            if (playingCurrentPlaylist
                                    && metaAndCurrentUriMatch) {

                                if (owner.audioService.isPlaying()) {
                                    // Current audio item is playing this list
                                    // and this track.

                                    boolean isStreaming = owner.audioService.isStreaming();
                                    if (isStreaming) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    // A stopped player on the current track changes nothing in
                                    // this pass.
                                    needsRefresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Current audio item is paused on this list
                                    // and this track.
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        idx++;
                    } while (true);
                } else {
                    // Audio service is not available so items can only be
                    // checked to see whether they are pinned but not available
                    // or marked downloaded but not available.

                    int size = this.owner.playlist.size();
                    // Without the service, only the pinned and downloaded file checks run; no
                    // playback states or downloads are touched.
                    int idx = 0;
                    do {
                        if (idx >= size
                                || isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean keepPinned = externalStorageMounted;

                                    if (keepPinned) {
                                        keepPinned = owner.audioCacheService != null;

                                        if (keepPinned) {
                                            itemFileName = cacheItem.fileName;
                                            keepPinned = (itemFileName != null
                                                    && itemFileName.length() > 0);

                                            if (keepPinned) {
                                                final String fileName = owner.audioCacheService.getItemPath(uri);
                                                File itemFile = new File(fileName);

                                                keepPinned = itemFile.exists();
                                            }
                                        }
                                    }

                                    if (!keepPinned) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else {
                                    itemState = cacheItem.state;
                                    if (itemState == CacheItem.State.DOWNLOADED) {
                                        // If the item is downloaded, checks to
                                        // be made are whether the external
                                        // storage is mounted and whether the
                                        // file exists.
                                        boolean isReady = externalStorageMounted;
                                        if (isReady) {
                                            isReady = owner.audioCacheService != null;

                                            if (isReady) {
                                                itemFileName = cacheItem.fileName;
                                                isReady = (itemFileName != null
                                                        && itemFileName.length() > 0);

                                                if (isReady) {
                                                    final String fileName = owner.audioCacheService.getItemPath(uri);
                                                    File itemFile = new File(fileName);
                                                    isReady = itemFile.exists();
                                                }
                                            }
                                        }

                                        if (isReady) {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                        }
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                        idx++;
                    } while (true);
                }
            }

            // False when nothing changed or the early checks failed, so the list is not repainted
            // needlessly.
            return needsRefresh;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Repaints only when the task was not cancelled, something changed and the view still
         * exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled()
                    && needsRefresh
                    && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service is not on this playlist, everything is reset to idle and the list is repainted.
     */
    private void updateControls() {
        // Looked up again on each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0 and the times keep their
                // previous text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // text from NOW_PLAYING broadcasts is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    String timeText;
                    // A position of -1 means none is known and is shown as 0:00; for example
                    // 65,000 passed to TimeFormat.format appears as that duration's text.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    // Starts the once-a-second progressUpdater loop only while playing; each call
                    // adds another posted update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; it seeks only for user drags, and only
                // when the service is on this playlist, although the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, and updatePlayPauseButtons checks
                // the playlist match again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Repaints rows so that no track still looks active once the service is not on
                // this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches the view on first use; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the title logic and the
     * saved state still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes the time visible again after stopping, since a blink may have left it INVISIBLE;
     * nothing happens until the time view has been cached.
     */
    private void stopTimeBlink() {
        if (timeBlinkController != null && currentTimeView != null) {
            timeBlinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps repeated calls from posting the blink runnable twice.
     */
    private void startTimeBlink() {
        if (timeBlinkController != null) {
            BlinkController controller = timeBlinkController;
            if (!controller.running) {
                controller.handler.postDelayed(controller.runnable, controller.intervalMillis);
                controller.running = true;
            }
        }
    }

    /**
     * Shows exactly one of play or pause; pause appears only when playing and the service is on
     * this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean active = (isPlaying && isPlayingCurrent());
        if (playButton == null) {
            // Play button
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            // Play button
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // Pause button
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the indeterminate progress shown while
     * metadata is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // Both OK and cancel clear showingTrackInfo, so a recreated activity will not
                // reopen the dialog.
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                // Kept so refreshTrackInfoViews can fill the views again without showing the
                // dialog.
                trackInfoDialog = dialog;
                break;
            }
            case 3: {
                // Progress dialog while the track info is retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and drops pendingItem, so the fetch does not
                // resume after recreation; removeDialog discards the managed dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it fills the info views; for 3 it chooses and starts the
     * metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Views are filled only while the dialog is meant to be visible and its layout has
            // been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = "";
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (!(trackInfoTitle == null
                            || trackInfoTitle.length() <= 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                // Each optional section, artist, album, year, stream status and description, shows
                // its heading, divider and text together, or hides all three when its value is
                // null or empty.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling earlier would clamp to the old height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Reads the item captured by the context menu or restored from the saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // Streams are queried online only when the URI differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty stream info.
                    if (hasBadHtmlChanged(item.uri)) {
                        pendingItem = item;
                        OnlineMetaCallback onlineMetaCallback = new OnlineMetaCallback(this, item);
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(onlineMetaCallback);
                        this.currentTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Stream items never reach the local file or asset fetch below.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingItem = item;
                LocalMetadataCallback metaCallback = new LocalMetadataCallback(this, item);

                // Bundled asset tracks are read through a file descriptor, and every other item by
                // path through FileMetadataTask.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metaCallback);
                    this.currentTask = assetTask;
                    try {
                        String trackFile = item.uri;
                        // After a restart the saved list may still be loading, with no folder yet.
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3", the asset path becomes
                        // "music/a.mp3"; with no folder, the uri is used alone.
                        if (folder != null && !"".equals(folder)) {
                            trackFile = folder + "/" + trackFile;
                        }
                        // openFd throws IOException if the asset cannot be opened as a file
                        // descriptor, which is handled below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        // Clearing the task and item first means a recreated activity will not
                        // retry; the error is shown by a runnable posted to the handler.
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(metaCallback);
                currentTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            } else if (handler != null) {
                handler.post(new ClearPendingRunnable(this));
            }
        }
    }

    /**
     * Clears the track info shown in dialog 2, and its scroll position.
     */
    void resetTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info in the views of dialog 2, once the dialog exists.
     */
    void refreshTrackInfoViews() {
        // Calling onPrepareDialog directly refills the views of an already open dialog with the
        // current trackInfo fields.
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Drops dialog 2 of an earlier track, so that the next showDialog(2) builds it afresh.
     */
    void prepareTrackInfoDialog() {
        // removeDialog drops the managed instance, and clearing the field keeps
        // refreshTrackInfoViews from touching the old one.
        removeDialog(2);
        trackInfoDialog = null;
    }

    /**
     * Called by the metadata callbacks and for streams whose info is skipped. It fills the
     * trackInfo fields from the item and any stream info, then swaps the progress dialog for the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo trackInfo) {
        // Cleared at once so the saved state no longer asks for a fetch, even before the posted
        // runnable runs.
        currentTask = null;
        pendingItem = null;

        // Posts to the handler, which was created with the activity on the main thread, so dialog
        // work happens there whichever thread delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Null or the shared TrackInfo.empty() instance, compared by reference, means
                    // there is no stream info: only the item title shows, and the stream section
                    // is hidden.
                    if (trackInfo == null
                            || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is appended after a blank line; title "Radio"
                        // with stream title "Song" becomes "Radio", a blank line, then "Song".
                        if (trackInfo.getTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator + lineSeparator
                                    + trackInfo.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online status, current listeners, peak listeners,
                        // max listeners and bitrate.
                        trackInfoShoutcast = getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Streams carry no artist, album or year here, so those sections are hidden,
                    // and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    showDialog(2);

                    // Its result is discarded here.
                    hasBadHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text as title, then an optional parenthesised artist, album and year joined by
     * commas, then the URI. Title "Song", artist "A", no album, year "1999" and uri "u" give "Song
     * (A, 1999) u".
     */
    private String describeItem(final AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            // Without a title only the URI is used; without either, the format argument is an
            // empty string.
            if (title != null && title.length() > 0) {
                boolean hasArtist = !(item.artist == null
                        || item.artist.length() <= 0);
                boolean hasAlbum = !(item.album == null
                        || item.album.length() <= 0);
                boolean hasYear = !(item.year == null
                        || item.year.length() <= 0);

                // The bracket is added only when at least one of artist, album or year is present,
                // so no empty "()" appears.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += item.album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += item.year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += item.album;
                            if (hasYear) {
                                title += ", ";
                                title += item.year;
                            }
                        } else if (hasYear) {
                            title += item.year;
                        }
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Every result is wrapped in the listening_to format string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Starts the given track through the service and makes it the local current index, even when
     * the service is not bound.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so positions are rows as the adapter presents them;
        // nothing plays if the adapter is missing or returns no item.
        RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The service's playlist is set before the PLAY intent is sent, so the TRACK_INDEX
            // extra refers to this list.
            audioService.queueIndex = 0;
            audioService.setStartAtBeginning(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.galladex.umahkhoir.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next title update finds the view again.
            trackTitleView = null;

            // Binding here lets updateControls run from onServiceConnected when the service was
            // not yet bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Sets up the controls and list, works out stationIndex, restores dialog and menu state, then
     * either asks the manager to load the saved playlist or builds one from resources. Services
     * are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before any broadcast registration, which happens in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio528247_activity_title);

        // The controls bar is inflated from a ViewStub into music_controls and hidden if inflation
        // yields nothing.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep whatever id their layout root declares.
            stub.setInflatedId(View.NO_ID);

            // Inflation happens before the button lookups below, which need its views.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip re-measuring itself when only item contents
        // change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final String thisClassName;
        // Looks up this class's full name among package name plus each entry; with entries
        // {"Main", "Audio528247"} the index becomes 1, and no match leaves stationIdx equal to the
        // length, which becomes -1.
        if (stationIndex == -1) {
            final String[] stations = getResources().getStringArray(R.array.activity_000_classes);
            thisClassName = getClass().getName();
            String name = getPackageName() + ".";
            int stationIdx = 0;

            for (String station : stations) {
                String stationName = name + station;
                if (thisClassName.equals(stationName)) {
                    break;
                }
                stationIdx++;
            }

            if (stationIdx == stations.length) {

                stationIdx = -1;
            }
            stationIndex = stationIdx;
        }

        boolean isPlaylistWanted;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or an interrupted metadata fetch both need the playlist right
            // away, which picks the 0 age limit below.
            isPlaylistWanted = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isPlaylistWanted = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also keeps statusText consistent.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isPlaylistWanted = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; refreshPlaylistAdapter or playerConnection act on it
            // later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent, and the
        // pending broadcast will deliver the playlist.
        if (!Audio528247_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // With no dialog or fetch waiting, the age limit is one day, 86,400,000 ms;
                // otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !isPlaylistWanted ? 60 * 60 * 1000 * 24 : 0);
            } else {
                // Without a saved file the playlist is built synchronously from the four resource
                // arrays, with expansion deferred, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio528247/playlist_0";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.DEFERRED;

                Resources resources = getResources();
                String[] items = resources.getStringArray(R.array.Audio528247_track_files);
                String[] titles = resources.getStringArray(R.array.Audio528247_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio528247_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio528247_track_types);
                builder.setTracks(items, titles, descriptions, types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.sourceClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a background job, the flags come from whether a saved file
            // exists; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable
                        = needRefreshAction
                        = Playlist.hasSaved(this);
            }
            // Keeps the busy indicator visible across recreation while an expansion is still
            // running.
            if (Audio528247_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the volume keys to the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this,
                findViewById(R.id.contentAdLayout));
        // The default display's rotation is recorded for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }
        // Uses theme colours until onToolbarSwatchReady supplies actual ones.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player and cache services, registers the three local receivers, then shows the
     * idle control state until the service connection updates it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so preference changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag prevents a second bind when playTrack already started one.
        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galladex.umahkhoir.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.galladex.umahkhoir.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.galladex.umahkhoir.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galladex.umahkhoir.broadcast.STATE_CHANGED");
            filter.addAction("com.galladex.umahkhoir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galladex.umahkhoir.broadcast.POSITION_CHANGED");
            filter.addAction("com.galladex.umahkhoir.broadcast.TRACK_CHANGED");
            filter.addAction("com.galladex.umahkhoir.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galladex.umahkhoir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galladex.umahkhoir.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state now; playerConnection calls this again with real service data.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After returning from the background, reloads whatever the manager last produced: an expanded
     * list is rebuilt, and a saved one is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            // Any status other than EXPANDED or SAVED triggers no reload.
            PlaylistStatus status = Audio528247_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 1000 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog, title and menu flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only during a fetch, so onCreate treats a non-null value as a request to resume
        // it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stores the scroll row and player state on every pause, so restoreListIndex can return to
        // them.
        saveListIndex();

        retainingInstance = false;
    }

    /**
     * Undoes onStart in reverse: saves the playlist, stops the cache scan, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file are not started.
        if (playlistExpandable) {
            if (!Audio528247_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the scan stops between items instead of running on after
        // the cache service is released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are reset together.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the busy indicator and clears the deferred flag before the menu may be
        // rebuilt.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // Stops a running metadata fetch, so its callback will not find this activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(final int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar: play, pause and stop go to the service as intents, previous and
     * next either go to the service or move the local cursor, and the two indicators cycle shuffle
     * and repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts at its current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.galladex.umahkhoir.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galladex.umahkhoir.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves the track; otherwise only the local
                // cursor moves and the list is repainted to show the new current row.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Local advance is marked MANUAL, unlike automatic advance at the end of a
                        // track.
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches long-press menu choices by group id, with the item id as the playlist index.
     * Handled groups return true, unknown groups return the superclass result, and an item id of
     * -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        final int selectedItem = item.getItemId();

        if (selectedItem == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 first need write-settings access on newer systems, then storage
                // permission, before setAsSound runs.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, selectedItem);
                        } else {
                            requestWriteSettingsPermission(1, selectedItem);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, selectedItem);
                        } else {
                            requestWriteSettingsPermission(2, selectedItem);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, selectedItem);
                        } else {
                            requestWriteSettingsPermission(3, selectedItem);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null) {
                                String playing = describeItem(audioItem);
                                // describeItem wraps its text in a format string, so the
                                // station-name fallback applies only if that result is empty.
                                if (playing.length() == 0) {
                                    playing = getString(R.string.listening_to, StationNames.nameOf(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playing);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads the track and plays it when the download succeeds, skipping streams
                // and non-cacheable items.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItem);
                        if (trackItem != null) {
                            if (trackItem.isCacheable()
                                    && !trackItem.type.isStream()) {
                                // Each PendingIntent gets its own request code, because
                                // PendingIntents with equal intents and the same request code are
                                // shared.
                                final int requestCode = RequestCodes.next();
                                // Play track immediately after downloading
                                // completes successfully.
                                final String trackTitle = trackItem.title;
                                Intent playIntent = new Intent("com.galladex.umahkhoir.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.galladex.umahkhoir.extra.TRACK_INDEX", selectedItem);
                                playIntent.putExtra("com.galladex.umahkhoir.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.galladex.umahkhoir.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.galladex.umahkhoir.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio528247_PlaylistManager.getPreferencesName());

                                if (trackTitle != null
                                        && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.galladex.umahkhoir.extra.TITLE", trackTitle);
                                }

                                // The play intent also carries a pending intent that reloads the
                                // saved playlist, so playback can start even if this activity is
                                // gone.
                                Intent loadPlaylistIntent
                                        = Audio528247_PlaylistManager.createLoadIntent(this, "Audio528247_playlist.json");
                                playIntent.putExtra(
                                        "com.galladex.umahkhoir.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                RequestCodes.next(),
                                                loadPlaylistIntent,
                                                0));

                                // Flags 0 means an existing PendingIntent with this request code
                                // and an equal intent is reused as it is.
                                PendingIntent onSuccess = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                                if (onSuccess != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(
                                                trackItem.uri,
                                                false,
                                                true,
                                                onSuccess);
                                    } else {
                                        // When the cache service is not bound yet, the download is
                                        // requested by intent with the same autoplay pending
                                        // intent.
                                        Intent serviceIntent = new Intent("com.galladex.umahkhoir.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", trackItem.uri);
                                        serviceIntent.putExtra("com.galladex.umahkhoir.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.galladex.umahkhoir.extra.AUTOPLAY_INTENT", onSuccess);
                                        startService(serviceIntent);
                                    }
                                } else {

                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, through the bound service or else by intent.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItem);
                        if (trackItem != null) {
                            if (trackItem.isCacheable()
                                    && !trackItem.type.isStream()) {
                                Intent intent;
                                if (audioCacheService == null) {
                                    intent = new Intent("com.galladex.umahkhoir.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.galladex.umahkhoir.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(trackItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancels only entries the cache map reports as QUEUED or DOWNLOADING; anything
                // else is left as it is.
                case 13:
                    if (playlist != null
                            && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(selectedItem);
                        if (trackItem != null) {
                            boolean isDownloadingOrQueued = false;
                            String itemUri = trackItem.uri;
                            if (audioCacheService.cacheMap != null
                                    && itemUri != null
                                    && itemUri.length() > 0) {
                                final CacheItem.State state = audioCacheService.cacheMap.getState(itemUri);
                                isDownloadingOrQueued = (state == CacheItem.State.QUEUED
                                        || state == CacheItem.State.DOWNLOADING);
                            }
                            if (isDownloadingOrQueued) {
                                // If the item is downloading or in the queue,
                                // the download can be cancelled.
                                Intent intent = new Intent("com.galladex.umahkhoir.FileDownloader.action.CANCEL",
                                        null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", itemUri);
                                intent.putExtra("com.galladex.umahkhoir.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.galladex.umahkhoir.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentCacheName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15: {
                    playTrack(selectedItem);
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                case 16:
                    if (audioService != null && playlist != null
                            && (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentAt(selectedItem))) {
                        audioService.queueIndex = 0;
                        audioService.setStartAtBeginning(false);
                        startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentAt(selectedItem))) {
                        audioService.queueIndex = 0;
                        audioService.setStartAtBeginning(false);
                        startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;
                // Restarts the track from its beginning: the current track is seeked to 0 and its
                // stored progress cleared; for any other track only the stored progress is reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        boolean playlistsEqual = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentAt(selectedItem));

                        if (playlistsEqual) {
                            audioService.queueIndex = 0;
                            audioService.setStartAtBeginning(false);
                            audioService.seekTo(0);
                            updateList = true;
                            if (audioCacheService != null) {
                                final String itemUri = playlist.getItemUri(selectedItem);
                                audioCacheService.setItemProgress(itemUri, 0);
                            }
                        } else if (audioCacheService != null) {
                            final String itemUri = playlist.getItemUri(selectedItem);
                            audioCacheService.setItemProgress(itemUri, 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedItem);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.galladex.umahkhoir.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galladex.umahkhoir.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by every handled group, whether or not its action ran, so the menu event
            // counts as consumed.
            result = true;
        }

        return result;
    }

    /**
     * Shows the share item as an always-visible action and keeps the refresh item only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed is applied now from the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater and a boolean.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        final int menuId = item.getItemId();
        // Saves the scroll row first, since expanding replaces the list.
        if (menuId == R.id.refresh) {
            saveListIndex();

            expandPlaylist();

            result = true;
        } else if (menuId == R.id.goto_current_track) {
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
            result = true;
        } else if (menuId == R.id.share) {
            String playing = "";
            // While the service has a track, its now-playing text and the current item's URI form
            // the message; otherwise the local current item is described.
            if (audioService != null
                    && audioService.hasTrack()) {
                String metaText = audioService.getTrackTitle();
                if (metaText != null && metaText.length() > 0
                        && !metaText.equals(getString(R.string.no_track))) {
                    playing = getString(R.string.listening_to, metaText);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null
                        && trackItem.hasUri()) {
                    if (playing.length() > 0) {
                        playing += " ";
                    }
                    playing += trackItem.uri;
                }
            } else if (this.playlist != null
                    && playlist.getCurrentIndex() != -1) {
                playing = describeItem(playlist.getCurrentItem());
            }
            // Falls back to naming the station when no track text could be built.
            if (playing.length() == 0) {
                playing = getString(R.string.listening_to, StationNames.nameOf(this, stationIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, playing);
            startActivity(sendIntent);
            result = true;
        } else if (menuId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            result = true;
        } else if (menuId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (menuId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (menuId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (menuId == R.id.shuffle_mode_off) {
            // The shuffle entries leave result false, so the superclass also sees the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        // Any item not consumed here is passed to the superclass.
        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes every time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem radioMenu = menu.findItem(R.id.shuffle_mode);

        if (radioMenu != null) {
            SubMenu subMenu = radioMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkableItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkableItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkableItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        radioMenu = menu.findItem(R.id.repeat_mode);

        if (radioMenu != null) {
            SubMenu subMenu = radioMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default choice, so a mode not listed in the switch shows as off.
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkableItem = subMenu.findItem(menuId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write-settings screen; the grant is read again
        // instead of trusting resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {

                // Resumes only when both pending fields survived; setAsSoundWithPermission then
                // checks storage permission.
                if (pendingPermissionRequest != -1
                        && pendingPermissionItem != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {

                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes; a grant as first result maps to the
     * matching RingtoneManager type and sets the sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean isSetPending = false;
        int selectedItem = 0;
        int requestedType = RingtoneManager.TYPE_RINGTONE;

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isSetPending = true;
                    selectedItem = pendingPermissionItem;
                    requestedType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isSetPending = true;
                    selectedItem = pendingPermissionItem;
                    requestedType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isSetPending = true;
                    selectedItem = pendingPermissionItem;
                    requestedType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (isSetPending) {
            setAsSound(selectedItem, requestedType);
        }

        // Cleared for every request code, including those passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Sets the shuffle icon and colour: inactive for SEQUENTIAL, active for SHUFFLE.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;
        shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, and tints OFF
     * inactive and both repeat modes active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;
        repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, then updates the
     * indicator, the saved preference and an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Turning shuffle on reshuffles the local order each time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service reuses the local order only when the sizes agree or the service list
                // is empty; five local indexes with five service items are copied, while other
                // sizes make the service shuffle on its own.
                boolean orderCopied = false;
                // Reuse the local shuffle order when it fits the service playlist
                if (playlist != null
                        && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList, so later changes to one order do not affect the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved so getShuffleMode returns the new mode even before a playlist is loaded.
        saveShufflePref(shuffleMode);

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, then updates the indicator and the
     * preference; a null toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        saveRepeatPref(repeatMode);

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saves the local playlist to the JSON file through the manager; the playlist is handed over
     * through the static slot before the intent is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.galladex.umahkhoir.Audio528247.PlaylistManager.action.SAVE",
                null,
                this,
                Audio528247_PlaylistManager.class);
        serviceIntent.putExtra("com.galladex.umahkhoir.PlaylistManager.extra.FILENAME", "Audio528247_playlist.json");
        Audio528247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * commit writes synchronously, so loadShufflePref reads the new value right away.
     */
    private void saveShufflePref(Playlist.ShuffleMode shuffleMode) {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatPref(Playlist.RepeatMode repeatMode) {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track and player
     * state; it does nothing when the service playlist exists but neither equals the local one nor
     * matches the loaded one.
     */
    private void mergeLoadedItemState(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the local playlist object, the index search is
                // skipped.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is still the service's current
                    // item; otherwise the current item is searched for in the loaded list.
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        // Searched first by item equality, then by URI ignoring letter case; if
                        // both fail, the index stays -1.
                        if (currentItem != null) {
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if (loadedPlaylist.items != null && currentUri != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index outside the loaded list leaves its current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service had a playlist, so the loaded list reports the
                // player's real state.
                loadedPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, which gives it the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls, then aligns playlists: an empty
     * service gets the local list, and a matching service list replaces the local one so both
     * share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The service instance comes from the binder's serviceRef and may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateControls();

            // A paused track on this playlist starts the time blink straight after connecting.
            if (audioService != null
                    && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives the local list and
                // restarts nothing.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setStartAtBeginning(false);
                } else {
                    // On a match, the service's instance becomes the local playlist and the
                    // adapter shows it, so both sides change one object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setStartAtBeginning(false);

                        RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play runs here when the playlist loaded before the service connected;
                // refreshPlaylistAdapter covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at audio_cache.dat, merges this screen's own cache file into it,
     * then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The map is loaded when the service has none; when it uses another file, the current
            // map is registered and saved under its old name before switching. With no current
            // name, it switches with true as the second argument.
            String fileName = "audio_cache.dat";
            AudioCacheService cacheService = audioCacheService;
            if (fileName.length() > 0) {
                if (cacheService.cacheMap == null) {
                    cacheService.switchCacheMap(fileName, false);
                } else if (!fileName.equals(cacheService.currentCacheName)) {
                    if (cacheService.currentCacheName == null
                            || cacheService.currentCacheName.length() <= 0) {
                        cacheService.switchCacheMap(fileName, true);
                    } else {
                        // Save the current cache before switching files
                        AudioCacheService
                                .registerCacheMap(
                                        cacheService.currentCacheName,
                                        cacheService.cacheMap);
                        cacheService.saveCache(cacheService.currentCacheName);
                        cacheService.switchCacheMap(fileName, false);
                    }
                }
            }

            cacheService = audioCacheService;
            // The screen-specific cache file is merged and deleted by AudioCacheLoader, unless it
            // was marked not found or is already the current cache.
            String mergeSourceCacheName = "Audio528247_cache.dat";
            if (mergeSourceCacheName.length() > 0
                    && !AudioCacheService.wasMarkedNotFound(cacheService, mergeSourceCacheName)
                    && !mergeSourceCacheName.equals(cacheService.currentCacheName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.galladex.umahkhoir.extra.FILENAME", mergeSourceCacheName);
                intent.putExtra("com.galladex.umahkhoir.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new task is started on each connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio528247.this;
            cacheSyncTask.execute();
        }

        // Only the flags are cleared; audioCacheService keeps its reference.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDialogItem = null;
        }
    };

    /**
     * Each tick shows or hides the current time view, alternating with blinkOn; stopTimeBlink
     * makes it visible again.
     */
    private BlinkController timeBlinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(
                                blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Moves the seek bar and time once a second and reposts itself only while playing, so pausing
     * ends the loop until updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is still passed to the bar, but the time text shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Applies player broadcasts to the controls, ignoring them unless the service is playing this
     * playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            // The STATE extra must hold a PlayerState name, since valueOf throws for any other
            // text.
            if ("com.galladex.umahkhoir.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galladex.umahkhoir.extra.STATE");
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and a pause button, with the time reset to
                    // 0:00 before the first position arrives.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:

                        updateControls();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // Stopped resets the bar and time, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change repaints the rows so the current track's marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galladex.umahkhoir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metaText = intent.getStringExtra("com.galladex.umahkhoir.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; text arriving while the player is stopped and a title
                // is already shown blanks the title instead.
                if (metaText == null || metaText.length() == 0) {

                    metaText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    metaText = "";
                }

                setTrackTitle(metaText);
            } else if ("com.galladex.umahkhoir.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the bar while its view is cached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.galladex.umahkhoir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.galladex.umahkhoir.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galladex.umahkhoir.broadcast.ERROR".equals(action)) {
                // A non-null error message is shown in the title line.
                String error = intent.getStringExtra("com.galladex.umahkhoir.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.galladex.umahkhoir.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galladex.umahkhoir.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
     * missing file triggers expansion, and an expansion error hides the busy indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            // samePlaylist is computed before the local reference changes: true when the service
            // has no playlist or one matching the old local list.
            if ("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Preserve the current play state if possible
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));

                // Local shuffle and repeat settings override whatever the loaded file carries.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio528247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;

                    // Merging first keeps the service's current track and state on the loaded list
                    // before the adapter shows it.
                    Audio528247.this.mergeLoadedItemState(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged list back, so the file reflects the current modes.
                    savePlaylist();

                    // Only a service with no playlist or with the old matching list is switched to
                    // the new one, so a different playlist playing elsewhere is not replaced.
                    if (samePlaylist) {
                        // Preserve the current play state if possible.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateControls();

                    if (audioService != null
                            && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be read, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Preserve the current play state if possible
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                // Same steps as a load, except no save, because expandPlaylist already asks the
                // manager to save after expanding.
                final Playlist expandedPlaylist = Audio528247_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    expandedPlaylist.repeatMode = localRepeatMode;
                    expandedPlaylist.shuffleMode = localShuffleMode;

                    playlist = expandedPlaylist;

                    Audio528247.this.mergeLoadedItemState(expandedPlaylist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // Hides the busy indicator even when no playlist came back.
                hideRefreshAction();
            } else if ("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            } else if ("com.galladex.umahkhoir.Audio528247.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes anything,
                // by hiding the indicator.
                String status = intent.getStringExtra("com.galladex.umahkhoir.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
