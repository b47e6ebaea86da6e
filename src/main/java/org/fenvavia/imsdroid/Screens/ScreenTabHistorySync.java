/*
 * Shows the synced call history in a RecyclerView fed by the view model's LiveData list, and lets
 * the user delete one row by swiping or several or all rows through a contextual action mode. A
 * single-row or multi-row delete takes the rows out of the adapter's list at once and shows an
 * undo snackbar. The server request is sent only when that snackbar goes away without undo, and a
 * failed request puts the rows back. Polling by the shared CallHistoryThreadPool stops, and the
 * LiveData observer is detached, while the user scrolls, selects or waits on a delete. Both come
 * back after a 5 s idle timer or when a delete finishes. The inner adapter holds the row list and
 * the selection, and the outer class edits that list directly.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.drasatra.canvrs.R;
import fr.drasatra.screen.BaseScreen;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.fenvavia.imsdroid.CallHistory.model.APIBasicResponse;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryViewModel;
import org.fenvavia.imsdroid.CallHistory.retrofit.CallHistoryService;
import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.ContextualActionMode.ActionModeAdapterCallbacks;
import org.fenvavia.imsdroid.ContextualActionMode.ActionModeViewCallbacks;
import org.fenvavia.imsdroid.ContextualActionMode.ListCallHistoryToolbarActionModeCallback;
import org.fenvavia.imsdroid.Fragments.DetailContactFragment;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.imsdroid.Utils.SwipeToDeleteCallback;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.PreferencesUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The outer class takes the view side of the action-mode callbacks (selection, delete, select
 * all), and the inner adapter takes the adapter side, so the toolbar callback can reach both.
 */
public class ScreenTabHistorySync extends AppCompatBaseScreen implements ActionModeViewCallbacks
{

    /**
     * Serves both as the log tag and as the screen identifier passed to the base screen.
     */
    private static final String TAG = ScreenTabHistorySync.class.getCanonicalName();
    /**
     * Both services come from the engine in the constructor, so they exist before onCreate reads
     * the configuration.
     */
    private final INgnSipService mSipService;
    private final INgnConfigurationService mConfigurationService;
    /**
     * Obtained in onCreate and initialised with the login and hash; its history LiveData is the
     * only source that replaces the adapter's list.
     */
    private CallHistoryViewModel callHistoryViewModel;
    CallHistoryListAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Non-null only while the multi-select toolbar is open. onListItemSelect sets it and
     * onDestroyActionMode clears it, and scroll, click and resume code checks it to decide between
     * selecting rows and polling.
     */
    private ActionMode actionMode;

    /**
     * Read once in onCreate with an empty default; every server delete below is skipped when this
     * or hashTemp is empty.
     */
    String login;
    String hashTemp;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeToDeleteCallback swipeToDeleteCallback;
    /**
     * True from the moment the delete-all request is sent until its callback or exception handler
     * runs, so that onDestroyActionMode does not reattach the observer or restart polling in
     * between.
     */
    boolean deleteAllEntries = false;

    /**
     * Reset to false each time a snackbar is shown and set to true by restoreItem, so a snackbar
     * dismissed by its undo action does not also send the server delete.
     */
    private boolean userDismissedSnackBar = false;
    private AlertDialog deleteCallHistoryAlertDialog = null;

    /**
     * Maps each row's position before the multi-select removal to its event. Entries leave the map
     * as the server confirms them, and restoreItem puts back whatever is left.
     */
    HashMap<Integer, CallHistoryEvent> listToRestore;

    /**
     * The 5 s idle timer started when scrolling stops; the other timer calls launchOnceTimestamp
     * on each tick before switching to slow polling.
     */
    CountDownTimer countDownTimer;
    CountDownTimer customCountDownTimer;

    /**
     * The singleton is fetched again on every onResume; every restart path stops it before calling
     * launchPeriodically.
     */
    CallHistoryThreadPool callHistoryThreadPool;

    /**
     * False while the loader spins; row clicks, long clicks and swiping all check it, so nothing
     * can be selected or swiped during a pending delete.
     */
    private boolean mAllItemsEnabled = true;

    /**
     * Created lazily by the first delete call and reused by all later ones.
     */
    private CallHistoryService service;

    private int deleteSeveralEntriesSuccessfulCount = 0;

    /**
     * Set only by a swipe delete. A non-null value means a single pending delete, which both the
     * snackbar dismissal and restoreItem handle before looking at listToRestore.
     */
    CallHistoryEvent mRecentlyDeletedItem;
    int mRecentlyDeletedItemPosition;


    /**
     * An empty list shows the empty view and leaves the adapter's list as it was; any other list
     * replaces the adapter's list and rebinds every row.
     */
    final Observer<List<CallHistoryEvent>> callHistoryObserver = new Observer<List<CallHistoryEvent>>() {
        @Override
        public void onChanged(List<CallHistoryEvent> callHistoryEvents) {
            if(callHistoryEvents.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter.setHistory(callHistoryEvents);
            }
        }
    };

