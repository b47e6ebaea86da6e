package org.fenvavia.imsdroid.CallHistory.model;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import org.fenvavia.imsdroid.CallHistory.repository.CallHistoryRepository;

/**
 * Holds the call history LiveData of the history screen; all reads and writes go through
 * CallHistoryRepository.
 */
public class CallHistoryViewModel extends ViewModel {

    private CallHistoryRepository repository;
    private LiveData<List<CallHistoryEvent>> history;

    /**
     * Asks the repository for the stored list, which also starts a refresh from the server. A
     * view model kept across a configuration change keeps its list.
     */
    public void init(Context p_context, String p_login, String p_callType, String p_hashTemp) {
        if (history != null) {
            return;
        }
        repository = new CallHistoryRepository(p_context.getApplicationContext());
        history = repository.getCallHistory(p_login, p_callType, p_hashTemp);
    }

    public LiveData<List<CallHistoryEvent>> getHistory() {
        return history;
    }

    public void deleteOneEntry(CallHistoryEvent p_callHistoryEvent) {
        repository.deleteOneEntry(p_callHistoryEvent);
    }

    public void deleteAllEntries() {
        repository.clearCallHistory();
    }
}
