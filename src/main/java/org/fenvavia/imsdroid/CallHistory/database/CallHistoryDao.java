/*
 * Room data access for the local call history table: a live newest-first list, whose observers get
 * a new list after each insert, replace or delete, plus wiping all rows or one row.
 */
package org.fenvavia.imsdroid.CallHistory.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;

@Dao
public interface CallHistoryDao {

    /**
     * Newest call first.
     */
    @Query("SELECT * FROM call_history_table ORDER BY dateTime DESC")
    LiveData<List<CallHistoryEvent>> callHistory();

    /**
     * Every poll sends the known entries again; they replace the stored rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CallHistoryEvent callHistoryEvent);

    /**
     * Removes every row; observers of callHistory then receive an empty list.
     */
    @Query("DELETE FROM call_history_table")
    void erase();

    /**
     * Room matches the row by its primary key, the cdr_date and cdr_id pair of the entity.
     */
    @Delete
    void deleteEntry(CallHistoryEvent callHistoryEvent);
}
