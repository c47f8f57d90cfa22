/*
 * Queues analytics event logs for a session, posts them to a logging endpoint one at a time, and
 * keeps every unsent log in a hash-keyed map that is saved to app storage. startSession must run
 * first: until app name, user id and version are set, the logging calls return without doing
 * anything. Each log is cached before its request starts and is removed only when the server
 * answers 200 with no platform error code. A success then sends the oldest cached log, ordered by
 * a persisted save counter. Disk writes run on a background thread, one at a time, and their
 * completion is handled on the main looper.
 */
package com.alvolor.sharedlibs.kalogs;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvolor.sharedlibs.KaHttpRequest;
import com.alvolor.sharedlibs.KaServerUtils;
import com.alvolor.sharedlibs.UserPreferences;
import com.alvolor.sharedlibs.events.Event;
import com.alvolor.sharedlibs.events.EventListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class KaSessionLogs {

    private static final String TAG = "KaSessionLogs";

    /**
     * Checked before every Log.v call; the constructor resets it to false, so it must be set after
     * getInstance.
     */
    public boolean mIsDebugLogEnabled = false;

    private static final String FILENAME = "kaSessionLogsv2.sav";
    private static final String LOG_URL = "QkRBQ0I0Q0E2NDIyRjREMEFEMzNGOTQwMTA4NEREQkYwMDJDNThERTEzQzI4ODFFMEM1NTFEOUUz\n" +
            "                                                                       MzY2QTE3NkJGRjgzQ0NGRjE5RDFGMzUxQjIzMkQxNkRFNzg3M0FBMDVCQjk3MUI4MDAzNEQ3QjIw\n" +
            "                                                                       RjU1RDVFOTQyREEzMDY=";

    /**
     * Preference key for mSaveCtr, the running number stamped on each cached entry so
     * getOldestLogKey can order them.
     */
    private static final String SESSION_LOG_SAVE_CTR = "SessionLogSaveCtr";

    private static final String CACHED_APP_VERSION = "CachedAppVersion";
    private static final String LOG_ID = "mLogId";

    /**
     * Created once by getInstance and kept afterwards; the first Context passed is the one used
     * for files and preferences.
     */
    private static KaSessionLogs instance = null;
    private Context mContext;

    private String mAppName;
    private String mUid;
    private String mVersion;
    private String mPreferenceName;
    private String mFlight;

    /**
     * Persisted counter sent as the logid parameter; only the parameterized logEventAsync advances
     * it.
     */
    private long mLogId;

    /**
     * At most mSendingCap requests are in flight; mActiveRequestLog rises when a request starts
     * and falls in either response callback.
     */
    private int mSendingCap = 1;
    private int mActiveRequestLog = 0;

    private Handler mMainHandler = null;

    /**
     * Cached logs keyed by their request hash; each value holds appName, uid, version, hash, log
     * and flight, plus mSaveCtr once saved.
     */
    private ConcurrentHashMap<String, HashMap<String, String>> mCachedRequests;
    private String mCachedVersion;
    private int mSaveCtr = 0;

    private KaSessionLogs(Context context) {
        super();
        mContext = context;

        // Fills mCachedRequests from the saved file, leaving it empty when nothing could be read.
        loadCachedLogs();
        if (mCachedRequests == null) {
            mCachedRequests = new ConcurrentHashMap<>();
        }

        mIsDebugLogEnabled = false;
    }

    /**
     * Returns static instance.
     */
    public static KaSessionLogs getInstance(Context context) {
        if (instance == null) {
            instance = new KaSessionLogs(context);
        }
        return instance;
    }

    public void startSession(String appName, String uid, String version, String flight) {
        // The preference name comes first: the stored version, save counter and log id are read
        // under it.
        mPreferenceName = appName + "_pref";
        mCachedVersion = UserPreferences.getString(mContext, mPreferenceName, CACHED_APP_VERSION);
        mSaveCtr = UserPreferences.getInt(mContext, mPreferenceName, SESSION_LOG_SAVE_CTR);
        // Only records the version when none was stored yet; cached entries are kept either way.
        clearCache(version);
        loadDefaults();

        // Setting these last is what lets isConfigured pass; flight may be null.
        mAppName = appName;
        mUid = uid;
        mVersion = version;
        mFlight = flight;

        if (mIsDebugLogEnabled) {
            Log.v(TAG, "Session started.");
        }
    }

    public void logEventAsync(String eventName, String eventCategory) {
        if (!isConfigured()) {
            return;
        }

        if (mIsDebugLogEnabled) {
            Log.v(TAG, "Logging event: " + eventName);
        }

        // Spaces are stripped and the text is lowercased, so "Level Up" in "Game Play" gives
        // event_category=gameplay;;;event_name=levelup.
        eventName = eventName.replaceAll(" ", "").toLowerCase();
        eventCategory = eventCategory.replaceAll(" ", "").toLowerCase();
        String log = String.format("event_category=%s;;;event_name=%s", eventCategory, eventName);
        sendRequestLog(log);
    }

    public void logEventAsync(String eventName, String eventCategory, HashMap<String, String> parameters) {
        if (!isConfigured()) {
            return;
        }

        if (mIsDebugLogEnabled) {
            Log.v(TAG, "Logging event: " + eventName);
        }

        // Advances and persists the log id before it is written into the caller's map, which this
        // call changes. With a stored id of 41, the log carries logid=42.
        increaseLog();
        String logIdKey = "logid";
        parameters.put(logIdKey, Long.toString(mLogId));

        eventName = eventName.replaceAll(" ", "").toLowerCase();
        eventCategory = eventCategory.replaceAll(" ", "").toLowerCase();
        String log = String.format("event_category=%s;;;event_name=%s", eventCategory, eventName);

        // Each pair is appended as ;;;key=value with only the key lowercased; the order follows
        // HashMap iteration.
        String parametersString = convertToString(parameters);
        log += parametersString;

        sendRequestLog(log);
    }

    private void sendRequestLog(String log) {
        if (!isConfigured()) {
            return;
        }

        if (mIsDebugLogEnabled) {
            Log.v(TAG, "Log data: " + log);
        }

        // Spaces inside parameter values are removed here too, so both the sent log and the cached
        // log contain none.
        String sanitizedLog = log.replaceAll(" ", "");

        String uidHash = KaServerUtils.md5(mUid);
        ArrayList<String> params = new ArrayList<>();
        params.add(uidHash);
        params.add(mAppName);
        params.add(mFlight);
        params.add(sanitizedLog);
        params.add(mUid);
        params.add(mVersion);

        // The hash covers the six values in the order added and also serves as the cache key, so
        // an identical log under the same session values maps to one cached entry.
        String hash = KaServerUtils.md5(params);

        KaHttpRequest logRequest = new KaHttpRequest(LOG_URL, true);
        logRequest.setMethod(KaHttpRequest.KaHttpRequestMethod.POST);

        logRequest.addParameter("appName", mAppName);
        logRequest.addParameter("uid", mUid);
        logRequest.addParameter("version", mVersion);
        logRequest.addParameter("hash", hash);
        logRequest.addParameter("log", sanitizedLog);
        logRequest.addParameter("flight", mFlight);

        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("appName", mAppName);
        userInfo.put("uid", mUid);
        userInfo.put("version", mVersion);
        userInfo.put("hash", hash);
        userInfo.put("log", sanitizedLog);
        userInfo.put("flight", mFlight);

        // When logs are already waiting, the oldest cached one is sent first and this log is only
        // cached; it goes out later, when a success calls sendCachedLogs.
        if (mCachedRequests.size() > 0) {
            sendCachedLogs();
            saveToDisk(userInfo);
        }
        else {
            // The same map is both the request's user data and the cached entry, so the mSaveCtr
            // tag added by saveToDisk ends up in the user data too. Caching before start means a
            // lost response still leaves the log on disk.
            logRequest.setUserData(userInfo);
            saveToDisk(userInfo);

            EventListener logListener = new EventListener() {
                public void onEvent(Event event) {
                    KaHttpRequest request = (KaHttpRequest)event.getSource();
                    int responseCode = request.getResponseCode();

                    switch(responseCode) {

                        //HTTP_OK
                        case 200: {
                            onRequestSuccess(request);
                            break;
                        }

                        //Anything else
                        default: {
                            onRequestFail(request);
                            break;
                        }

                    }}};

            logRequest.addListener(logListener);

            // Over the cap, the request is never started and the log simply stays cached.
            if (mActiveRequestLog < mSendingCap) {
                logRequest.start();
                ++mActiveRequestLog;
            }
            else {
                HashMap<String, String> requestDict = (HashMap<String, String>)logRequest.getUserData();
                saveToDisk(requestDict);
            }
        }
    }

    /**
     * Returns an empty string for an empty map.
     */
    private String convertToString(HashMap<String, String> hashMap) {
        String result = "";
        for (String string : hashMap.keySet()) {
            result = result + ";;;" + string.toLowerCase() + "=" + hashMap.get(string);
        }
        return result;
    }

    private boolean isConfigured() {
        boolean configured = true;

        // Flight is not required.
        if (mAppName == null || mAppName.isEmpty() || mUid == null || mUid.isEmpty() || mVersion == null || mVersion.isEmpty()) {
            configured = false;

            if (mIsDebugLogEnabled) {
                Log.v(TAG, "Operation not completed! Configure KaSessionLogs first.");
            }
        }
        return configured;
    }

    private void clearCache(String currentVersion) {
        if (mCachedVersion == null || mCachedVersion.equals("")) {
            mCachedVersion = currentVersion;
            UserPreferences.setString(mContext, mPreferenceName, CACHED_APP_VERSION, currentVersion);
        }
    }

    private void onRequestSuccess(KaHttpRequest request) {
        // Frees a sending slot before sendCachedLogs checks the cap.
        --mActiveRequestLog;
        String reponseString = request.getResponseString();
        HashMap<String, String> requestDict = (HashMap<String, String>)request.getUserData();

        // A 200 reply still counts as failed unless its body parses to NoError; in that case the
        // entry stays cached.
        KaServerUtils.KaPlatformErrorCode errorCode = KaServerUtils.getErrorCode(reponseString);
        if (errorCode == KaServerUtils.KaPlatformErrorCode.NoError) {
            if (mIsDebugLogEnabled) {
                Log.v(TAG, "Successfully logged to server.");
            }
            // Removing the entry first keeps getOldestLogKey from choosing the log that just
            // succeeded.
            removeFromDisk(requestDict);
            sendCachedLogs();
        }
        else {
            if (mIsDebugLogEnabled) {
                Log.v(TAG, "Failed to log server, caching data to local disk.");
                saveToDisk(requestDict);
            }
        }
    }

    private void onRequestFail(KaHttpRequest request) {
        // The entry is already cached under its hash, so saveToDisk below leaves the map
        // unchanged.
        --mActiveRequestLog;

        if (mIsDebugLogEnabled) {
            Log.v(TAG, "Failed to log server, caching data to local disk.");
        }

        HashMap<String, String> requestDict = (HashMap<String, String>)request.getUserData();
        saveToDisk(requestDict);
    }

    private void saveToDisk(HashMap<String, String> userInfoDict) {
        String hash = userInfoDict.get("hash");
        // An existing hash is left untouched, so repeated saves of the same log keep its first
        // number and trigger no write. For example, with mSaveCtr at 5 a new entry is tagged "5"
        // and 6 is stored.
        if (mCachedRequests.get(hash) == null) {
            userInfoDict.put("mSaveCtr", "" + mSaveCtr);
            mCachedRequests.put(hash , userInfoDict);
            ++mSaveCtr;
            UserPreferences.setInt(mContext, mPreferenceName, SESSION_LOG_SAVE_CTR, mSaveCtr);
            // The writer gets a separate HashMap, so entries added to or removed from the
            // concurrent map afterwards do not change this write.
            HashMap<String, String> requests = new HashMap(mCachedRequests);

            saveCachedLogs(requests);
        }
    }

    private void removeFromDisk(HashMap<String, String> userInfoDict) {
        String hash = userInfoDict.get("hash");
        mCachedRequests.remove(hash);

        HashMap<String, String> requests = new HashMap(mCachedRequests);
        saveCachedLogs(requests);
    }

    private void loadCachedLogs() {
        if (mIsDebugLogEnabled) {
            Log.v(TAG, "Trying " + TAG);
        }

        // Starting from an empty map means that a missing or unreadable file, for which the
        // deserializer returns null, leaves no cached logs.
        mCachedRequests = new ConcurrentHashMap<>();

        HashMap<String, HashMap<String, String>> savedMap = KaSessionLogsDeserializer.deserialize(mContext, FILENAME);

        if (savedMap != null) {
            for (String key : savedMap.keySet()) {
                mCachedRequests.put(key, savedMap.get(key));
            }

            if (mIsDebugLogEnabled) {
                Log.v(TAG, "Done kaSessionLogs.");
            }
        }
    }

    private boolean mIsSaving;
    private boolean mSaveQueued;
    /**
     * Only one write runs at a time. A save asked for while one is running is queued; saved() then
     * writes the map as it then stands.
     */
    private void saveCachedLogs(HashMap<String, String> cachedLogs) {
        // mIsSaving is cleared only by saved(), which runs after the background write finishes.
        if (!mIsSaving) {
            mIsSaving = true;
            final HashMap<String, String> logs = cachedLogs;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    savingCachedLogs(logs);
                }
            };

            Thread thread = new Thread(r);
            thread.start();
        }
        else {
            // The passed map is dropped; saved() later writes a fresh copy of mCachedRequests.
            mSaveQueued = true;
            if (mIsDebugLogEnabled) {
                Log.v(TAG, "A saved file is queued..");
            }
        }
    }

    private void savingCachedLogs(HashMap<String, String> cachedLogs) {
        // Writes a clone of the snapshot, then posts saved() to the main looper so the saving
        // flags are cleared there.
        KaSessionLogsSerializer.serialize(mContext, FILENAME, cachedLogs.clone());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                saved();
            }
        };
        getMainHandler().post(runnable);
    }

    private String getOldestLogKey() {
        String lowestLogKey = null;
        // -1 marks that no counter has been seen yet.
        int lowestLog = -1;
        for (String key : ((AbstractMap<String, HashMap<String, String>>) mCachedRequests).keySet()) {
            HashMap<String, String> map = mCachedRequests.get(key);

            // An entry without mSaveCtr is returned at once. Otherwise the smallest counter wins:
            // tags 3, 1 and 2 pick the entry tagged 1, and an empty map gives null.
            if (map.get("mSaveCtr") == null) {
                lowestLogKey = key;
                break;
            }

            int saveCount = Integer.parseInt(map.get("mSaveCtr"));
            if (lowestLog == -1) {
                lowestLog = saveCount;
                lowestLogKey = key;
            }
            else {
                if (lowestLog > saveCount) {
                    lowestLog = saveCount;
                    lowestLogKey = key;
                }
            }
        }
        return lowestLogKey;
    }

    /**
     * Sends cached logs
     */
    private void sendCachedLogs() {
        String eAppName;
        String eUid;
        String eVersion;
        String eHash;
        String eLog;
        String eFlight;

        ArrayList<String> hashKeys = new ArrayList<>();
        // Snapshot of the keys, used only when getOldestLogKey returns null.
        ArrayList<String> keys = new ArrayList<>(((AbstractMap<String, HashMap<String, String>>) mCachedRequests).keySet());

        // Sends at most one log per call, and none when every slot is busy or the cache is empty.
        for (int i = 0; i < 1 && i < mSendingCap - mActiveRequestLog  && mCachedRequests.size() != 0; ++i) {
            String hashKey = getOldestLogKey();

            if (hashKey == null) {
                hashKey = keys.get(i);
            }

            HashMap<String, String> dict = mCachedRequests.get(hashKey);
            hashKeys.add(hashKey);

            eAppName = dict.get("appName");
            eUid = dict.get("uid");
            eVersion = dict.get("version");
            eHash = dict.get("hash");
            eLog = dict.get("log");
            eFlight = dict.get("flight");

            KaHttpRequest logRequest = new KaHttpRequest(LOG_URL, true);
            logRequest.setMethod(KaHttpRequest.KaHttpRequestMethod.POST);

            logRequest.addParameter("appName", eAppName);
            logRequest.addParameter("uid", eUid);
            logRequest.addParameter("version", eVersion);
            logRequest.addParameter("hash", eHash);
            logRequest.addParameter("log", eLog);
            logRequest.addParameter("flight", eFlight);

            // The user data omits mSaveCtr; the cached entry, matched by hash, keeps its original
            // tag.
            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("appName", eAppName);
            userInfo.put("uid", eUid);
            userInfo.put("version", eVersion);
            userInfo.put("hash", eHash);
            userInfo.put("log", eLog);
            userInfo.put("flight", eFlight);

            logRequest.setUserData(userInfo);

            EventListener logListener = new EventListener() {
                public void onEvent(Event event) {
                    KaHttpRequest request = (KaHttpRequest)event.getSource();
                    int responseCode = request.getResponseCode();

                    switch(responseCode) {

                        //HTTP_OK
                        case 200: {
                            onRequestSuccess(request);
                            break;
                        }

                        //Anything else
                        default: {
                            onRequestFail(request);
                            break;
                        }

                    }}};

            logRequest.addListener(logListener);
            // The entry stays cached until onRequestSuccess removes it.
            logRequest.start();
            ++mActiveRequestLog;
        }
    }

    private void saved() {
        // Runs on the main looper after a write ends; a queued request is served with the map as
        // it stands now.
        mIsSaving = false;
        if (mSaveQueued) {
            mSaveQueued = false;
            saveCachedLogs(new HashMap(mCachedRequests));
        }
    }

    private Handler getMainHandler() {
        if (mMainHandler == null) {
            // Created lazily from the context's main looper.
            mMainHandler = new Handler(mContext.getMainLooper());
        }
        return mMainHandler;
    }

    private void loadDefaults() {
        // Reads the id under mPreferenceName, so startSession must set that name first.
        mLogId = UserPreferences.getLong(mContext, mPreferenceName, LOG_ID);
    }

    private void increaseLog() {
        ++mLogId;
        // Each increment is persisted, so numbering continues across launches.
        UserPreferences.setLong(mContext, mPreferenceName, LOG_ID, mLogId);
    }
}
