/*
 * Callback contract delivering an integer error code with a JSON response.
 */
package valnezo.android.util;

import org.json.JSONObject;

public interface JsonListener {
    public void jsonResult ( int errCode, JSONObject response );
}
