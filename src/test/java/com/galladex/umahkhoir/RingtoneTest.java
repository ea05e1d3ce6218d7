/*
 * Checks that the context menu's set-as entries copy a track into the matching public folder and
 * point a system setting at a media store row with the right flag. They must first ask for the
 * write-settings permission, then storage, and refuse a live stream or absent storage with a
 * toast. Results are read back through entry, which follows the setting's URI into the media
 * store.
 */
package com.galladex.umahkhoir;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound from the context menu, with the
 * permission flows the activity runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final AppHost host = new AppHost();
    /**
     * Assigned by each test before set is called, which opens the context menu on it.
     */
    private Activity activity;

    /**
     * The media store's entry that the setting names: its file and its three flags; null when the
     * setting is not set.
     */
    private String entry(String setting) {
        // The setting holds a content URI as a string; an unset setting reads as null.
        String uri = Settings.System.getString(host.app.getContentResolver(), setting);
        if (uri == null) {
            return null;
        }
        try (Cursor row = host.app.getContentResolver().query(Uri.parse(uri), new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM},
                null, null, null)) {
            // The URI must name an existing row.
            assertTrue(row.moveToFirst());
            // Path, a space, then the three flags run together. A ringtone-only entry ends in "
            // 100", a notification " 010", an alarm " 001".
            return row.getString(0) + " " + row.getInt(1) + row.getInt(2) + row.getInt(3);
        }
    }

    private void set(int row, String entry) {
        // Settles so that the copy and the setting are written before entry reads them.
        TrackInfoTest.contextMenu(activity, row, entry);
        host.settle();
    }

    @Test
    public void anAssetBecomesTheRingtoneNotificationOrAlarmSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = AppStart.launch(host, null);
        // Each row gives the menu text, the expected parent folder of the copy, the expected flags
        // and the setting key to read.
        String[][] cases = {
                {"Set as ringtone", Environment.DIRECTORY_RINGTONES, "100", Settings.System.RINGTONE},
                {"Set as notification sound", Environment.DIRECTORY_NOTIFICATIONS, "010", Settings.System.NOTIFICATION_SOUND},
                {"Set as alarm sound", Environment.DIRECTORY_ALARMS, "001", Settings.System.ALARM_ALERT}};
        for (String[] sound : cases) {
            set(1, sound[0]);
            // The split on a space needs a path without spaces, since entry joins the path and the
            // flags with one.
            String[] entry = entry(sound[3]).split(" ");
            File copy = new File(entry[0]);
            assertEquals(sound[1], copy.getParentFile().getName());
            // The copy must have the full byte length the test expects for this asset.
            assertEquals(12225, copy.length());
            assertEquals(sound[2], entry[1]);
        }
    }

    @Test
    public void theSettingsAndStoragePermissionsAreAskedForFirst() throws Exception {
        // With the write-settings app op set to errored, picking the entry first shows a dialog
        // whose positive button opens the system's manage-write-settings screen.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity = AppStart.launch(host, null);
        set(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the app op now allowed, the returned result leads the activity on to a storage
        // permission request with request code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // A denied storage request leaves the ringtone unset.
        assertNull(entry(Settings.System.RINGTONE));

        activity.finish();
        activity = AppStart.launch(host, null);
        set(0, "Set as ringtone");
        // Write settings is still allowed from earlier in this test, so the second attempt goes
        // straight to the storage request; granting it sets the ringtone.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(entry(Settings.System.RINGTONE).matches(".*/Ringtones/morning_tone.* 100"));
    }

    @Test
    public void aLiveStreamOrAMissingStorageIsRefused() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = AppStart.launch(host, null);
        set(3, "Set as ringtone");
        // Row 3 is the live stream, which cannot be copied, so it is refused with a toast and no
        // setting is written.
        assertEquals("Unable to set a live stream as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(entry(Settings.System.RINGTONE));

        // With external storage reported as removed, even an asset track is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        set(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(entry(Settings.System.ALARM_ALERT));
    }
}
