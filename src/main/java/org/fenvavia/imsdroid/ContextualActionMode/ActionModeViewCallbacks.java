package org.fenvavia.imsdroid.ContextualActionMode;

/**
 * Screen side of the contextual action mode of a selectable list.
 */
public interface ActionModeViewCallbacks {

    /**
     * A row was long-pressed, or tapped while selecting.
     */
    void onListItemSelect(int position);

    void onDestroyActionMode();

    void onDeleteActionClicked();

    void onSelectAll();
}
