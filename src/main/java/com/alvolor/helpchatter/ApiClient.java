/*
 * Builds signed GET requests to the chat server's API and runs them on one Volley queue held by
 * the process-wide singleton. init must run first, because it sets the base URL, the identity
 * fields and the queue that sendRequest and fetchIpAddress both use, and it starts the public IP
 * lookup. Each API method puts its parameters in a map, adds a hash made with hashKey over those
 * parameters, and passes the map to sendRequest, which turns it into a query string.
 * sendDeviceInfo collects device, app and user details into JSON and sends them through
 * updateUser.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lib.common.core.device.DeviceId;

public class ApiClient {

    public interface ApiCallback {
        void onResult(boolean success, String message);
    }

    private Context context;
    private String baseUrl;
    private String bundleId;
    private String deviceId;
    private String hashKey;
    private String userName;
    private RequestQueue queue;
    /**
     * Starts as an empty string and is read through getIpAddress, which SocketIoHelper signs and
     * sends with its socket info.
     */
    String ipAddress = "";

    /**
     * init appends its fixed list of network failure texts here each time it is called.
     */
    List<String> networkErrors = new ArrayList<String>();

    private static ApiClient instance;

    /**
     * Creates the shared client on the first call and returns the same object after that; its
     * fields stay unset until init runs.
     */
    public static ApiClient getInstance()
    {
        if(instance == null)
        {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The chat server's address: the system property "helpchatter.server", else the service host.
     */
    static String serverAddress() {
        return System.getProperty("helpchatter.server", "https://www.service-host.example");
    }

    /**
     * Joins baseUrl and the function path, adds params as a query string and queues a GET. The
     * response listener and the error listener both get this client and the caller's callback, so
     * the outcome reaches the callback through them. queue must already exist, which means init
     * has run.
     */
    private void sendRequest(HashMap<String, String> params, String functionName, final ApiCallback callback) {

        String url = baseUrl + "/" + functionName;
        // Example: function deviceApp/getAppInfo gives
        // <server>/api/deviceApp/getAppInfo?bundleId=X&hash=Y, with the keys in HashMap iteration
        // order.
        String reproUrl = HelpchatterUtils.getInstance().buildUrl(params, url);
        HelpchatterUtils.getInstance().logDebug("reproUrl = " + reproUrl);

        StringRequest request = new StringRequest(Request.Method.GET, reproUrl,
                new ResponseCallbackListener(this, callback),
                new ErrorCallbackListener(this, reproUrl, callback));

        // The one queue is built by the first init.
        queue.add(request);
    }

    /**
     * Stores the identity and the key, takes the base URL from serverAddress, and creates the
     * Volley queue only on the first call so later calls reuse it.
     */
    public void init(Context context, String bundleId, String hashKey, String userName) {
        baseUrl = serverAddress() + "/api";
        this.context = context;
        this.bundleId = bundleId;
        deviceId = DeviceId.getUdid();
        this.hashKey = hashKey;
        this.userName = userName;

        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }

        // Must follow the queue creation above, because fetchIpAddress adds its request straight
        // to queue.
        fetchIpAddress();

        networkErrors.add("Unable to resolve host");
        networkErrors.add("Failed to connect to www.service-host.example");
        networkErrors.add("Connection timed out");
        networkErrors.add("Software caused connection abort");
        networkErrors.add("Connection closed by peer");
        networkErrors.add("Connection reset by peer");
        networkErrors.add("Connection refused");
        networkErrors.add("Network is unreachable");
        networkErrors.add("Cannot retry due to connection time");
        networkErrors.add("No route to host");
        networkErrors.add("com.android.volley.TimeoutError");

    }

    /**
     * Only requests built after this call, such as sendDeviceInfo, pick up the new name.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;

    }

    public void getAppInfo(ApiCallback callback)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);

        // The hash is computed before it is put into the map, so it covers only the other
        // parameters; every API method here keeps this order.
        String hash = KaServerUtils.generateHashWithPrivateKey(params, hashKey);
        params.put("hash", hash);
        sendRequest(params, "deviceApp/getAppInfo", callback);
    }

    /**
     * startTimestamp is signed and sent as the same decimal string.
     */
    public void getNewMessages(long startTimestamp, ApiCallback callback)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("startTimestamp", String.valueOf(startTimestamp));

        String hash = KaServerUtils.generateHashWithPrivateKey(params, hashKey);
        params.put("hash", hash);
        sendRequest(params, "deviceChat/getNewMessages", callback);
    }

    public void getOldMessages(long timestamp, ApiCallback callback)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("timestamp", String.valueOf(timestamp));

        String hash = KaServerUtils.generateHashWithPrivateKey(params, hashKey);
        params.put("hash", hash);
        sendRequest(params, "deviceChat/getOldMessages", callback);
    }


    public void sendBasicDeviceInfo(ApiCallback callback) {
        sendDeviceInfo(null, callback);
    }

    /**
     * The hash covers the raw metaData, and the value is then replaced with its UTF-8 URL-encoded
     * form, because buildUrl inserts values as given. If encoding throws, nothing is sent and the
     * callback is never called.
     */
    public void updateUser(String metaData, ApiCallback callback)
    {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("metaData", metaData);

            String hash = KaServerUtils.generateHashWithPrivateKey(params, hashKey);
            params.put("hash", hash);
            params.remove("metaData");

            // Example: {"a":"b"} is hashed as it is but sent as %7B%22a%22%3A%22b%22%7D.
            String encodeMetaData = URLEncoder.encode(metaData, "UTF-8");
            params.put("metaData", encodeMetaData);
            sendRequest(params, "user/updateUser", callback);
        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }


    }

    /**
     * chatSurvey and messageTime both go into the signed parameters as decimal strings.
     */
    public void rateConversation(int chatSurvey, long messageTime, ApiCallback callback)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("messageTime", String.valueOf(messageTime));
        params.put("chatSurvey", String.valueOf(chatSurvey));

        String hash = KaServerUtils.generateHashWithPrivateKey(params, hashKey);
        params.put("hash", hash);
        sendRequest(params, "deviceChat/ratingConversation", callback);
    }

    /**
     * Builds JSON with the model, the OS release and SDK level, the app versionName, the fixed hv
     * and debug strings and userName. It nests customMetaData when one is given, adds the stored
     * Firebase token, and passes the text to updateUser on the shared instance.
     */
    public void sendDeviceInfo(Map<String, String> customMetaData, ApiCallback callback)
    {
        String model = Build.MODEL;
        // Example: release 13 with SDK 33 gives os "13_33".
        String os = Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
        // Stays empty if the package lookup below fails.
        String appVersion = "";
        String hv = "1.0.2.8";
        String debug = "0";


        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject deviceInfoJson = new JSONObject();
        try {
            deviceInfoJson.put("deviceModel", model);
            deviceInfoJson.put("os", os);
            deviceInfoJson.put("appVersion", appVersion);
            deviceInfoJson.put("hv", hv);
            deviceInfoJson.put("name", userName);
            deviceInfoJson.put("debug", debug);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null map leaves the customMetaData key out; an empty map sends an empty object.
        if(customMetaData != null)
        {
            JSONObject customJSON = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : customMetaData.entrySet()) {
                    customJSON.put(entry.getKey(), entry.getValue());
                }

                deviceInfoJson.put("customMetaData", customJSON);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

        }

        if( Helpchatter.getInstance().firebaseToken != "" )
        {
            try
            {
                deviceInfoJson.put("firebaseId", Helpchatter.getInstance().firebaseToken);
            }
            catch( Exception e)
            {
                e.printStackTrace();
            }
        }

        // Goes through the singleton, which is this same object whenever this client came from
        // getInstance.
        ApiClient.getInstance().updateUser(deviceInfoJson.toString(), callback);
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    /**
     * Queues a GET to the ipify service, and its plain-text reply goes to SaveResponseListener.
     * The error listener is null, so Volley drops failures and ipAddress stays as it was.
     */
    public void fetchIpAddress()
    {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://api.ipify.org",
                new SaveResponseListener(this), null );
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

}
