/*
 * Collects analytics event logs and posts them to a log server, holding every unconfirmed request
 * in a hash-keyed cache that is also written to a file for retry. startSession sets the app name,
 * uid, version and flight that each request carries. logEventAsync formats an event, and
 * sendRequestLog signs it, then either posts it or only caches it. sendingCap limits the posts in
 * flight, which activeRequestLog and sendingHashes track. A NoError answer removes the entry and
 * sends the oldest remaining one, so the cache drains one request at a time. File writes run on a
 * background thread, one at a time, and finish on the main looper.
 */
package com.alvolor.sharedlibs.kaSesionLogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.kalogs.KaSessionLogsDeserializer;
import com.alvolor.sharedlibs.kalogs.KaSessionLogsSerializer;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import com.alvolor.sharedlibs.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KaSessionLogs {
    public static String LOG_URL = "QkRBQ0I0Q0E2NDIyRjREMEFEMzNGOTQwMTA4NEREQkYwMDJDNThERTEzQzI4ODFFMEM1NTFEOUUz\n                                                                       MzY2QTE3NkJGRjgzQ0NGRjE5RDFGMzUxQjIzMkQxNkRFNzg3M0FBMDVCQjk3MUI4MDAzNEQ3QjIw\n                                                                       RjU1RDVFOTQyREEzMDY=";
    public static String FILENAME = "kaSessionLogsv2.sav";
    public static String TAG = "KaSessionLogs";

    public boolean debugLogEnabled = false;
    /**
     * Maximum number of posts in flight at once. With the default 1, a new log is only cached
     * while another post still awaits its answer.
     */
    public int sendingCap = 1;

    /**
     * Number of posts awaiting an answer. It is raised before each post and lowered in
     * onRequestSuccess or onRequestFail.
     */
    private int activeRequestLog = 0;
    private Handler mMainHandler = null;

    private static KaSessionLogs sharedInstance = null;
    /**
     * Pending requests keyed by their hash. An entry stays here, and in the file, from its first
     * save until a NoError answer removes it.
     */
    protected ConcurrentHashMap<String, HashMap<String, String>> cachedRequests;
    /**
     * Set while a background write runs. saveQueued records that another write was asked for in
     * the meantime.
     */
    protected boolean isSaving;
    private boolean saveQueued;
    /** Hashes of the entries posted and not yet answered. */
    private final Set<String> sendingHashes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    protected String appName;
    protected String uid;
    protected String version;
    protected String flight;

    /**
     * Running id added to parameterised events and persisted under DEFAULTS_LOG_ID.
     */
    private long logId;
    /**
     * Next save order number. Each newly cached entry takes the current value as its saveCtr,
     * which getOldestLogKey uses to send entries oldest first.
     */
    private int saveCtr = 0;

    private SharedPreferences mSharedPref;
    private Context mContext;

    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.sessionlogsdefault";
    private static final String DEFAULTS_LOG_ID = "logId";
    private static final String DEFAULTS_SAVE_COUNTER = "SessionLogSaveCtr";

    /**
     * Creates one shared instance on first use. The context from the first call is kept, and later
     * contexts are ignored.
     */
    public static KaSessionLogs getSharedInstance(Context context){
        if (sharedInstance == null) {
            sharedInstance = new KaSessionLogs(context);
        }
        return sharedInstance;
    }

    public KaSessionLogs(Context context) {
        mContext = context;
        loadCachedLogs();
        if( cachedRequests == null ){
            cachedRequests = new ConcurrentHashMap<>();
        }
        mSharedPref = mContext.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        debugLogEnabled = false;
        saveCtr = mSharedPref.getInt(DEFAULTS_SAVE_COUNTER, 0);

        // A stored 0 falls back to the value kept in UserDefaults under the same key.
        if(saveCtr == 0){
            saveCtr = UserDefaults.getInt(DEFAULTS_SAVE_COUNTER);
        }

    }

    /**
     * Starts a logging session with the given configuration.
     * @param appName
     * @param uid
     * @param version
     * @param flight
     */
    public void startSession(String appName, String uid, String version, String flight) {
        // Reloads logId from preferences so that ids continue from the last persisted value.
        loadDefaults();
        this.appName = appName;
        this.uid = uid;
        this.version = version;
        this.flight = flight;

        if(debugLogEnabled){
            Log.v(TAG, "Session started.");
        }
    }

    /**
     * Asynchronous call to log an event.
     * @param eventName
     * @param category
     */
    public void logEventAsync(String eventName, String category) {
        if (!isConfigured()) {
            return;
        }
        if( debugLogEnabled ){
            Log.v(TAG,"Logging event: " + eventName);
        }
        // Spaces are stripped and the text is lowercased: eventName "Buy Item" in category "My
        // Shop" gives "event_category=myshop;;;event_name=buyitem".
        eventName = eventName.replaceAll(" ", "").toLowerCase();

        String log = String.format("event_category=%s;;;event_name=%s",
                category.replaceAll(" ", "").toLowerCase(),
                eventName);
        sendRequestLog(log);
    }

    /**
     * Asynchronous call to log an event with a dictionary of parameters
     * @param eventName
     * @param category
     * @param params
     */
    public void logEventAsync(String eventName, String category, HashMap<String, String> params) {
        if (!isConfigured()) {
            return;
        }

        if( debugLogEnabled ){
            Log.v(TAG,"Logging event: " + eventName);
        }

        // logId is incremented and persisted first, so a stored id of 4 tags this event as
        // logid=5. This put changes the caller's params map.
        increaseLog();
        params.put("logid", Long.toString(logId));

        String eventString = "";
        eventName = eventName.replaceAll(" ", "").toLowerCase();

        eventString += String.format("event_category=%s;;;event_name=%s",
                category.replaceAll(" ", "").toLowerCase(),
                eventName);

        String paramString = convertToString(params);
        eventString += paramString;

        sendRequestLog(eventString);
    }

    private void sendRequestLog( String log ){
        if (!isConfigured()) {
            return;
        }

        if( debugLogEnabled ){
            Log.v(TAG,"Log data: " + log);
        }

        // All spaces are removed from the whole log, parameter values included, before it is
        // hashed and sent.
        String cLog = log.replaceAll(" ", "");
        String uidHash = KaServerUtils.md5( uid );

        ArrayList<String> hashParts = new ArrayList<>();
        hashParts.add(uidHash);
        hashParts.add(appName);
        hashParts.add(flight);
        hashParts.add(cLog);
        hashParts.add(uid);
        hashParts.add(version);

        // The hash is the md5 of md5(uid), appName, flight, log, uid and version joined in that
        // order. It is also the cache key, so identical data sent while an entry is still cached
        // maps to that same entry.
        String hash = KaServerUtils.md5( hashParts );

        final HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put( "appName", appName );
        requestParams.put( "uid", uid );
        requestParams.put( "version", version );
        requestParams.put( "hash", hash );
        requestParams.put( "log", cLog );
        requestParams.put( "flight", flight );

        // While older entries are cached, the new request is only cached, and the oldest cached
        // entry is sent instead, so sending follows saveCtr order.
        if( cachedRequests.size() > 0 ){
            //still got items in cached array. continue
            sendCachedLogs();
            saveToDisk(requestParams);
        }
        else {
            // A slot is free when fewer than sendingCap posts are in flight. With sendingCap 1 and
            // none active, the request is posted at once.
            if( activeRequestLog < sendingCap ){
                //run immediately
                activeRequestLog ++;
                // Marking the hash as in flight stops getOldestLogKey and sendCachedLogs from
                // posting this entry a second time.
                sendingHashes.add(hash);

                KaHttpRequestLoopJ.post(LOG_URL, true, requestParams, new KaHttpRequestLoopJ.KaHttpRequestStringResponseHandler() {
                    @Override
                    public void onHttpRequestComplete(boolean success, int statusCode, String response, Object userData) {
                        if (success && statusCode == 200) {
                            onRequestSuccess( response, requestParams );
                        } else {
                            onRequestFail( requestParams );
                        }
                    }
                });
                // The request is cached even though it was just posted, so the log survives a
                // failed post or an app exit until a NoError answer removes it.
                saveToDisk(requestParams);
            }
            else{
                // save to disk
                saveToDisk(requestParams);
            }
        }
    }

    /**
     * Builds ";;;key=value" for each entry, lowercasing the key and leaving the value unchanged,
     * in HashMap iteration order. {"Level":"3"} gives ";;;level=3", and an empty map gives "".
     */
    private String convertToString(HashMap<String, String> dictionary){
        String paramString = "";
        for (String key : dictionary.keySet()) {
            paramString +=  ";;;" + key.toLowerCase() + "="
                    + dictionary.get(key);
        }

        return paramString;
    }

    /**
     * appName, uid and version must each be non-null and non-empty; flight is not checked.
     */
    private boolean isConfigured(){
        boolean configured = true;
        if( appName == null || appName.isEmpty() ||
            uid == null || uid.isEmpty() ||
            version == null || version.isEmpty() ){
            configured = false;
            if( debugLogEnabled ){
                Log.v(TAG, "Operation not completed! Configure KaSessionLogs first.");
            }
        }

        return configured;
    }

    /**
     * Every 200 answer lands here. Only a response that getErrorCode reads as NoError removes the
     * entry and starts the next cached send.
     */
    private void onRequestSuccess( String response, HashMap requestParams ){
        activeRequestLog --;
        sendingHashes.remove(requestParams.get("hash"));

        KaServerUtils.KaPlatformErrorCode errorCode = KaServerUtils.getErrorCode(response);
        if( errorCode == KaServerUtils.KaPlatformErrorCode.NoError ){
            if( debugLogEnabled ){
                Log.v(TAG, "Successfully logged to server.");
            }
            removeFromDisk( requestParams );

            sendCachedLogs();
        }
        else{
            if( debugLogEnabled ){
                Log.v(TAG, "Failed to log server, caching data to local disk.");

                saveToDisk(requestParams);
            }
        }
    }

    /**
     * The slot is freed and the entry kept. saveToDisk adds nothing when the hash is already
     * cached, so the entry keeps its stored saveCtr.
     */
    private void onRequestFail( HashMap requestParams ){
        activeRequestLog --;
        sendingHashes.remove(requestParams.get("hash"));

        if( debugLogEnabled ){
            Log.v(TAG, "Failed to log server, caching data to local disk.");
        }
        saveToDisk(requestParams);
    }

    /**
     * Save logs to disk
     * @param dictionary
     */
    private void saveToDisk( HashMap<String, String> dictionary ){
        String hash = dictionary.get("hash");

        // Only a hash not yet cached is stored; a repeat leaves the first entry and its saveCtr as
        // they are.
        if( cachedRequests.get(hash) == null ){
            // The counter is written into the entry itself, so the order survives a reload from
            // the file.
            dictionary.put("saveCtr", "" + saveCtr);
            cachedRequests.put(hash, dictionary);
            saveCtr++;
            mSharedPref.edit().putInt(DEFAULTS_SAVE_COUNTER, saveCtr).apply();
            // The writer gets its own copy of the outer map, so later additions to or removals
            // from cachedRequests do not change the map being written.
            saveCachedLogs( new HashMap<>(cachedRequests) );
        }
    }

    private void removeFromDisk(HashMap<String, String> dictionary) {
        String hash = dictionary.get("hash");
        cachedRequests.remove(hash);
        saveCachedLogs(new HashMap<>(cachedRequests));
    }

    private void loadCachedLogs(){
        if( debugLogEnabled ){
            Log.v(TAG, "Trying KaSessionLogs");
        }
        // The cache starts empty, so a null result from deserialize leaves an empty cache.
        cachedRequests = new ConcurrentHashMap<>();

        HashMap data = KaSessionLogsDeserializer.deserialize( mContext, FILENAME );
        if( data == null ){
            return;
        }
        Set keys = data.keySet();
        for (Object key : keys) {
            String sKey = (String) key;
            HashMap<String, String> content = (HashMap<String, String>) data.get(sKey);
            cachedRequests.put(sKey, content);
        }

        if( debugLogEnabled ){
            Log.v(TAG, "Done kaSessionLogs.");
        }
    }

    private void saveCachedLogs(final HashMap<String, HashMap<String, String>> logs){
        // Only one write runs at a time. A call made while isSaving is set is queued, and saved()
        // then writes the map as it stands.
        if (!isSaving) {
            isSaving = true;
            // The write runs off the calling thread. savingCachedLogs then posts saved() to the
            // main looper, where isSaving is cleared.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    savingCachedLogs(logs);
                }
            }).start();
        }
        else{
            saveQueued = true;
            if( debugLogEnabled ){
                Log.v(TAG,"A saved file is queued..");
            }
        }
    }

    private void savingCachedLogs(HashMap<String, HashMap<String, String>> logs){
        HashMap<String, HashMap<String, String>> cloned = (HashMap<String, HashMap<String, String>>) logs.clone();
        KaSessionLogsSerializer.serialize(mContext, FILENAME, cloned);

        Runnable method = new Runnable() {
            @Override
            public void run() {
                saved();
            }
        };
        getMainHandler().post(method);
    }

    /**
     * Returns the cache key with the smallest saveCtr among entries not in flight. With saveCtr
     * values 7 and 3, it returns the key holding 3. It returns null when every entry is in flight
     * or the cache is empty.
     */
    private String getOldestLogKey(){
        Set<String> keys = cachedRequests.keySet();
        int minIndex = -1;
        String key = null;

        for (String oKey : keys) {
            // An entry already posted is not picked again until its answer comes.
            if( sendingHashes.contains(oKey) ){
                continue;
            }
            HashMap<String, String> request = cachedRequests.get(oKey);

            if( request.get("saveCtr") == null ){
                // entry saved without a counter is taken first
                key = oKey;
                break;
            }

            int sCtr = Integer.parseInt(request.get("saveCtr"));

            if( minIndex == -1 || minIndex > sCtr ){
                minIndex = sCtr;
                key = oKey;
            }
        }
        return key;
    }

    private void sendCachedLogs(){
        ArrayList<String> removeKeys = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>(cachedRequests.keySet());

        // Sends only when a slot is free; with sendingCap 1 this needs activeRequestLog to be 0.
        // Each call sends one entry, and the next goes out from onRequestSuccess.
        if( 1 <= sendingCap - activeRequestLog ){
            if( cachedRequests.size() == 0 ){
                return;
            }

            final String key = getOldestLogKey();
            // With no eligible key the first key is tried, and the sendingHashes check below then
            // stops the send.
            String oKey = (key == null) ? keys.get(0) : key;
            final HashMap<String, String> request = cachedRequests.get( oKey );
            if( request == null || sendingHashes.contains(oKey) ){
                return;
            }
            removeKeys.add(oKey);

            String appName = request.get("appName");
            String uid = request.get("uid");
            String version = request.get("version");
            String hash = request.get("hash");
            String log = request.get("log");
            String flight = request.get("flight");

            // Only the six request fields are copied, leaving out saveCtr, so the server receives
            // the same parameters as in the first post.
            final HashMap<String, String> requestDict = new HashMap<>();
            requestDict.put("appName", appName);
            requestDict.put("uid", uid);
            requestDict.put("version", version);
            requestDict.put("hash", hash);
            requestDict.put("log", log);
            requestDict.put("flight", flight);

            activeRequestLog ++;
            sendingHashes.add(oKey);

            KaHttpRequestLoopJ.post(LOG_URL, true, requestDict, new KaHttpRequestLoopJ.KaHttpRequestStringResponseHandler() {
                @Override
                public void onHttpRequestComplete(boolean success, int statusCode, String response, Object userData) {
                    if (success && statusCode == 200) {
                        onRequestSuccess( response, requestDict );
                    } else {
                        onRequestFail( requestDict );
                    }
                }
            });
        }
    }

    /**
     * Runs on the main looper after a write. A write asked for meanwhile is replayed with the
     * cache as it now stands, not with the map passed at that time.
     */
    private void saved(){
        isSaving = false;
        if (saveQueued) {
            saveQueued = false;
            saveCachedLogs(new HashMap<>(cachedRequests));
        }
    }

    private Handler getMainHandler(){
        if( mMainHandler == null ){
            mMainHandler = new Handler( mContext.getMainLooper() );
        }
        return mMainHandler;
    }

    /**
     * A stored 0 falls back to UserDefaults, as saveCtr does in the constructor.
     */
    private void loadDefaults(){
        logId = mSharedPref.getLong(DEFAULTS_LOG_ID, 0);
        if(logId == 0){
            logId = UserDefaults.getLong(DEFAULTS_LOG_ID);
        }
    }

    private void increaseLog(){
        logId += 1;
        mSharedPref.edit().putLong(DEFAULTS_LOG_ID, logId).apply();
    }
}
