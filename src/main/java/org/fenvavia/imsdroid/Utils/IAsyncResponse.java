package org.fenvavia.imsdroid.Utils;

/**
 * Callback of a background check that has nothing to return: processFinish runs on the UI thread
 * once the work has succeeded.
 */
public interface IAsyncResponse {
    void processFinish();
}
