package com.music.sonukakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen Audio480079 as a user drives it: the mode buttons, the options menu and the rows' context menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ServiceHost host;

    @Before
    public void setUp() {
        host = ServiceHost.get();
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsAndLastAcrossRestart() {
        ActivityController<Audio480079> first = Robolectric.buildActivity(Audio480079.class).setup();
        host.idle();
        Audio480079 activity = first.get();
        click(activity, R.id.indicator_shuffle, "Shuffle is on");
        click(activity, R.id.indicator_shuffle, "Shuffle is off");
        click(activity, R.id.indicator_shuffle, "Shuffle is on");
        click(activity, R.id.indicator_repeat, "Repeating the current song");
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(activity));
        click(activity, R.id.indicator_repeat, "Repeating all songs");
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(activity));
        click(activity, R.id.indicator_repeat, "Repeat is off");
        click(activity, R.id.indicator_repeat, "Repeating the current song");
        first.pause().stop().destroy();
        host.idle();

        Audio480079 again = start();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(again));
        Menu menu = preparedMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsSubmenusCheckTheModeChosenThere() {
        Audio480079 activity = start();
        Menu menu = preparedMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        menu = preparedMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsListeningToTextForTheTrack() {
        Audio480079 activity = start();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Chime", sentText(activity));

        choose(activity, 2, 4);
        assertEquals("Listening to Downloaded Song http://127.0.0.1:18080/track3.ogg", sentText(activity));

        rows(activity).getChildAt(1).performClick();
        host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Bell", sentText(activity));
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoViewOrToastsWithoutOne() {
        // Before the playlist manager has delivered the playlist there is no current track.
        Audio480079 activity = Robolectric.buildActivity(Audio480079.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        host.idle();
        layOut(activity.getWindow().getDecorView(), 800);
        rows(activity).getChildAt(3).performClick();
        host.idle();
        RecyclerView list = rows(activity);
        LinearLayoutManager shown = (LinearLayoutManager) list.getLayoutManager();
        int oneRow = list.getChildAt(0).getHeight();
        list.scrollToPosition(0);
        layOut(list, oneRow);
        assertEquals(0, shown.findLastVisibleItemPosition());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        layOut(list, oneRow);
        assertEquals(3, shown.findFirstCompletelyVisibleItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stopInOptionsMenuStopsThePlayer() {
        Audio480079 activity = start();
        rows(activity).getChildAt(0).performClick();
        host.idle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void notificationSoundWithoutWriteSettingsAsksToOpenTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio480079 activity = start();
        assertFalse(Settings.System.canWrite(activity));
        choose(activity, 0, 2);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void rotationKeepsRowsModesAndTrackTitle() {
        ActivityController<Audio480079> controller = Robolectric.buildActivity(Audio480079.class).setup();
        host.idle();
        Audio480079 activity = controller.get();
        click(activity, R.id.indicator_repeat, "Repeating the current song");
        rows(activity).getChildAt(1).performClick();
        host.idle();
        String title = trackTitle(activity);
        assertTrue(title, title.contains("Evening Bell"));

        controller.recreate();
        host.idle();
        Audio480079 rotated = controller.get();
        assertEquals(4, rows(rotated).getAdapter().getItemCount());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(rotated));
        assertEquals(title, trackTitle(rotated));
    }

    @Test
    public void rowMenusCarryTheRowPositionAndOfferDownloadsOnlyForTheDownloadableTrack() {
        Audio480079 activity = start();
        for (int row = 0; row < 4; row++) {
            List<Integer> groups = menuGroups(activity, row);
            assertEquals("row " + row + ": " + groups, row == 2, groups.contains(11) && groups.contains(12));
            assertEquals("row " + row + ": " + groups, row == 3, !groups.contains(18));
            assertTrue(groups.contains(4) && groups.contains(14));
        }
    }

    @Test
    public void rowMenuOfThePlayingTrackOffersPauseStopAndThenResume() {
        Audio480079 activity = start();
        rows(activity).getChildAt(0).performClick();
        host.idle();
        List<Integer> groups = menuGroups(activity, 0);
        assertTrue(groups.toString(), groups.contains(16) && groups.contains(17) && !groups.contains(14));
        assertTrue(menuGroups(activity, 1).contains(14));

        choose(activity, 0, 16);
        host.idle();
        assertEquals(AudioService.State.Paused, host.service(AudioService.class).getState());
        groups = menuGroups(activity, 0);
        assertTrue(groups.toString(), groups.contains(15) && groups.contains(17) && !groups.contains(16));
    }

    private Audio480079 start() {
        Audio480079 activity = Robolectric.buildActivity(Audio480079.class).setup().get();
        host.idle();
        layOut(activity.getWindow().getDecorView(), 800);
        return activity;
    }

    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    private static RecyclerView rows(Audio480079 activity) {
        return activity.findViewById(R.id.recycler);
    }

    private void click(Audio480079 activity, int id, String toast) {
        activity.findViewById(id).performClick();
        host.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static int repeatIcon(Audio480079 activity) {
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        return shadowOf(repeat.getDrawable()).getCreatedFromResId();
    }

    private static String trackTitle(Audio480079 activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private static Menu preparedMenu(Audio480079 activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String sentText(Audio480079 activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and returns the context menu the window built for it. */
    private static Menu longPress(Audio480079 activity, int row) {
        assertTrue(rows(activity).getChildAt(row).performLongClick());
        return ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
    }

    /** The group ids of the row's context menu; every item's id is the row position. */
    private static List<Integer> menuGroups(Audio480079 activity, int row) {
        Menu menu = longPress(activity, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(row, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and taps the item of the group in the context menu's dialog. */
    private static void choose(Audio480079 activity, int row, int group) {
        Menu menu = longPress(activity, row);
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " on row " + row);
    }
}
