/*
 * Room database of the call history table, handing out its DAO; getDatabase builds it once per
 * process with double-checked locking.
 */
package org.fenvavia.imsdroid.CallHistory.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;

@Database(entities = {CallHistoryEvent.class}, version = 1, exportSchema = false)
public abstract class CallHistoryRoomDatabase extends RoomDatabase {

    // volatile so threads that skip the lock see a fully built instance.
    private static volatile CallHistoryRoomDatabase INSTANCE;

    public abstract CallHistoryDao callHistoryDao();

    /**
     * One database for the whole process, opened on the application context.
     */
    public static CallHistoryRoomDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (CallHistoryRoomDatabase.class) {
                // Checked again under the lock, as two threads may both pass the first check.
                if (INSTANCE == null) {
                    // The application context is used, so no activity passed in is held.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            CallHistoryRoomDatabase.class, "call_history_database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
