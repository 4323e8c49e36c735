package com.music.sonukakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void explore() {
        ServiceHost host = ServiceHost.get();
        Audio480079 activity = Robolectric.buildActivity(Audio480079.class).setup().get();
        host.idle();
        Toolbar bar = find(activity.getWindow().getDecorView());
        System.out.println("toolbar " + bar);
        MenuItem item = bar.getMenu().findItem(R.id.refresh);
        System.out.println("item " + item + " expanded " + (item == null ? null : item.isActionViewExpanded()));
        activity.onOptionsItemSelected(item);
        System.out.println("expanded " + item.isActionViewExpanded());
        host.idle();
        System.out.println("expanded " + item.isActionViewExpanded());
    }

    private static Toolbar find(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
