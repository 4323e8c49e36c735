package com.music.sonukakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The context menu's Ringtone, Notification sound and Alarm sound, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreHost media;
    private ServiceHost host;
    private Audio480079 activity;

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        host = ServiceHost.get();
        activity = Robolectric.buildActivity(Audio480079.class).setup().get();
        host.idle();
    }

    @Test
    public void ringtoneMakesAssetTheDefaultRingtone() {
        allow(AppOpsManager.MODE_ALLOWED);

        select(0, RINGTONE);
        host.idle();

        String path = media.path(RingtoneManager.TYPE_RINGTONE);
        assertTrue(path.endsWith("/Ringtones/track1.ogg"));
        assertEquals(6587, new File(path).length());
    }

    @Test
    public void notificationAndAlarmSetTheirOwnTypes() {
        allow(AppOpsManager.MODE_ALLOWED);

        select(0, NOTIFICATION);
        host.idle();
        select(1, ALARM);
        host.idle();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.path(RingtoneManager.TYPE_NOTIFICATION).endsWith("/Notifications/track1.ogg"));
        assertTrue(media.path(RingtoneManager.TYPE_ALARM).endsWith("/Alarms/track2.ogg"));
    }

    @Test
    public void withoutWriteSettingsConfirmLeadsToSystemSettings() {
        allow(AppOpsManager.MODE_ERRORED);

        select(0, RINGTONE);
        host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allow(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        assertTrue(media.path(RingtoneManager.TYPE_RINGTONE).endsWith("/Ringtones/track1.ogg"));
    }

    @Test
    public void storagePermissionResultSetsAlarmAsAlarm() {

        select(1, ALARM);
        host.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        allow(AppOpsManager.MODE_ALLOWED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle();

        assertTrue(media.path(RingtoneManager.TYPE_ALARM).endsWith("/Alarms/track2.ogg"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefused() {
        allow(AppOpsManager.MODE_ALLOWED);

        select(3, NOTIFICATION);
        host.idle();

        assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void missingStorageIsRefused() {
        allow(AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        select(0, RINGTONE);
        host.idle();

        assertEquals("Unable to set your ringtone: external storage is not available.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void ringtoneEntryShowsOnlyWithPhone() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertNotNull(entry(0, RINGTONE));
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, RINGTONE));
        assertNotNull(entry(0, NOTIFICATION));
    }

    /** Write-settings (the app op the system checks); when allowed, storage permission too. */
    private void allow(int writeSettings) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), writeSettings);
        if (writeSettings == AppOpsManager.MODE_ALLOWED) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** The entry of the group in the context menu that a long press on the row builds, or null. */
    private MenuItem entry(int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        activity.onContextItemSelected(entry(row, group));
    }

    /**
     * The host's part: the media store as Android keeps it for an app of target SDK 28, which names its files
     * (Robolectric's FakeMediaProvider follows scoped storage: it refuses _data and a delete that finds nothing).
     */
    public static class MediaStoreHost extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        /** The file of the row that the default sound of the type points at. */
        synchronized String path(int type) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), type);
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }
}
