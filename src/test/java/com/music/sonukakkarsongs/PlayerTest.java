package com.music.sonukakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void tapPlaysRow() {
        ServiceHost host = ServiceHost.get();
        Audio480079 activity = Robolectric.buildActivity(Audio480079.class).setup().get();
        host.idle();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("children " + list.getChildCount());
        list.getChildAt(1).performClick();
        host.idle();
        AudioService service = host.service(AudioService.class);
        System.out.println("state " + service.getState() + " title " + ((TextView) activity.findViewById(R.id.track_title)).getText()
            + " play " + activity.findViewById(R.id.play).getVisibility() + " pause " + activity.findViewById(R.id.pause).getVisibility()
            + " idx " + service.getPlaylist().getCurrentIndex() + " dur " + service.getDuration());
        list.getChildAt(1).performLongClick();
        host.idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " menu " + org.robolectric.util.ReflectionHelpers.getField(activity.getWindow(), "mContextMenu"));
        android.view.Menu m = org.robolectric.util.ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
        for (int i = 0; i < m.size(); i++) System.out.println(m.getItem(i).getGroupId() + " " + m.getItem(i).getItemId() + " " + m.getItem(i).getTitle());
        android.widget.ListView lv = ((android.app.AlertDialog) d).getListView();
        System.out.println("lv " + lv + " count " + lv.getAdapter().getCount());
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).getGroupId() == 16) shadowOf(lv).performItemClick(i);
        host.idle();
        System.out.println("state " + service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.idle();
        System.out.println("state " + service.getState() + " idx " + service.getPlaylist().getCurrentIndex() + " pos " + service.getCurrentPosition());
    }
}
