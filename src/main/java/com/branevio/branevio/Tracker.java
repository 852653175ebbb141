/*
 * Stores events in SQLite and sends each stored row as a JSON-RPC 2.0 request whose id is the row
 * id. Successful replies delete their row; failed ones leave it for a later publish. A counter of
 * in-flight calls blocks new publishes until every reply is back. Until the first success, each
 * publish sends just one row, and that success triggers a full publish.
 */
package com.branevio.branevio;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

public class Tracker {

    public Tracker(Context context, String dbFilename, String host) {
        mDbManager = new DbManager(context, dbFilename);
        mHost = host;
    }

    public void addEvent(String method, String params) {
        // sqlEscapeString wraps each value in single quotes and doubles embedded ones; id is
        // omitted so SQLite assigns it.
        String query = "INSERT INTO events (method,params) VALUES(" + DatabaseUtils.sqlEscapeString(method) + "," + DatabaseUtils.sqlEscapeString(params) + ");";
        mDbManager.executeQuery(query);
    }

    public void publish() {
        // While any earlier call is unanswered, publish does nothing and new rows wait.
        if (mNetworkCallsAired == 0) {

            Cursor data = mDbManager.query("SELECT * FROM events;");
            data.moveToFirst();

            while (!data.isAfterLast()) {

                int id = data.getInt(data.getColumnIndex("id"));
                String method    = data.getString(data.getColumnIndex("method"));
                String json      = data.getString(data.getColumnIndex("params"));

                // Params are stored as a JSON object and inserted raw; row 5 yields
                // {"jsonrpc":"2.0","method":"Cygnus.Track","params":{...},"id":5}.
                String query = "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + json + ",\"id\":" + Integer.toString(id) + "}";
                NetworkCall networkCall = new NetworkCall(this, query);
                networkCall.execute(mHost);

                // Counted when sent; onPublished or onPublishFailed decrements it.
                mNetworkCallsAired++;
                data.moveToNext();

                // Synchronize the network calls
                if (!mInitialized) {
                    // Before the first success only the cursor's first row is sent, so one request
                    // per publish is made.
                    break;
                }
            }

            data.close();
        }
    }

    public void onPublished(int rpcId) {
        // The row is removed so it is never resent.
        String query = "DELETE FROM events WHERE id='" + Integer.toString(rpcId) + "';";
        mDbManager.executeQuery(query);
        mNetworkCallsAired--;
        Log.d(TAG, "Event has been published");

        // Synchronize the network calls
        if (!mInitialized) {
            // Set once per Tracker, so later successes trigger no further publish.
            mInitialized = true;
            publish();
        }
    }

    public void onPublishFailed() {
        Log.d(TAG, "Failed to publish event");
        // The row stays stored; while mInitialized is false the next publish again sends a single
        // row.
        mNetworkCallsAired--;
    }

    private String mHost;
    private DbManager mDbManager;
    private int mNetworkCallsAired = 0;
    private boolean mInitialized;

    private final String TAG = "branevio";
}
