/*
 * Gives the plug-in's edit screens Done and Cancel action-bar items; Cancel marks the screen as
 * canceled before finishing, so a subclass's finish() can see the choice.
 */
package com.brilarix.airtunes.android.automation;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the plug-in's edit screen. Done (or back) finishes with the result the subclass sets in
 * finish(); Cancel finishes with none.
 */
public abstract class PluginActivity extends Activity {
    private static final int MENU_DONE = 1;
    private static final int MENU_CANCEL = 2;

    /**
     * Set when the user cancels, so finish() leaves the result unset.
     */
    protected boolean canceled;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are always shown in the action bar, not in an overflow menu.
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, android.R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CANCEL) {
            // The flag is set before finish(), because a subclass's finish() reads it to decide
            // whether to set a result.
            canceled = true;
            finish();
            return true;
        }
        if (item.getItemId() == MENU_DONE) {
            finish();
            return true;
        }
        // Other items, such as home, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
