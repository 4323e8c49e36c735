/*
 * Turns an index into R.array.activity_000_classes into a label for that screen, asking the
 * package manager for the activity's label. It falls back to the app label or to the raw entry.
 */
package com.music.sonukakkarsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The label of the activity at index of R.array.activity_000_classes, whose entries are class
     * names relative to the package. An entry the package manager does not know gives the entry
     * itself; an index out of range gives the app's label.
     */
    static String getActivityName(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] activityClasses = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= activityClasses.length)) {
            return context.getApplicationInfo().loadLabel(packageManager).toString();
        }
        String entry = activityClasses[index];
        try {
            // The entry is made a full class name by prefixing the app's package: with package
            // "p", the entry "Foo" names "p.Foo".
            ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + entry);
            ActivityInfo info = packageManager.getActivityInfo(component, 0);
            return info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return entry;
        }
    }
}
