/*
 * Links a contextual action mode over the call history list to its screen. It inflates the
 * contextual menu and forwards delete and select-all clicks to ActionModeViewCallbacks. When the
 * mode ends, it notifies those callbacks and then clears the adapter's selection.
 */
package org.fenvavia.imsdroid.ContextualActionMode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import fr.drasatra.canvrs.R;

import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;

public class ListCallHistoryToolbarActionModeCallback implements ActionMode.Callback {

    private final ScreenTabHistorySync.CallHistoryListAdapter callHistoryListAdapter;
    private final ActionModeViewCallbacks actionModeViewCallbacks;

    public ListCallHistoryToolbarActionModeCallback(final ActionModeViewCallbacks actionModeViewCallbacks,
                                                    final ScreenTabHistorySync.CallHistoryListAdapter adapter) {
        this.actionModeViewCallbacks = actionModeViewCallbacks;
        this.callHistoryListAdapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.call_history_contextual_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu is never changed after it is inflated.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning true marks the click as handled; unknown ids return false, so the system may
        // pass them on.
        switch (item.getItemId()) {
            case R.id.action_delete:
                actionModeViewCallbacks.onDeleteActionClicked();
                return true;
            case R.id.action_select_all:
                actionModeViewCallbacks.onSelectAll();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The view is told the mode has ended before the adapter drops its selected rows.
        actionModeViewCallbacks.onDestroyActionMode();
        callHistoryListAdapter.clearSelection();
    }
}
