package org.fenvavia.imsdroid.ContextualActionMode;

import java.util.List;

import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;

/**
 * Adapter side of the contextual action mode: the selection of rows by position.
 */
public interface ActionModeAdapterCallbacks {

    void toggleSelection(int position);

    void clearSelection();

    int getSelectedCount();

    List<CallHistoryEvent> getSelectedItems();

    void selectAll();
}
