/*
 * Supplies the shared create steps of the app's screens, while subclasses fill in the abstract
 * hooks. onCreate calls setMainLayout, sets the action bar title from getActivityTitle, and calls
 * loadAds when shouldShowAds says so. onPostCreate then reads a primary colour from the theme and
 * passes it to applyColors with a text colour of -1.
 */
package com.music.sonukakkarsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's layout, shows its title in the action bar,
 * loads ads when the screen wants them, and hands the screen its colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value worked out once, on first use. initialized tells whether value is valid yet.
     */
    static class LazyFlag {
        boolean initialized;
        boolean value;
    }

    /**
     * Colours the screen's own views. A backgroundColor of -1 keeps the current background, and a
     * textColor of -1 asks for the contrast colour of the toolbar theme's primary colour.
     */
    protected abstract void applyColors(int backgroundColor, int textColor);

    /**
     * The class names, relative to the package, of the app's screens.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    /**
     * Sets the content view. It runs inside onCreate, before a subclass looks its views up.
     */
    protected abstract void setMainLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainLayout();

        // The support action bar is null when the theme provides none; the title is then simply
        // not set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActivityTitle());
        }

        if (shouldShowAds()) {
            loadAds();
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views exist. The background is the toolbar
     * theme's primary colour (the activity theme's when there is no toolbar theme).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A theme id of 0 takes the colorPrimary of the activity theme instead of the toolbar
        // theme's primary colour.
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        int backgroundColor = (theme != 0) ? ThemeUtils.getThemePrimaryColor(this, theme) : ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        applyColors(backgroundColor, -1);
    }

    /**
     * Called from onCreate when shouldShowAds() is true. The base screen has no ad slot of its
     * own; a subclass fills its slots in its override.
     */
    public void loadAds() {
    }

    /**
     * Ends a subclass's onCreateOptionsMenu, once it has inflated and adjusted its items into
     * menu. Returns whether the menu is to be shown.
     */
    protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        // super here is AppCompatActivity's onCreateOptionsMenu, not the subclass override, so a
        // subclass can call this from its own onCreateOptionsMenu without recursing.
        return super.onCreateOptionsMenu(menu);
    }
}
