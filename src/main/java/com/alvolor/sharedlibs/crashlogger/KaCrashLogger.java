/*
 * Turns uncaught exceptions into text crash reports, queues them and uploads them. Constructing
 * the instance installs a process-wide uncaught-exception handler. That handler records the first
 * crash and persists the whole queue through the injected ObjectSerializer, then chains to the
 * previous handler. sendQueuedLogs reloads the persisted queue and POSTs each entry: a 200 reply
 * whose body parses to NoError removes the entry, and anything else schedules a delayed resend.
 * setContext and setSerializer must come before any saving or loading; setContext also restores
 * the log-id counter and discards the persisted queue when the app version code changes.
 */
package com.alvolor.sharedlibs.crashlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import com.alvolor.sharedlibs.utils.Log;
import com.alvolor.sharedlibs.utils.ObjectSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class KaCrashLogger implements KaHttpRequestLoopJ.KaHttpRequestStringResponseHandler {

    /**
     * Used unchanged as the request target of every crash-log POST in sendLog.
     */
    private final static String CRASH_LOGGER_SERVER_URL_STRING =
            "QkRBQ0I0Q0E2NDIyRjREMEFEMzNGOTQwMTA4NEREQkYyRkVBNUUyMzA3QTRFQUNFMjk0NThFMEY5\n" +
            "                                                                               NjI5ODM3NUM0QzY2N0Q2OUY3RjAzODQyRjAwOThFNzY3RUIyOTc1NTFEQzM3MkZCRjQ4Q0ZENkZC\n" +
            "                                                                               NjJEN0E3OUY1RTQ4RENEQkFDNTc3MzcwRUFDQkUzQTkxNUM5RENEQURDOEY3Mg==";

    /**
     * Wait in milliseconds before a failed upload is resent, so 10000 means ten seconds.
     */
    private final static long CRASH_LOGGER_REQUEST_RESEND_DELAY = 10000;
    /**
     * App-private file the serializer reads and writes for the queue; it is deleted when the
     * version code changes.
     */
    private final static String CRASH_LOGGER_QUEUED_LOGS_FILENAME = "kaCrashLogQueued.sav";
    private final static String CRASH_LOGGER_DEBUG_LOG_TAG = "KaCrashLogger";
    /**
     * Separate preferences file holding only the counter behind log ids.
     */
    private final static String PREFERENCE_FILE_NAME = "com.alvolor.sharedlibs.crashlogger.KaCrashLogger.pref";
    private final static String PREFERENCE_NEXT_LOG_ID_KEY = "NEXT_LOG_ID";

    private static KaCrashLogger sharedInstance = null;

    private final String systemName = "Android";
    private Context context = null;
    private String appPackageName = null;
    private String appVersionName = null;
    private String deviceId = null;
    /**
     * Stays negative until setContext loads the stored counter; while it is negative,
     * generateLogId returns 0 without advancing it.
     */
    private int nextLogId = -10;
    private ObjectSerializer serializer = null;
    /**
     * Retries are counted for the whole instance, not per log; once five resends are scheduled,
     * later failures are only logged.
     */
    private int maxRetryCount = 5;
    private int currentRetryCount = 0;

    /**
     * The handler that was the default before this instance replaced it; crashes are passed on to
     * it after being recorded.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
    private String deviceModel = null;
    private SharedPreferences preferences = null;
    /**
     * Each entry is a map holding the report text under "crashLog". loadLogs may replace this list
     * with the deserialized one.
     */
    private ArrayList<HashMap<String, String>> queuedLogs = new ArrayList<HashMap<String, String>>();
    private long sessionStartTime = 0;
    private String systemVersion = null;
    int loggedCrashCount = 0;
    int maxLoggedCrashCount = 1;

    /**
     * Built when the instance is constructed, so it uses that thread's Looper; getSharedInstance
     * must first run on a thread that has one.
     */
    private Handler httpRequestHandler = new Handler();

    /**
     * The first call constructs the logger and so installs the crash handler; later calls return
     * the same instance.
     */
    public static KaCrashLogger getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KaCrashLogger();
        }

        return sharedInstance;
    }

    /**
     * Records the session start used for timeSpent and snapshots device details, then becomes the
     * default handler while keeping the previous one.
     */
    public KaCrashLogger() {
        queuedLogs = new ArrayList<HashMap<String, String>>();
        sessionStartTime = System.currentTimeMillis();

        systemVersion = Integer.toString(Build.VERSION.SDK_INT, 10);
        deviceModel = Build.MODEL;
        // The manufacturer is prefixed unless already present: maker X with model "Y1" gives "X
        // Y1", while model "X Y1" stays as it is.
        if (!deviceModel.startsWith(Build.MANUFACTURER)) {
            deviceModel = Build.MANUFACTURER + " " + deviceModel;
        }

        // save old handler
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // set out new handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    public static String generateExceptionStackTraceString(Throwable exception) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        exception.printStackTrace(printWriter);

        String rawStackTrace = stringWriter.toString();
        return removeDuplicateStackTraceEntries(rawStackTrace);
    }

    /**
     * Splits on newline plus tab, which starts each frame line, so the header and any "Caused by"
     * line stay in the chunk before them. The LinkedHashSet keeps each chunk's first occurrence in
     * order, so "E\n\tat a\n\tat b\n\tat a" becomes "E\n\tat a\n\tat b".
     */
    private static String removeDuplicateStackTraceEntries(String rawStringTrace) {
        final String STACK_LINE_SEPARATOR = "\n\t";
        Set<String> uniqueStackTraceEntries = new LinkedHashSet<String>(Arrays.asList(rawStringTrace.split(STACK_LINE_SEPARATOR)));
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;

        for (String stackLine : uniqueStackTraceEntries) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append(STACK_LINE_SEPARATOR);
            }

            stringBuilder.append(stackLine);
        }

        return stringBuilder.toString();
    }

    // ----------------------------------------------------------------------------------------------
    // region - Setters

    /**
     * Sets the reference to the Android runtime context. Needed for package detail collection.
     * @param context The Android runtime context.
     */
    public void setContext(Context context) {
        // The context must be non-null, since it is dereferenced at once to open the log-id
        // preferences.
        this.context = context;
        this.preferences = this.context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // A first run reads 0, so the first log gets id 1.
        this.nextLogId = preferences.getInt(PREFERENCE_NEXT_LOG_ID_KEY, 0);

        // aggressively try getting package name from context
        if (this.appPackageName == null || this.appVersionName == null) {
            // Package details fill only the fields not already set, so earlier calls to
            // setAppPackageName or setAppVersionName take precedence.
            PackageInfo packageInfo = null;

            // get info
            try {
                packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex)
            {
                Log.e(CRASH_LOGGER_DEBUG_LOG_TAG, "Name not found exception on context package", ex);
                packageInfo = null;
            }

            // set new package name
            if (this.appPackageName == null) {
                // Falls back to an empty name when the lookup failed, so the field is still set.
                this.appPackageName = (packageInfo != null) ? packageInfo.packageName : "";
            }

            // set new build version
            if (this.appVersionName == null) {
                this.appVersionName = (packageInfo != null) ? packageInfo.versionName : "";
            }
        }

        // This runs last because it needs the stored context to read the version code and delete
        // the file.
        deletePreviousLogs();
    }

    /**
     * Only the persisted queue file is cleared; logs already held in queuedLogs are kept.
     */
    private void deletePreviousLogs()
    {
        boolean isVersionCodeChanged = analyzeVersionCode();
        if (isVersionCodeChanged)
        {
            boolean isDeleted = context.deleteFile(CRASH_LOGGER_QUEUED_LOGS_FILENAME);
            Log.d(CRASH_LOGGER_DEBUG_LOG_TAG, "Old logs deleted : " + Boolean.toString(isDeleted));
        }
    }

    /**
     * Compares the version code saved in UserDefaults, which must already be initialized, with the
     * installed one and saves the new value on any difference. A key that was never saved reads 0,
     * so the first run of any nonzero version counts as changed.
     */
    private boolean analyzeVersionCode()
    {
        boolean isVersionCodeChanged = false;

        if (context != null)
        {
            int savedVersionCode = UserDefaults.getInt("com.kooapp.app.versionkey");
            int currentVersionCode = 0;
            try
            {
                currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            if(savedVersionCode == -1 || savedVersionCode != currentVersionCode)
            {
                // Applied at once, so the next launch sees this version and keeps its queued logs.
                UserDefaults.putInt("com.kooapp.app.versionkey", currentVersionCode);
                UserDefaults.synchronize();
                isVersionCodeChanged = true;
            }
        }

        return isVersionCodeChanged;
    }

    /**
     * Sets the application package name.
     * @param appPackageName The application package name.
     */
    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    /**
     * Sets the application build version name.
     * @param appVersionName The application build version name.
     */
    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    /**
     * Sets the device ID.
     * @param deviceId The generated device ID.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    // endregion

    // ----------------------------------------------------------------------------------------------
    // region - Utility

    private int generateLogId() {
        // Ids are issued only after setContext has loaded the counter, and each one is persisted
        // at once so ids keep rising across launches: a stored 4 gives this log 5 and stores 5.
        if (preferences != null && nextLogId >= 0) {
            nextLogId++;

            preferences.edit().putInt(PREFERENCE_NEXT_LOG_ID_KEY, nextLogId).apply();

            return nextLogId;
        }

        return 0;
    }

    public void setSerializer (ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    private void logCrash(HashMap<String, String> crashData) {
        queuedLogs.add(crashData);
        saveLogs();
    }

    private void logCrash(KaCrashLog kaCrashLog) {
        HashMap<String, String> crashData = new HashMap<String, String>();
        crashData.put("crashLog", kaCrashLog.toString());

        logCrash(crashData);
    }

    /**
     * Fills a report from the fields set earlier plus the throwable, then queues and persists it
     * without sending anything.
     */
    public void logCrash(Throwable brokenThrowable) {
        KaCrashLog crashLog = new KaCrashLog();

        crashLog.appVersionName = appVersionName;
        crashLog.date = generateFormattedDate();
        crashLog.deviceId = deviceId;
        crashLog.deviceModel = deviceModel;
        crashLog.errorDescription = brokenThrowable.toString();
        crashLog.logId = generateLogId();
        crashLog.stackTrace = generateExceptionStackTraceString(brokenThrowable);
        crashLog.systemName = systemName;
        crashLog.systemVersion = systemVersion;
        crashLog.timeSinceSessionStart = calculateSecondsSinceSessionStart();

        logCrash(crashLog);
    }

    /**
     * Reloading first brings in logs persisted by an earlier run; a valid non-empty file replaces
     * the in-memory queue rather than merging with it.
     */
    public void sendQueuedLogs() {
        loadLogs();

        if (queuedLogs.size() > 0) {
            Log.i(CRASH_LOGGER_DEBUG_LOG_TAG, String.format("Sending %d crash logs to the server...", queuedLogs.size()));

            // Each result comes back through onHttpRequestComplete with the same map as user data.
            for (HashMap<String, String> crashData : queuedLogs) {
                sendLog(crashData);
            }
        } else {
            Log.i(CRASH_LOGGER_DEBUG_LOG_TAG, "No crash logs to send.");
        }
    }

    /**
     * Sends crash data to the server.
     * @param crashData Crash data to be sent to the server.
     */
    public void sendLog(HashMap<String, String> crashData) {
        // Only the report text comes from the queued map; the app name and version come from the
        // current fields.
        String crashLog = crashData.get("crashLog");

        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("appName", appPackageName);
        postData.put("crashLog", crashLog);
        postData.put("version", appVersionName);

        // The queued map itself is passed as user data, so the response handler can find and
        // remove this entry.
        KaHttpRequestLoopJ.post(
                CRASH_LOGGER_SERVER_URL_STRING,
                true,
                postData,
                crashData,
                this
        );
    }

    public void sendLogAfterDelay(final HashMap<String, String> crashData, long delay) {
        // Gives up once the shared counter reaches maxRetryCount; the log stays queued for a later
        // sendQueuedLogs.
        if (currentRetryCount >= maxRetryCount) {
            Log.e(CRASH_LOGGER_DEBUG_LOG_TAG, "Max retry count");
            return;
        }

        currentRetryCount++;

        httpRequestHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendLog(crashData);
            }
        }, delay);
    }

    /**
     * Calculates the time elapsed since the app launch.
     * @return The time elapsed since the app launch.
     */
    private long calculateSecondsSinceSessionStart() {
        // Whole seconds since construction; integer division truncates, so 2999 ms gives 2.
        return (System.currentTimeMillis() - sessionStartTime) / 1000;
    }

    /**
     * Handles successful crash log sending.
     * @param crashData Crash data hash map.
     * @param response Response data string.
     */
    private void handleRequestSuccess(HashMap crashData, String response) {
        // A 200 reply still counts as failed unless its body parses to NoError.
        KaServerUtils.KaPlatformErrorCode errorCode = KaServerUtils.getErrorCode(response);

        if (errorCode == KaServerUtils.KaPlatformErrorCode.NoError) {
            Log.d(CRASH_LOGGER_DEBUG_LOG_TAG, "Crash log submitted.");
            // HashMap equality is by content, so this removes the first matching entry even if the
            // list was reloaded since the request; the file is then rewritten.
            queuedLogs.remove(crashData);
            saveLogs();
        } else {
            Log.w(CRASH_LOGGER_DEBUG_LOG_TAG, String.format("Crash log sending failed. Server error: %s.", response));
            sendLogAfterDelay(crashData, CRASH_LOGGER_REQUEST_RESEND_DELAY);
        }
    }

    /**
     * Handles HTTP request failure.
     * @param errorCode HTTP error code.
     * @param crashData Crash data hash map.
     */
    private void handleRequestFailure(int errorCode, HashMap crashData) {
        Log.e(CRASH_LOGGER_DEBUG_LOG_TAG, String.format("Crash log sending failed. Request error: %d.", errorCode));
        sendLogAfterDelay(crashData, CRASH_LOGGER_REQUEST_RESEND_DELAY);
    }

    /**
     * With maxLoggedCrashCount at 1, only the first uncaught exception of this instance is
     * recorded and handed to the previous handler.
     */
    private void handleUncaughtException(Thread thread, Throwable ex) {
        if(shouldLog()) {
            loggedCrashCount++;

            // The report is persisted before the previous handler runs, since that handler may end
            // the process.
            KaCrashLogger.getSharedInstance().logCrash(ex);
            defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    private boolean shouldLog () {
        return loggedCrashCount < maxLoggedCrashCount;
    }

    /**
     * Needs both the context and the serializer; otherwise it logs and keeps the current queue.
     */
    private void loadLogs()
    {
        if (context == null)
        {
            Log.e(CRASH_LOGGER_DEBUG_LOG_TAG, "Unable to setContext crash log data; context not set.");
            return;
        }

        if (serializer == null)
        {
            Log.e(CRASH_LOGGER_DEBUG_LOG_TAG, "Unable to setContext crash log data; serializer not set.");
            return;
        }

        Object savedCrashData = serializer.deserialize(context, CRASH_LOGGER_QUEUED_LOGS_FILENAME);

        // The result is adopted only if it is a non-empty ArrayList whose first element is a
        // HashMap; otherwise queuedLogs is left untouched.
        if (savedCrashData != null && savedCrashData instanceof ArrayList)
        {
            ArrayList savedCrashDataList = (ArrayList)savedCrashData;

            if (savedCrashDataList.size() > 0)
            {
                if (savedCrashDataList.get(0) instanceof HashMap)
                {
                    queuedLogs = (ArrayList)savedCrashData;
                }
            }
        }
    }

    private void saveLogs() {
        if (context == null) {
            Log.e(CRASH_LOGGER_DEBUG_LOG_TAG, "Unable to save crash log data; context not set.");
            return;

        }

        if (serializer == null) {
            Log.e(CRASH_LOGGER_DEBUG_LOG_TAG, "Unable to save crash log data; serializer not set.");
            return;
        }

        serializer.serialize(context, CRASH_LOGGER_QUEUED_LOGS_FILENAME, queuedLogs);
    }

    private String generateFormattedDate() {
        // Locale.US keeps digits fixed whatever the device locale; Z appends the numeric zone
        // offset, such as +0530.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
    }

    // endregion

    // ----------------------------------------------------------------------------------------------
    // region - KaHttpRequest.KaHttpRequestStringResponseHandler implementation

    @Override
    public void onHttpRequestComplete(boolean success, int statusCode, String responseString, Object withUserData) {
        HashMap crashData = (HashMap)withUserData;

        // Only the status code decides the branch; the success flag is not consulted.
        if (statusCode != 200) {
            handleRequestFailure(statusCode, crashData);
        } else {
            handleRequestSuccess(crashData, responseString);
        }
    }

    // endregion

    // ----------------------------------------------------------------------------------------------
    // region - KaCrashLog class

    private class KaCrashLog {
        /**
         * logCrash overwrites every field, and a field it copies as null, such as an unset
         * deviceId, prints as "null".
         */
        public String appVersionName = "";
        public String date = "";
        public String deviceId = "";
        public String deviceModel = "";
        public String errorDescription = "";
        public int logId = 0;
        public String stackTrace = "";
        public String systemName = "";
        public String systemVersion = "";
        public long timeSinceSessionStart = 0;

        @Override
        public String toString() {
            // Builds one "key = value;" line per field in a fixed order, with the stack trace last
            // on its own lines.
            return String.format("logId = %d;", logId) +
                    String.format("\ndate = %s;", date) +
                    String.format("\nbuildVersion = %s;", appVersionName) +
                    String.format("\nmodel = %s;", deviceModel) +
                    String.format("\nsystemName = %s;", systemName) +
                    String.format("\nsystemVersion = %s;", systemVersion) +
                    String.format("\ntimeSpent = %s;", Long.toString(timeSinceSessionStart, 10)) +
                    String.format("\nuid = %s;", deviceId) +
                    String.format("\nreason = %s;", errorDescription) +
                    String.format("\nstackTrace = \n%s;", stackTrace);
        }
    }

    // endregion

}
