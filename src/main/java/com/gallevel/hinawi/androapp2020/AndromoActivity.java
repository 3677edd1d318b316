package com.gallevel.hinawi.androapp2020;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: content view, toolbar and Up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Checks whether an activity's parent screen exists in this app.
     */
    static class ParentChecker
    {
        /**
         * True when any of the activity's parent class names is an activity class that can be
         * loaded. The style names the toolbar style the Up button belongs to; it does not change the
         * result.
         */
        boolean isReachable(AndromoActivity activity, String style)
        {
            // Names that fail to load are skipped, so an empty array or one holding only unknown
            // names gives false.
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    // A class that loads but is not an activity does not count as a parent.
                    if (Activity.class.isAssignableFrom(Class.forName(name)))
                        return true;
                }
                catch (ClassNotFoundException ex)
                {
                    // not part of this app
                }
            }
            return false;
        }
    }

    /** Sets this screen's layout. Called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Class names of the screens that Up leads to. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById can find the toolbar.
        setContentView();

        // the layout's own toolbar acts as the action bar
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        // Without a toolbar, no action bar is set here and Up stays off.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            // The arrow shows only when isParentReachable says so; the base class returns false.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Subclasses opt in. By default the screen uses no toolbar.
     */
    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /** Sets the action bar title, or the window title when there is no action bar. */
    public void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(resId);
        else setTitle(resId);
    }

    /**
     * Finishes creating a menu that the subclass has inflated with the inflater. Returns whether
     * the menu is to be displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display)
    {
        // The menu shows only when the framework and the caller both agree. The inflater is not
        // used here.
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up returns to the parent screen below this one
        if (item.getItemId() == android.R.id.home)
        {
            // finish returns to whatever screen started this one; it never starts a parent
            // activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when the toolbar colors are known; -1 means no color. */
    protected void onToolbarSwatchReady(int backgroundColor, int indicatorColor)
    {
    }

    /** Called when ads are to be loaded after the screen has shown. */
    public void onDelayedAdLoad()
    {
    }
}
