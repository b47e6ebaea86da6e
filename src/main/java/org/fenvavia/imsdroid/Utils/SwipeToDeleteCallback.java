package org.fenvavia.imsdroid.Utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;

/**
 * Swiping a call history row left or right deletes it through the adapter. Rows cannot be
 * dragged.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final ScreenTabHistorySync.CallHistoryListAdapter mAdapter;
    private boolean mSwipable = true;

    public SwipeToDeleteCallback(ScreenTabHistorySync.CallHistoryListAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
    }

    /**
     * Turns swiping off while the screen is busy or selecting rows.
     */
    public void setSwipable(boolean p_swipable) {
        mSwipable = p_swipable;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mSwipable;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.deleteItem(viewHolder.getAdapterPosition());
    }
}
