/*
 * Robolectric test that starts the app the way the launcher would: it resolves the launcher
 * activity from the manifest, runs it through setup, and lets the service host run its pending
 * work. It then lays out the window at 480x800, prints one line per visible text, button and seek
 * bar, renders the screen to target/screen.png, and asserts that the title, the list rows, the
 * play button and the seek bar all appear. NATIVE graphics mode is what makes the drawn bitmap
 * hold real pixels.
 */
package com.music.sonukakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches the launcher activity of the manifest as Android does, with its services running,
 * prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherShowsTitleControlsAndShippedRows() throws Exception {
        ServiceHost host = ServiceHost.get();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher intent rather than a fixed name, so the
        // test follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, post-create, resume and becoming
        // visible. host.idle() then lets the work the screen started run to completion.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.idle();

        View screen = activity.getWindow().getDecorView();
        // Exact 480x800 specs give every view a size. Without this layout pass the RecyclerView
        // would have no children and the bitmap would stay blank.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        List<String> lines = new ArrayList<>();
        describe(screen, lines);
        // Assumes the launcher activity is an AppCompatActivity with a support action bar.
        String title = String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Screen of " + type.getSimpleName() + ": " + title);
        for (String line : lines) {
            System.out.println("  " + line);
        }

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // Creates target/ when it does not exist yet, so the FileOutputStream can open the file.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        assertEquals(activity.getString(R.string.Audio480079_activity_title), title);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row count has to match the shipped title array exactly, so adding or removing a
        // bundled track changes what this line expects.
        assertEquals(activity.getResources().getStringArray(R.array.Audio480079_track_titles).length,
                list.getAdapter().getItemCount());
        // Needs the layout pass above, since RecyclerView adds child rows only during layout.
        assertTrue(list.getChildCount() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
    }

    /** One line for each shown text, button and seek bar, in screen order. */
    private static void describe(View view, List<String> lines) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The order of the checks matters: SeekBar and ImageButton are caught before the generic
        // TextView and ViewGroup cases.
        if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            lines.add("seek bar " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ImageButton) {
            lines.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add("\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), lines);
            }
        }
    }
}
