/*
 * Shared helpers for showing dates and times, getting the Firebase token, hashing requests,
 * building URLs and tagged logging. init sets the context, log tag and time format that
 * formatTime, requestFirebaseToken and the log methods read, so it must run before them.
 * computeHash flattens a JSONObject into a string map and signs it with the app key, which is what
 * SocketIoHelper relies on for every socket payload.
 */
package com.alvolor.helpchatter;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.DateFormat;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.lib.core.reporting.EventLogger;

public class HelpchatterUtils {
    private static HelpchatterUtils instance;

    private SimpleDateFormat timeFormat;
    private Context context;
    private String logTag;

    public interface TokenCallback {
        void onTokenReceived(String token);
    }

    public static HelpchatterUtils getInstance(){
        if (instance == null) {
            instance = new HelpchatterUtils();
        }

        return instance;
    }

    /**
     * Compares year and day of year in the device's default time zone, so two instants a minute
     * apart across local midnight are different days.
     */
    public boolean isSameDay(long timeStamp1, long timeStamp2)
    {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(new Date(timeStamp1));

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(timeStamp2));

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Walks the running processes and returns true only for one named exactly packageName at
     * foreground importance; a null list gives false.
     */
    public boolean isAppInForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the h:mm a pattern from init: 14:05 local time gives 2:05 PM.
     */
    public String formatTime(long time)
    {
        return timeFormat.format(new Date(time));
    }

    /**
     * Returns Today or Yesterday by comparing local calendar days, and otherwise the full weekday,
     * month name, two-digit day and year.
     */
    public String formatRelativeDate(long timeStamp) {
        Calendar messageDate = Calendar.getInstance();
        messageDate.setTime(new Date(timeStamp));

        Calendar currentDate = Calendar.getInstance();

        if (currentDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
                && currentDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)){
            return "Today";
        }
        else {
            // Working on a clone keeps currentDate intact, and Calendar.add rolls the year, so on
            // the first day of a year the last day of the previous year still matches.
            Calendar yesterday = (Calendar) currentDate.clone();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if (yesterday.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
                    && yesterday.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)) {
                return "Yesterday";
            }
            else {
                return DateFormat.format("EEEE MMMM dd, yyyy", messageDate).toString();
            }
        }
    }

    /**
     * With Play Services available, the token arrives later through InstanceIdListener; without
     * it, the callback runs at once on the calling thread with the stored token.
     */
    public void requestFirebaseToken(final TokenCallback callback)
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int statusCode = apiAvailability.isGooglePlayServicesAvailable(context);

        if (statusCode == ConnectionResult.SUCCESS)
        {
            //Has Google Play Services, get new token.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new InstanceIdListener(this, callback));
        }
        else
        {
            //No Google Play Services, use the stored token.
            callback.onTokenReceived(Helpchatter.getInstance().firebaseToken);
        }
    }

    /**
     * Each value is read back with getString, so numbers are hashed as text: a sid of 42 becomes
     * "42". An empty object has no names array, so at least one key is expected. A JSONException
     * stops the loop and the keys collected so far are hashed.
     */
    public String computeHash(JSONObject jsonObject) {
        HashMap<String,String> hashMap = new HashMap<String,String>();
        JSONArray jsonArray = jsonObject.names();
        try {
            for (int i=0; i<jsonArray.length(); i++ ) {
                String key = jsonArray.getString(i);
                String value = jsonObject.getString(key);
                hashMap.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Signs with Helpchatter.getAppKey() rather than any key held by ApiClient.
        return KaServerUtils.generateHashWithPrivateKey(hashMap, Helpchatter.getAppKey());
    }

    /**
     * Adds ? when the map is not empty and joins key=value pairs with &, inserting values as
     * given. Example: {a=1, b=2} with asset /x gives /x?a=1&b=2.
     */
    public String buildUrl(HashMap<String,String> dataMap, String asset) {

        String paramString = "";

        if (dataMap.size() > 0) {
            paramString += "?";
        }

        for (String key : dataMap.keySet()) {

            String value = dataMap.get(key);

            // After the first pair paramString is longer than "?", so each later pair gets a
            // leading &.
            if (!paramString.equals("?"))
                paramString += "&";

            paramString += (key + "=" + value);
        }

        return asset + paramString;
    }

    public void init(Context context, String logTag)
    {
        this.context = context;
        this.logTag = logTag;
        // The US locale keeps the AM and PM text in English whatever the device language.
        this.timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    }

    public void logInfo(String subTag, String value )
    {
        // The tag is logTag and subTag joined by a semicolon.
        EventLogger.getInstance().info( logTag + ";" + subTag, value);
    }

    public void logError(String subTag, String value, Exception ex )
    {
        EventLogger.getInstance().error( logTag + ";" + subTag, value, ex);
    }

    public void logDebug(String value)
    {
        // Debug logging is disabled.
    }
}
