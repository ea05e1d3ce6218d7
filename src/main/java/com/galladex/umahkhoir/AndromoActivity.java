/*
 * Base for the app's screens. onCreate runs the subclass's setContentView, then turns on the
 * action bar's up button when isParentReachable says a parent can be reached. onPostCreate
 * resolves the toolbar colours from the theme and hands them to onToolbarSwatchReady. Subclasses
 * supply the content view, the toolbar switch, the parent class names and the analytics labels;
 * ParentHelper lets them answer isParentReachable from getParentClassNamesArray.
 */
package com.galladex.umahkhoir;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity: it sets the content view, shows the action bar with an up button when
 * a parent activity can be reached, and hands the toolbar's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of an activity's parent classes is in the app, other than the activity
     * itself.
     */
    public static class ParentHelper {

        /**
         * Each name becomes a full class name by prefixing the package name, so with package name
         * p, MainActivity becomes p.MainActivity. The first such class that loads, other than the
         * activity's own class, gives true. An empty array, or names that all fail to load, give
         * false.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called once the views exist, with the toolbar's background and icon colours.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(this);
        setContentView();
        // The action bar is looked up only after the subclass's setContentView, so a toolbar
        // installed there is the bar configured here. With no action bar, or with the toolbar
        // switched off, the up button is left as it was.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When toolbar_theme resolves to 0 there is no toolbar theme, and -1 is passed as the icon
        // colour instead of a colour taken from that theme's swatch.
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getIconColor(ThemeUtils.getSwatch(this, toolbarTheme)) : -1);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, the title goes to the window through setTitle.
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }
}
