/*
 * Gives every screen the same start-up order and the same rule for up navigation. onCreate lets
 * the subclass set its layout. It then either hides the action bar or shows the up arrow,
 * depending on isParentReachable. Pressing the arrow finishes a detail screen; any other screen
 * first reopens the first loadable parent activity named by getParentClassNamesArray and then
 * finishes. FeatureChecker applies the same parent lookup to any activity from outside the class.
 */
package com.teldeto.momolandbaam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout through its setContentView() hook,
 * shows or hides the toolbar (the theme's action bar), and offers up navigation only where the
 * screen names a parent that can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent a screen's up navigation goes to.
     */
    public static class FeatureChecker {

        public FeatureChecker() {
        }

        // True when the feature is supported ("material": the AppCompat toolbar these screens use)
        // and the activity names a parent activity of this app.
        public boolean isReachable(Activity activity, String feature) {
            return "material".equals(feature)
                    && activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // The class names of the screens this one is opened from, first choice first.
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    // A detail screen goes up by returning to the screen below it.
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    // Called with the toolbar's swatch colours (-1 for a colour the swatch lacks).
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    // Sets the screen's layout; onCreate calls it before it returns.
    protected abstract void setContentView();

    // The ad layer's late load. The ad stand-in schedules none.
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView comes after super.onCreate and before getSupportActionBar, so the action
        // bar is read only once the screen's layout is in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme gives no action bar; then neither the hide nor the up arrow is
        // applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow shows only when isParentReachable is true, and onOptionsItemSelected
                // checks the same call, so an arrow that is shown is also handled.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // The base adds no items of its own.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // inflater and addBaseItems are not used; the menu goes through the platform's default
        // handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is taken here, and only while isParentReachable holds. Any other
        // item, or up with no reachable parent, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                // A non-detail screen starts its parent. FLAG_ACTIVITY_CLEAR_TOP brings forward a
                // copy of the parent already in the task and clears the screens above it, rather
                // than stacking a second copy.
                Intent intent = new Intent(this, getParentClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // finish runs on both paths, so a detail screen simply returns to whatever is below
            // it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The first class named by getParentClassNamesArray that is an activity, or null.
    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // Example: for names {"A", "B"}, where A does not load and B is an activity,
                    // the result is B. A name that loads but is not an Activity is skipped like a
                    // missing one.
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
        }
        // Also null when the array is null or empty, or when no name qualifies.
        return null;
    }
}