    TextView emptyView;

    /**
     * Only the engine services are taken here; views, login and the view model are set up in
     * onCreate.
     */
    public ScreenTabHistorySync() {
        super(BaseScreen.SCREEN_TYPE.TAB_HISTORY_T, TAG);

        mSipService = getEngine().getSipService();
        mConfigurationService = getEngine().getConfigurationService();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(PreferencesUtils.getThemeResId()); //Use the correct theme before creating the view contents
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_tab_history_sync);

        // The login and the hash are sent with every delete request and are also passed to the
        // view model's init.
        login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
        hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");

        // manage empty list
        emptyView = findViewById(R.id.empty_view);

        // RECYCLE VIEW & ADAPTER

        recyclerView = findViewById(R.id.screen_tab_history_recyclerview);

        // The activity is the adapter's Context, used only to get the LayoutInflater for row
        // layouts.
        adapter = new CallHistoryListAdapter(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemAnimator(null);
        // When scrolling stops, the 5 s timer restarts polling, unless the toolbar is open, in
        // which case polling stays off. Dragging or settling stops both timers and the pool, so no
        // refresh lands while rows are moving.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch(newState) {
                    // RecyclerView is not currently scrolling.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if(actionMode == null) {
                            waitTimer();
                        }
                        break;
                    // RecyclerView is currently animating to a final position while not under outside control.
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    // RecyclerView is currently being dragged by outside input such as user touch input.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        stopCountdownTimer();
                        stopCustomCountdownTimer();
                        stopCallHistoryThreadPool();
                        break;
                }
            }
        });

        // The callback is handed the adapter. setAllItemsEnabled and onListItemSelect turn its
        // swiping on and off through setSwipable.
        swipeToDeleteCallback = new SwipeToDeleteCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // VIEW MODEL

        callHistoryViewModel = ViewModelProviders.of(this).get(CallHistoryViewModel.class);

        // The string "calls" is passed along with the login and hash; how the view model uses it
        // is decided there.
        callHistoryViewModel.init(this, login, "calls", hashTemp);

        setupObserver();

        // REFRESH LAYOUT

        swipeRefreshLayout = findViewById(R.id.swipeToRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_material_dark));
        // Pull-to-refresh is switched off, so the layout serves only as the spinner that
        // showLoader and hideLoader toggle.
        swipeRefreshLayout.setOnRefreshListener(null); // to deactivate swipe to refresh
        swipeRefreshLayout.setEnabled(false);
}

    /**
     * Adds the observer only when the LiveData has none at all. The many success, failure and undo
     * paths below can therefore all call this without ever registering it twice.
     */
    private void setupObserver()    {
        if (!callHistoryViewModel.getHistory().hasObservers()){
            callHistoryViewModel.getHistory().observe(this, callHistoryObserver);
        }
    }

    /**
     * Detaching stops server refreshes from replacing the list while selection keys and
     * pending-restore keys are row positions that a new list would invalidate.
     */
    private void deleteObserver() {
        if (callHistoryViewModel.getHistory().hasObservers()) {
            callHistoryViewModel.getHistory().removeObserver(callHistoryObserver);
        }
    }

    /**
     * Besides showing the spinner, turns off clicks, long clicks and swipes, so a second delete
     * cannot start before the first is settled.
     */
    private void showLoader() {
        swipeRefreshLayout.setRefreshing(true);
        setAllItemsEnabled(false);
    }

    private void hideLoader() {
        swipeRefreshLayout.setRefreshing(false);
        setAllItemsEnabled(true);
    }

    private boolean isAllItemsEnabled() {
        return mAllItemsEnabled;
    }

    private void setAllItemsEnabled(boolean allItemsEnabled) {
        this.mAllItemsEnabled = allItemsEnabled;
        swipeToDeleteCallback.setSwipable(allItemsEnabled);
    }

    @Override
    protected void onStart() {
        mScreenService.lockScreen(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        mScreenService.lockScreen(this);
        // A selection left open from before the pause is closed on return, which runs
        // onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
        // The pool must be set before any timer or delete callback fires, because those call
        // launchPeriodically on it.
        callHistoryThreadPool = CallHistoryThreadPool.getInstance();
        super.onResume();
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Only the child fragment with the header id gets the argument, which tells it this screen
        // is the history screen.
        if (childFragment.getId() == R.id.header) {
            Bundle args = new Bundle();
            args.putString("SCREEN_TYPE","HISTORY");
            childFragment.setArguments(args);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The delete-all confirmation and both timers are dropped on pause; a poll already
        // launched is not stopped here.
        if (deleteCallHistoryAlertDialog != null && deleteCallHistoryAlertDialog.isShowing()) {
            deleteCallHistoryAlertDialog.cancel();
        }
        stopCountdownTimer();
        stopCustomCountdownTimer();
    }

    private void stopCallHistoryThreadPool() {
        if (callHistoryThreadPool != null) {
            callHistoryThreadPool.stop();
        }
    }

    /**
     * Back first closes an open selection and only otherwise leaves the screen; returning true
     * consumes the key in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (actionMode == null) {
            mScreenService.return2screen();
        } else {
            actionMode.finish();
        }
        return true;
    }

    /**
     * Cancels any earlier idle timer, so each idle period starts a fresh 5000 ms wait. The 1000 ms
     * ticks do nothing, and only onFinish switches the pool to slow periodic polling.
     */
    private void waitTimer() {
        stopCountdownTimer();
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (callHistoryThreadPool != null) {
                    stopCallHistoryThreadPool();
                }
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
            }
        }.start();
    }

    /**
     * Calls launchOnceTimestamp on each tick and then falls back to slow polling. For example,
     * (10000, 2000) asks for a one-off request about every 2 s for 10 s.
     */
    private void startCustomCountdownTimer(int p_endInMillis, int p_interval) {
        stopCustomCountdownTimer();
        customCountDownTimer = new CountDownTimer(p_endInMillis, p_interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (callHistoryThreadPool != null) {
                    callHistoryThreadPool.launchOnceTimestamp();
                }
            }

            @Override
            public void onFinish() {
                if (callHistoryThreadPool != null) {
                    stopCallHistoryThreadPool();
                }
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
            }
        }.start();
    }

    private void stopCountdownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void stopCustomCountdownTimer() {
        if (customCountDownTimer != null) {
            customCountDownTimer.cancel();
        }
    }

    /**
     * The text is the singular string for one entry and otherwise the count plus the plural
     * string; for example, 3 gives "3 " followed by items_deleted.
     */
    private void showUndoSnackbar(final int p_entries) {
        View view = findViewById(R.id.screen_tab_history_recyclerview);
        userDismissedSnackBar = false;
        Snackbar snackbar = Snackbar.make(view,
                p_entries == 1 ? getString(R.string.item_deleted) : p_entries + " " + getString(R.string.items_deleted),
                Snackbar.LENGTH_LONG);

        // Undo calls restoreItem, which sets userDismissedSnackBar before the snackbar's dismissal
        // callback runs, so the dismissal then sends nothing.
        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreItem();
                hideLoader();
            }
        });

        snackbar.show();

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                super.onShown(sb);
            }

            // expire snack bar
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Timeout, a swipe-away or replacement by another snackbar all land here. If no
                // undo happened, the pending swipe delete is sent, or failing that the
                // multi-select entries are.
                if (!userDismissedSnackBar) {
                    if (mRecentlyDeletedItem != null) {
                        deleteOneEntry(mRecentlyDeletedItem);
                    }
                    else {
                        if (listToRestore.size() > 0) {
                            deleteSeveralEntries(listToRestore);
                        }
                    }
                }
                super.onDismissed(transientBottomBar, event);
            }
        });
    }

    /**
     * Undoes a pending delete, either after the undo action or after a failed server request. A
     * remembered swipe row goes back first, otherwise the multi-select map is replayed, and then
     * the observer and slow polling are restored.
     */
    private void restoreItem() {
        userDismissedSnackBar = true;
        if (mRecentlyDeletedItem != null &&
                mRecentlyDeletedItemPosition >= 0) {

            Log.d(TAG, "restoreItem cdrDate: " + mRecentlyDeletedItem.getCdr_date() + " | cdrId: " + mRecentlyDeletedItem.getCdr_id());

            // The row goes back into the adapter's list at the index it had when swiped and is
            // then scrolled into view.
            adapter.mHistory.add(mRecentlyDeletedItemPosition, mRecentlyDeletedItem);
            adapter.notifyItemInserted(mRecentlyDeletedItemPosition);
            recyclerView.scrollToPosition(mRecentlyDeletedItemPosition);

            clearRecentlyDeletedItem();
        }

        else {
            if (listToRestore.size() > 0) {
                // For example, removing rows 1 and 3 from [A,B,C,D,E] left [A,C,E]; inserting B at
                // 1 gives [A,B,C,E], then D at 3 gives [A,B,C,D,E].
                for (Map.Entry<Integer, CallHistoryEvent> entry : new TreeMap<>(listToRestore).entrySet()) {
                    CallHistoryEvent item = entry.getValue();
                    Log.d(TAG, "restoreItem id: " + entry.getKey() + " |sessionId: " + item.getSessionId() + " | nom: " + item.getFirstName() + " " + item.getLastName());
                    // Each key, taken in ascending order, is the position the row had before the
                    // multi-select removal, at most the list's end once other rows are confirmed
                    // deleted (the observer set up below redraws the list from the table).
                    int position = Math.min(entry.getKey(), adapter.mHistory.size());
                    adapter.mHistory.add(position, entry.getValue());
                    adapter.notifyItemInserted(position);
                }
                // Emptying the map tells later dismissals, delete callbacks and
                // onDestroyActionMode that nothing is pending any more.
                listToRestore.clear();
            }
        }

        setupObserver();

        if (callHistoryThreadPool != null) {
            stopCallHistoryThreadPool();
        }

        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
    }


    /**
     * Reached from a long click, or from a click while the toolbar is open. Selecting the first
     * row opens the toolbar, and deselecting the last row finishes it. While it is open, polling
     * and timers stop and the observer is detached. The title shows the count.
     */
    @Override
    public void onListItemSelect(int position) {
        swipeToDeleteCallback.setSwipable(false);
        adapter.toggleSelection(position);

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null) {
            actionMode = startSupportActionMode(new ListCallHistoryToolbarActionModeCallback(this, adapter));
        } else if (!hasCheckedItems) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        if (actionMode != null) {
            stopCallHistoryThreadPool();
            stopCountdownTimer();
            stopCustomCountdownTimer();
            if (customCountDownTimer != null) {
                stopCustomCountdownTimer();
            }
            deleteObserver();
            if (adapter.getSelectedCount() > 0) {
                actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
            }
        }

    }

    /**
     * Runs when the toolbar closes for any reason, including after a delete. Swiping is turned
     * back on even though the loader may still block it through mAllItemsEnabled.
     */
    @Override
    public void onDestroyActionMode() {
        actionMode = null;
        swipeToDeleteCallback.setSwipable(true);

        // Polling resumes here only when no multi-delete is still pending (none yet, or none
        // left) and no delete-all is running.
        if (listToRestore == null || listToRestore.isEmpty()) {
            if (!deleteAllEntries) {
                setupObserver();
                if (callHistoryThreadPool != null) {
                    stopCallHistoryThreadPool();
                }
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
            }
        }

    }

    /**
     * Selecting every row goes to the delete-all dialog, with no local removal and no undo. A
     * partial selection is removed locally at once, waits for the snackbar and is deleted on the
     * server only after it expires.
     */
    @Override
    public void onDeleteActionClicked() {
        if (adapter.getSelectedCount() > 0) {

            if (adapter.getSelectedCount() == adapter.getItemCount()) {
                showAlertDialog(); // delete all
            }

            else {
                showLoader();

                // The keys are positions at selection time, which restoreItem later uses to put
                // the rows back in place.
                listToRestore = adapter.getMapSelectedItems();

                // launch temp deletion in adapter. calls database deletion only if user didn't undo

                for (Map.Entry<Integer, CallHistoryEvent> entry : listToRestore.entrySet()) {
                    CallHistoryEvent item = entry.getValue();
                    Log.d(TAG, "onDeleteActionClicked id: " + entry.getKey() + " |sessionId: " + item.getSessionId() + " | nom: " + item.getFirstName() + " " + item.getLastName());
                    // Removing by object rather than by index keeps each removal correct while
                    // earlier removals shift the remaining rows.
                    adapter.mHistory.remove(item);
                }
                adapter.notifyDataSetChanged();
                adapter.clearSelection();

                // listToRestore is filled before finishing, so onDestroyActionMode sees a pending
                // delete and leaves polling off.
                if (actionMode != null) {
                    actionMode.finish();
                }

                showUndoSnackbar(listToRestore.size());
            }
        }
    }

    @Override
    public void onSelectAll() {
        adapter.selectAll();
    }

    /**
     * Called when a swipe's snackbar expires. Nothing is sent unless the login, hash, CDR date and
     * CDR id are all non-empty. On success the view model drops the entry and polling resumes. On
     * an error code, a failure or an exception, a toast is shown and the row goes back through
     * restoreItem.
     */
    private void deleteOneEntry(final CallHistoryEvent event) {
        if (service == null) {
            service = RetrofitClient.getRetrofitInstance().create(CallHistoryService.class);
        }

        if (!TextUtils.isEmpty(login)
                && !TextUtils.isEmpty(hashTemp)
                && !TextUtils.isEmpty(event.getCdr_date())
                && !TextUtils.isEmpty(event.getCdr_id()))
        {
            Log.d(TAG, "deleteOneEntry cdrDate: " +  event.getCdr_date() + " | cdrId: " +  event.getCdr_id() + " | sessionID: " +  event.getSessionId());
            try {
                service.deleteOneEntry(login,
                        event.getCdr_date(),
                        event.getCdr_id(),
                        hashTemp)
                        .enqueue(new Callback<APIBasicResponse>() {
                            @Override
                            public void onResponse(Call<APIBasicResponse> call, Response<APIBasicResponse> response) {
                                if (response.isSuccessful()) {
                                    if (callHistoryViewModel != null) {
                                        // The row is already gone from the adapter's list, so the
                                        // view model only has to drop its own copy of the entry.
                                        callHistoryViewModel.deleteOneEntry(event);
                                        adapter.notifyDataSetChanged();
                                    }

                                    clearRecentlyDeletedItem();
                                    setupObserver();
                                    if (callHistoryThreadPool != null) {
                                        stopCallHistoryThreadPool();
                                    }
                                    callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                                }

                                else {
                                    Log.d(TAG, "deleteOneEntry : No response from API. Error code= " + response.code() + "when requesting: " + call.request().url().toString());
                                    toastMessage(R.string.unable_delete_entry);
                                    restoreItem(); // !!! will set the observer !!!
                                    setupObserver();
                                    if (callHistoryThreadPool != null) {
                                        stopCallHistoryThreadPool();
                                    }
                                    callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                                }

                                // Runs after both branches, so swiping and clicks come back
                                // whatever the server answered.
                                hideLoader();
                            }

                            @Override
                            public void onFailure(Call<APIBasicResponse> call, Throwable t) {
                                Log.d(TAG, "deleteOneEntry : onFailure: " + t.getMessage() + " received from url: " + call.request().url().toString());
                                hideLoader();
                                toastMessage(R.string.unable_delete_entry);
                                restoreItem(); // !!! will set the observer !!!
                                setupObserver();
                                if (callHistoryThreadPool != null) {
                                    stopCallHistoryThreadPool();
                                }
                                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                            }
                        });
            }
            catch (Exception e) {
                Log.e(TAG, "Exception in deleteOneEntry: " + e.getMessage());
                hideLoader();
                toastMessage(R.string.unable_delete_entry);
                restoreItem(); // !!! will set the observer !!!
                setupObserver();
                if (callHistoryThreadPool != null) {
                    stopCallHistoryThreadPool();
                }
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Sends one request per entry, all queued at once, so responses may arrive in any order. The
     * map passed in is listToRestore itself, so removeEntryFromListToRestore shrinks p_entryList
     * as each success arrives.
     */
    private void deleteSeveralEntries(final HashMap<Integer, CallHistoryEvent> p_entryList) {
        if (p_entryList.size() > 0) {

            if (service == null) {
                service = RetrofitClient.getRetrofitInstance().create(CallHistoryService.class);
            }

            if (!TextUtils.isEmpty(login)
                    && !TextUtils.isEmpty(hashTemp))
            {

                for (final Map.Entry<Integer, CallHistoryEvent> entry : p_entryList.entrySet()) {
                    Log.d(TAG, "deleteSeveralEntries id: " + entry.getKey() + " = " + entry.getValue().getSessionId());
                    try {
                        service.deleteOneEntry(login,
                                entry.getValue().getCdr_date(),
                                entry.getValue().getCdr_id(),
                                hashTemp)
                                .enqueue(new Callback<APIBasicResponse>() {
                                    @Override
                                    public void onResponse(Call<APIBasicResponse> call, Response<APIBasicResponse> response) {
                                        if (response.isSuccessful()) {
                                            if (callHistoryViewModel != null) {
                                                callHistoryViewModel.deleteOneEntry(entry.getValue());
                                            }
                                            // Responses arrive one per entry in any order;
                                            // observer and polling come back only once every
                                            // entry is confirmed (the map is then empty).
                                            deleteSeveralEntriesSuccessfulCount++;
                                            removeEntryFromListToRestore(entry.getKey());

                                            // The map is empty only after the last pending entry
                                            // is confirmed, or after a failure has made
                                            // restoreItem clear it.
                                            if (p_entryList.isEmpty()) {
                                                setupObserver();
                                                if (callHistoryThreadPool != null) {
                                                    stopCallHistoryThreadPool();
                                                }
                                                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                                            }
                                        }
                                        else {
                                            // One failed request restores every entry not yet
                                            // confirmed, because restoreItem replays and then
                                            // clears the whole remaining map.
                                            Log.d(TAG, "deleteSeveralEntries : No response from API. Error code= " + response.code() + "when requesting: " + call.request().url().toString());
                                            toastMessage(R.string.unable_delete_entry);
                                            restoreItem(); // !!! will set the observer !!!
                                            setupObserver();
                                            if (callHistoryThreadPool != null) {
                                                stopCallHistoryThreadPool();
                                            }
                                            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                                        }
                                        // Each response hides the loader, so the spinner goes away
                                        // on the first answer even while other requests are still
                                        // pending.
                                        hideLoader();
                                    }

                                    @Override
                                    public void onFailure(Call<APIBasicResponse> call, Throwable t) {
                                        Log.d(TAG, "deleteSeveralEntries : onFailure: " + t.getMessage() + " received from url: " + call.request().url().toString());
                                        hideLoader();
                                        toastMessage(R.string.unable_delete_entry);
                                        restoreItem(); // !!! will set the observer !!!
                                        setupObserver();
                                        if (callHistoryThreadPool != null) {
                                            stopCallHistoryThreadPool();
                                        }
                                        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                                    }
                                });
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception in deleteSeveralEntries: " + e.getMessage());
                        hideLoader();
                        toastMessage(R.string.unable_delete_entry);
                        restoreItem(); // !!! will set the observer !!!
                        setupObserver();
                        if (callHistoryThreadPool != null) {
                            stopCallHistoryThreadPool();
                        }
                        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    /**
     * Sends a single request for the whole history. Rows are not removed locally beforehand, so
     * failure paths only show a toast and resume polling without restoring anything. Every outcome
     * clears the deleteAllEntries flag.
     */
    private void deleteAllEntries() {
        if (service == null) {
            service = RetrofitClient.getRetrofitInstance().create(CallHistoryService.class);
        }

        if (!TextUtils.isEmpty(login)
                && !TextUtils.isEmpty(hashTemp))
        {

            Log.d(TAG, "deleteAllEntries");

            deleteAllEntries = true;

            try {
                service.deleteAll(login, hashTemp).enqueue(new Callback<APIBasicResponse>() {
                    @Override
                    public void onResponse(Call<APIBasicResponse> call, Response<APIBasicResponse> response) {
                        if (response.isSuccessful()) {
                            if (callHistoryViewModel != null) {
                                // On success the view model clears its entries; the observer,
                                // reattached next, then redraws the list through the empty-list
                                // branch.
                                callHistoryViewModel.deleteAllEntries();
                                adapter.notifyDataSetChanged();
                            }
                            setupObserver();
                            if (callHistoryThreadPool != null) {
                                stopCallHistoryThreadPool();
                            }
                            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                            deleteAllEntries = false;
                        }
                        else {
                            Log.d(TAG, "deleteAllEntries : No response from API. Error code= " + response.code() + "when requesting: " + call.request().url().toString());
                            toastMessage(R.string.unable_delete_call_history);
                            setupObserver();

                            if (callHistoryThreadPool != null) {
                                stopCallHistoryThreadPool();
                            }
                            callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                            deleteAllEntries = false;
                        }
                        hideLoader();
                   }

                    @Override
                    public void onFailure(Call<APIBasicResponse> call, Throwable t) {
                        Log.d(TAG, "deleteAllEntries : onFailure: " + t.getMessage() + " received when requesting: " + call.request().url().toString());
                        hideLoader();
                        toastMessage(R.string.unable_delete_call_history);
                        setupObserver();
                        if (callHistoryThreadPool != null) {
                            stopCallHistoryThreadPool();
                        }
                        callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                        deleteAllEntries = false;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception in deleteAllEntries: " + e.getMessage());
                hideLoader();
                toastMessage(R.string.unable_delete_call_history);
                setupObserver();
                if (callHistoryThreadPool != null) {
                    stopCallHistoryThreadPool();
                }
                callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);
                deleteAllEntries = false;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * The dialog's positive button shows the loader, sends the delete-all and then finishes the
     * toolbar. When the request is sent, the flag is set before onDestroyActionMode runs, so
     * polling stays off. The negative button only closes the dialog, so the selection stays open.
     */
    private void showAlertDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(R.string.clear_call_history)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoader();
                        deleteAllEntries();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                })
                .setNegativeButton(R.string.undo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteCallHistoryAlertDialog != null && deleteCallHistoryAlertDialog.isShowing()) {
                            deleteCallHistoryAlertDialog.cancel();
                        }
                    }
                });

        deleteCallHistoryAlertDialog = builder.create();
        deleteCallHistoryAlertDialog.show();
    }

    /**
     * Clearing the field makes the next snackbar dismissal or restore take the multi-select path.
     */
    private void clearRecentlyDeletedItem() {
        if (mRecentlyDeletedItem != null) {
            mRecentlyDeletedItem = null;
        }
    }

    /**
     * Keys are the positions the rows had before removal, which are the same keys that
     * deleteSeveralEntries iterates.
     */
    private void removeEntryFromListToRestore(Integer p_key) {
        if (listToRestore.size() > 0) {
            listToRestore.remove(p_key);
        }
    }

    private void toastMessage(int p_resId) {
        Toast.makeText(this, p_resId, Toast.LENGTH_LONG).show();
    }

    /**
     * A non-static inner class, so the listeners it binds can use the outer screen's action mode,
     * services, timers and loader state. The outer class also reads and edits mHistory directly.
     */
    public class CallHistoryListAdapter extends RecyclerView.Adapter<CallHistoryListAdapter.CallHistoryViewHolder> implements ActionModeAdapterCallbacks
    {
        private final LayoutInflater mInflater;
        private List<CallHistoryEvent> mHistory;
        /**
         * Keyed by adapter position, and toggleSelection deletes keys instead of storing false, so
         * the array's size is the selected count.
         */
        private final SparseBooleanArray selectedItemsIds;

        CallHistoryListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            selectedItemsIds = new SparseBooleanArray();
        }

        @NonNull
        @Override
        public CallHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.screen_tab_history_item_av, parent, false);
            return new CallHistoryViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(@NonNull CallHistoryViewHolder holder, final int position) {
            // The click listeners bound below capture this event and ask the holder for its
            // current position when clicked.
            if (mHistory != null) {
                // The listeners below capture this event at bind time and read the row's position
                // when they run, as rows move without being bound again.
                final CallHistoryEvent current = mHistory.get(position);

                // Date and time
                holder.dateTV.setText(current.getReadable_date());

                // Phone number or name if in contact list
                if (current.getAlreadyInContact()) {
                    // if firstName exists, display "FirstName LastName". Else display "LastName."
                    if (!TextUtils.isEmpty(current.getFirstName())) {
                        try {
                            // Names are URL-decoded as UTF-8, so "Jean%20Luc" or "Jean+Luc" both
                            // display as "Jean Luc". If decoding fails, the raw values are shown.
                            holder.remoteTV.setText(URLDecoder.decode(current.getFirstName(), "UTF-8") + " " +
                                    URLDecoder.decode(current.getLastName(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Error decoding contact name : " + e.getMessage());
                            holder.remoteTV.setText(current.getLastName() + " " + current.getFirstName());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    else {
                        try {
                            holder.remoteTV.setText(URLDecoder.decode(current.getLastName(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Error decoding contact lastName : " + e.getMessage());
                            holder.remoteTV.setText(current.getLastName());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                else {
                    // For numbers not in the contact list, the number "9999" shows its decoded
                    // last name; every other number shows getCallNumberToDisplay.
                    if (current.getCallNumber().equals("9999")) {
                        try {
                            holder.remoteTV.setText(URLDecoder.decode(current.getLastName(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Error decoding 9999 name: " + e.getMessage());
                            holder.remoteTV.setText(current.getLastName());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    else {
                        holder.remoteTV.setText(current.getCallNumberToDisplay());
                    }
                }

                // A click does nothing while the loader spins, toggles selection while the toolbar
                // is open, and otherwise places a call only when the SIP service is registered.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isAllItemsEnabled()) {
                            if (actionMode != null) {
                                onListItemSelect(holder.getAdapterPosition());
                            }
                            else {
                                if (mSipService.isRegistered()) {
                                        final String ttaPrefix = mConfigurationService.getString("IVES_TTA_PREXIX.", "");
                                        // With a non-empty TTA prefix matched by the number and a
                                        // false result from callRequest, an audio-T140 call is
                                        // made and the video path is skipped; an empty prefix
                                        // always goes to the audio-video attempt.
                                        if (ttaPrefix.length() > 0 && current.getCallNumber().startsWith(ttaPrefix)
                                                && !mScreenService.callRequest(current.getCallNumber(), NgnMediaType.AudioT140)) {
                                            Log.d(TAG, "onClick: launching AudioT140 Call");
                                            ScreenAV.makeCall(current.getCallNumber(), true);
                                            return;
                                        }
                                        if (!mScreenService.callRequest(current.getCallNumber(), NgnMediaType.AudioVideoT140)) {
                                            Log.d(TAG, "onClick: launching AudioVideoT140 Call");
                                            ScreenAV.makeCall(current.getCallNumber());
                                        }
                                }
                            }
                        }
                    }
                });

                // Long click starts or extends the selection; returning true consumes it so the
                // plain click listener does not also run.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isAllItemsEnabled()) {
                            onListItemSelect(holder.getAdapterPosition());
                        }
                        return true;
                    }
                });

                holder.callTypeIV.setImageResource(android.R.color.transparent); // to prevent showing wrong icon when scrolling
                if (current.getCallType() != null) {
                    // Each call type picks an icon looked up by resource name. Types that are not
                    // listed, and the three named ones above the default, get the outgoing icon,
                    // and a null type keeps the transparent image.
                    switch (current.getCallType()) {
                        case "incomingCalls":
                        case "relayedIncomingCalls":
                            int drawableId = getResources().getIdentifier("ic_picto_appel_entrant_oldschool", "drawable", getPackageName());
                            holder.callTypeIV.setImageResource(drawableId);
                            break;
                        case "outgoingCalls":
                        case "relayedOutgoingCalls":
                            drawableId = getResources().getIdentifier("ic_picto_appel_sortant_oldschool", "drawable", getPackageName());
                            holder.callTypeIV.setImageResource(drawableId);
                            break;
                        case "missedCalls":
                        case "failedCalls":
                            drawableId = getResources().getIdentifier("ic_picto_appel_entrant_manque_oldschool", "drawable", getPackageName());
                            holder.callTypeIV.setImageResource(drawableId);
                            break;
                        case "missedOutgoingCalls":
                            drawableId = getResources().getIdentifier("ic_picto_appel_sortant_manque_oldschool", "drawable", getPackageName());
                            holder.callTypeIV.setImageResource(drawableId);
                            break;
                        case "videomail":
                        case "relay":
                        case "conference":
                        default:
                            drawableId = getResources().getIdentifier("ic_picto_appel_sortant_oldschool", "drawable", getPackageName());
                            holder.callTypeIV.setImageResource(drawableId);
                            break;
                    }
                }

                // The contacts screen opens in add mode with this number filled in. Rows already
                // in contacts hide the icon and drop the listener, since recycled holders would
                // otherwise keep one from an earlier row.
                if (!current.getAlreadyInContact()) {
                    holder.addToContactIV.setVisibility(View.VISIBLE);
                    holder.addContactContainerV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putInt("fragmentToLoad", ScreenTabContacts.DETAIL_CONTACT_FRAGMENT_ID);
                            args.putSerializable("screenaction", DetailContactFragment.ScreenAction.ADD);
                            args.putString("phoneNumber", current.getCallNumber());
                            mScreenService.show(ScreenTabContacts.class, null, true, args);
                        }
                    });
                }

                else {
                    holder.addToContactIV.setVisibility(View.GONE);
                    holder.addContactContainerV.setOnClickListener(null);
                }

                // Highlight the item if it's selected
                holder.itemView.setActivated(selectedItemsIds.get(position));
                if (holder.itemView.isActivated()) {
                    holder.itemView.setBackgroundColor(Color.LTGRAY);
                }
                else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT); // reset once deselected
                }
            } else {
                // Covers the case of data not being ready yet.
                holder.remoteTV.setText("");
            }
        }

        /**
         * Returns 0 until the observer first supplies a list, matching the empty bind branch.
         */
        @Override
        public int getItemCount() {
            if (mHistory != null) {
                return mHistory.size();
            } else {
                return 0;
            }
        }

        /**
         * Keeps the list reference it is given without copying it here, and rebinds every row.
         */
        void setHistory(List<CallHistoryEvent> history) {
            mHistory = history;
            notifyDataSetChanged();
        }

        /**
         * Looks up each row's views once per holder so that binding only sets their values.
         */
        class CallHistoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView remoteTV;
            private final TextView dateTV;
            private final ImageView callTypeIV;
            private final ImageView addToContactIV;
            private final View addContactContainerV;
            private final ConstraintLayout viewContainer;

            private CallHistoryViewHolder(View itemView) {
                super(itemView);
                remoteTV = itemView.findViewById(R.id.screen_tab_history_item_av_textView_remote);
                dateTV = itemView.findViewById((R.id.screen_tab_history_item_av_textView_date));
                callTypeIV = itemView.findViewById(R.id.screen_tab_history_item_av_imageView_type);
                addToContactIV = itemView.findViewById(R.id.screen_tab_history_item_av_imageView_add_contact);
                addContactContainerV = itemView.findViewById(R.id.view_container_add_contact_listener);
                viewContainer = itemView.findViewById(R.id.screen_tab_history_item_container);
            }
        }

        // used by swipe to delete

        public void deleteItem(int position) {
            stopCountdownTimer();
            stopCustomCountdownTimer();
            stopCallHistoryThreadPool();
            showLoader();

            mRecentlyDeletedItem = mHistory.get(position);
            mRecentlyDeletedItemPosition = position;

            mHistory.remove(position);

            notifyItemRemoved(position);

            showUndoSnackbar(1);
        }

        // used by action mode callbacks
        @Override
        public void toggleSelection(int position) {
            // Toggles the key and rebinds only that row so its highlight updates.
            if (selectedItemsIds.get(position)) {
                selectedItemsIds.delete(position);
            } else {
                selectedItemsIds.put(position, true);
            }
            notifyItemChanged(position);
        }

        @Override
        public void clearSelection() {
            // A full rebind is needed because any number of highlighted rows may need to be reset.
            selectedItemsIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getSelectedCount() {
            return selectedItemsIds.size();
        }

        /**
         * SparseBooleanArray keeps its keys sorted, so the items come back in ascending row order.
         */
        @Override
        public List<CallHistoryEvent> getSelectedItems() {
            List<CallHistoryEvent> items = new LinkedList<>();
            for (int i = 0; i < selectedItemsIds.size(); i++) {
                items.add(mHistory.get(selectedItemsIds.keyAt(i)));
            }
            return items;
        }

        /**
         * A snapshot taken just before the local removal; the positions stay valid as restore keys
         * after the list shrinks.
         */
        public HashMap<Integer, CallHistoryEvent> getMapSelectedItems() {
            HashMap<Integer, CallHistoryEvent> items = new HashMap<>();
            for (int i = 0; i < selectedItemsIds.size(); i++) {
                items.put(selectedItemsIds.keyAt(i), mHistory.get(selectedItemsIds.keyAt(i)));
            }
            return items;
        }

        @Override
        public void selectAll() {
            // Clears first, then marks every index from 0 to getItemCount()-1; for example, 4 rows
            // give keys 0 to 3 and the title "4".
            clearSelection();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                selectedItemsIds.put(i, true);
            }

            if (actionMode != null && adapter.getSelectedCount() > 0) {
                actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
            }
        }
    }
}
