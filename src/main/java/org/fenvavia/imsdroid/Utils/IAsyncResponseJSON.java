package org.fenvavia.imsdroid.Utils;

import org.json.JSONArray;

/**
 * Callbacks of a request tagged with a RequestIdentifier. They run on the UI thread.
 */
public interface IAsyncResponseJSON {
    void processFinishError(RequestIdentifier p_requestIdentifier);

    void processFinishSuccess(RequestIdentifier p_requestIdentifier);

    /**
     * The server refused the hashTemp (HTTP 401).
     */
    void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier);

    void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier);

    /**
     * The server answered with an error object, given as its JSON text.
     */
    void processJSONError(String p_error);

    void processFinishJSON(JSONArray output);

    void processFinishJSON(JSONArray output, RequestIdentifier p_requestIdentifier);
}
