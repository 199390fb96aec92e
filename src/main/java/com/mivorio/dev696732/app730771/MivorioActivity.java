/*
 * Sets up each page in two steps. onCreate lays out the page and shows the Up arrow when a
 * subclass reports a reachable parent. onPostCreate then reads the theme's bar colours and passes
 * them to onToolbarSwatchReady, which by default tints the status bar. Subclasses change this
 * behaviour by overriding the small boolean hooks. ParentResolver checks a page's listed parent
 * classes against the activities this app declares.
 */
package com.mivorio.dev696732.app730771;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: it sets the page's layout, its action bar and the bar's colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the page's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is read only after the subclass has set the layout. With no bar, the Up
        // setting is skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && (actionBar != null)) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar's colours are known once the page's views exist
        if (isToolbarEnabled()) {
            int swatchColor = ThemeUtil.getAttrColor(this, R.attr.colorPrimary);
            int themeResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            // A text colour is looked up only when the theme names a toolbar theme, which is a
            // resource id other than 0. Otherwise -1 is passed to mean the colour is not known.
            int textColor = themeResId != 0 ? ThemeUtil.getPrimaryTextColor(ThemeUtil.getThemedContext(this, themeResId)) : -1;
            onToolbarSwatchReady(swatchColor, textColor);
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Called with the action bar's colour and its text colour; -1 where one is not known. */
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // The status bar is tinted only on API 21 and later, where Window.setStatusBarColor
        // exists, and only when the colour is known.
        if (getHandleCustomWindowColor() && (swatchColor != -1) && (Build.VERSION.SDK_INT >= 21)) {
            getWindow().setStatusBarColor(swatchColor);
        }
    }

    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean inflateCommon) {
        // The inflater and the common-items flag are not used here. The result is whatever the
        // platform's onCreateOptionsMenu(menu) returns.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow closes this page with finish() and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when an ad that was held back may be shown. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Whether the page colours the status bar with its action bar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /** Class names of the pages this one is reached from. */
    public String[] getParentClassNamesArray() {
        // With no parents listed, ParentResolver always reports this page as unreachable.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Defaults to false, so onCreate hides the Up arrow unless a subclass overrides this.
        return false;
    }

    protected boolean isToolbarEnabled() {
        // Returning false skips both the Up setting in onCreate and the colour lookup in
        // onPostCreate.
        return true;
    }

    /**
     * Tells whether a page's parent pages are part of this app, so Up can lead to them.
     */
    public static class ParentResolver {
        /**
         * Returns true as soon as one listed parent class is found. Example: with parents {A, B}
         * where only B is declared, A throws NameNotFoundException and is skipped, and B returns
         * true. A page that is not a MivorioActivity has no list and gives false.
         */
        public boolean isReachable(final Activity activity, final String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            for (String className : ((MivorioActivity)activity).getParentClassNamesArray()) {
                try {
                    // ComponentName(activity, className) pairs the class name with this app's
                    // package, so only activities declared by this app resolve.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a page of this app
                }
            }
            return false;
        }
    }
}
