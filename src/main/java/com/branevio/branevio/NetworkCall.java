/*
 * Sends mQuery as a UTF-8 JSON POST body to hosts[0] on a background thread, reads the whole reply
 * and parses it as JSON. A reply holding a result yields the id it carries, while an error reply,
 * unreadable JSON or any exception yields null. onPostExecute then passes that id, or the failure,
 * to the tracker on the main thread.
 */
package com.branevio.branevio;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one JSON-RPC request to the host and tells the tracker whether its row was answered.
 */
public class NetworkCall extends AsyncTask<String, Void, Integer> {

    public NetworkCall(Tracker tracker, String query) {
        mTracker = tracker;
        mQuery = query;
    }

    @Override
    protected Integer doInBackground(String... hosts) {
        try {
            // Only the first host is used; executing with no host throws inside the try and so
            // ends as a failed call.
            HttpURLConnection connection = (HttpURLConnection) new URL(hosts[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(mQuery.getBytes("UTF-8"));
            os.close();

            // Throws on an HTTP error status, which counts as a failed call.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            connection.disconnect();

            JSONObject answer = new JSONObject(sb.toString());
            if (answer.has("result")) {
                // The id is read from the answer and not from the result, so a reply such as
                // {"jsonrpc":"2.0","result":3,"id":7} returns 7, not 3.
                return answer.getInt("id");
            }
            Log.d(TAG, "Service answered with an error: " + answer.opt("error"));
        } catch (Exception e) {
            Log.d(TAG, "Network call failed: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer rpcId) {
        if (rpcId != null) {
            mTracker.onPublished(rpcId);
        } else {
            mTracker.onPublishFailed();
        }
    }

    private Tracker mTracker;
    private String mQuery;

    private final String TAG = "branevio";
}
