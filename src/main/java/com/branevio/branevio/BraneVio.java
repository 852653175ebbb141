/*
 * Keeps one set of static analytics state and turns app lifecycle calls into queued RPC events.
 * initialize stores the context and API key, creates the Tracker, and reads the app version. It
 * loads or creates a persistent random identifier, then queues a Cygnus.Initialize event and an
 * APP_START event under a fresh session id before publishing. track builds each event's JSON
 * params string and hands it to the Tracker. publish forwards to the Tracker only while a
 * connected network exists. Every other public method reads mTracker, so initialize must run
 * first.
 */
package com.branevio.branevio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BraneVio {

    public static void initialize(Context context, String apiKey) {
        mContext = context;
        mApiKey = apiKey;
        // A second initialize replaces the context and key but keeps the existing Tracker and its
        // stored queue.
        if (mTracker == null) {
            mTracker = new Tracker(context, "events", mHost);
        }

        try {
            // The app's own versionName is sent as "version" in every Track event; "0.0" is used
            // when the package lookup fails.
            mVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersion = "0.0";
        }

        try {
            String filename = ".com.branevio.identifier";
            File file = new File(context.getFilesDir(), filename);
            // Only the first run writes a random UUID, so later runs read back the same
            // identifier.
            if (!file.exists()) {
                FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
                os.write(UUID.randomUUID().toString().getBytes());
                os.close();
            }

            FileInputStream is = context.openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            // If any step above throws, mAdvertiserId keeps its earlier value (null on the first
            // call), and escape then sends the text "null".
            mAdvertiserId = bufferedReader.readLine();
            bufferedReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Initialized with identifier: '" + mAdvertiserId + "'");
        String method = "Cygnus.Initialize";
        // Values from the device, the app and its caller are JSON-escaped before concatenation.
        String params = "{\"timestamp\":\"" + getTimestamp() +
                "\",\"os\":\"" + getOs() +
                "\",\"osversion\":\"" + escape(getOsVersion()) +
                "\",\"model\":\"" + escape(getDeviceModel()) +
                "\",\"identifier\":\"" + escape(mAdvertiserId) +
                "\",\"sdkapi\":\"" + mSdkApi +
                "\",\"sdkver\":\"" + getSdkVersion() +
                "\",\"locale\":\"" + escape(getLocale()) +
                "\",\"countrycode\":\"" + escape(getCountryCode()) +
                "\"}";
        mTracker.addEvent(method, params);

        // Track session start
        generateSessionId();
        track("APP_START", mSessionId);

        // Send stored events
        publish();
    }

    public static void shutdown() {
        // No new session id is made here; a shutdown without a prior initialize sends "null" as
        // the value.
        track("APP_STOP", mSessionId);

        // Send stored events
        publish();
    }

    public static void track(String tag) {
        track(tag, null);
    }

    /**
     * A null value is sent as an empty string, so track("BUY") yields "value":"".
     */
    public static void track(String tag, String value) {
        Log.d(TAG, "Tracking with tag '" + tag + "' and value '" + value + "'");
        String method = "Cygnus.Track";
        String params = "{\"timestamp\":\"" + getTimestamp() +
                "\",\"identifier\":\"" + escape(mAdvertiserId) +
                "\",\"apikey\":\"" + escape(mApiKey) +
                "\",\"tag\":\"" + escape(tag) +
                "\",\"value\":\"" + escape(value == null ? "" : value) +
                "\",\"sdkapi\":\"" + mSdkApi +
                "\",\"sdkver\":\"" + getSdkVersion() +
                "\",\"version\":\"" + escape(mVersion) +
                "\"}";
        mTracker.addEvent(method, params);
    }

    /**
     * Without a connection the events stay stored and are offered again on the next publish.
     */
    public static void publish() {
        Log.d(TAG, "Publishing tracking events...");
        // Check internet connection
        if (isNetworkAvailable()) {
            mTracker.publish();
        } else {
            Log.d(TAG, "Cannot publish. No Internet connection");
        }
    }

    public static String getSdkVersion() {
        return SIMPL_ANALYTICS_SDK_VERSION;
    }


    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // With manufacturer "Maker" and model "Maker 9", the model is returned as is; with model
        // "Z9" the result is "Maker Z9".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private static String getOs() {
        String os = "android";
        Field[] fields = Build.VERSION_CODES.class.getFields();
        // Takes the name of the VERSION_CODES field whose value is SDK_INT.
        for (Field field : fields) {
            try {
                // VERSION_CODES holds static int constants, hence getInt(null); on SDK_INT 21 the
                // LOLLIPOP field matches and "android LOLLIPOP" is returned.
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return os + " " + field.getName();
                }
            } catch (IllegalAccessException e) {
                // Not a readable code; try the next field.
            }
        }
        // Reached when no constant matches the running SDK level.
        return os;
    }

    private static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    private static String getLocale() {
        String locale = "";
        try {
            // Taken from the app's resource configuration, while getCountryCode reads the JVM
            // default locale, so the two come from different sources.
            locale = mContext.getResources().getConfiguration().locale.toLanguageTag();
        } catch (NoSuchMethodError e) {
            // Locale.toLanguageTag cannot be called
            locale = "";
        }
        return locale;
    }

    private static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    private static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs mContext, so it is only valid after initialize.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static String getTimestamp() {
        // Formatted in the device's default time zone with no zone marker, down to whole seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    private static String escape(String text) {
        // JSON string content without its quotes; null stays the text "null".
        String quoted = JSONObject.quote(String.valueOf(text));
        // For the text a"b, quote gives "a\"b" and stripping the outer quotes leaves a\"b, ready
        // to sit inside the surrounding quotes.
        return quoted.substring(1, quoted.length() - 1);
    }

    private static void generateSessionId() {
        mSessionId = UUID.randomUUID().toString();
    }


    private static final String TAG = "branevio";

    /**
     * Endpoint handed to the Tracker, which passes it to every network call.
     */
    private static final String mHost = "https://analytics-service.example:21080/rpc";

    /**
     * mSdkApi and the SDK version are inserted unescaped into both event kinds.
     */
    private static final String mSdkApi = "1.0";
    private static final String SIMPL_ANALYTICS_SDK_VERSION = "0.6";

    /**
     * All static fields below are set by initialize and shared by every method of the class.
     */
    private static Context mContext = null;
    private static String mApiKey = null;
    private static String mVersion = null;
    private static String mAdvertiserId = null;
    private static String mSessionId = null;

    private static Tracker mTracker = null;
}
