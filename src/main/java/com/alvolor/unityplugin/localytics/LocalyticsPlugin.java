/*
 * Connects Localytics analytics to the Unity app and keeps plugin settings in a named preference
 * store. onApplicationCreate reads the API key from that store and integrates Localytics with it,
 * or without a key when the stored value is empty. It then sets the customer id from the Android
 * ID and sets custom dimension 12 to "0". The tagEvent overloads forward events and turn a JSON
 * object string into an attribute map. setPreferenceString writes keys such as "ApiKey", which a
 * later onApplicationCreate reads.
 */
package com.alvolor.unityplugin.localytics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.alvolor.sharedlibs.UserPreferences;
import com.localytics.android.Localytics;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalyticsPlugin {
    public static final String PREFS_NAME = "LocalyticsData";

    private static final String TAG = "LocalyticsPlugin";

    public static void onApplicationCreate(Application app) {
        String apiKey = UserPreferences.getString(app.getApplicationContext(), PREFS_NAME, "ApiKey",  "YOUR_LOCALYTICS_APP_KEY");
        // An empty stored key uses the integration without a key. A missing key yields the
        // placeholder default, and that default is passed on as the key.
        if (apiKey.equals("")) {
            Localytics.autoIntegrate(app);
        } else {
            Localytics.autoIntegrate(app, apiKey);
        }

        setCustomerId(app);
        
        setCustomDimension(12, "0");
    }

    private static void setCustomerId(Application app) {
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        Localytics.setCustomerId(androidId); 
    }    
  
    public static void tagEvent(String eventName) {
        Localytics.tagEvent(eventName);
    }
  
    public static void tagEvent(String eventName, String attributes) {
        Map<String, String> attributesMap = new HashMap<String,String>();
         try {
         JSONObject jsonObject = new JSONObject(attributes);
         Iterator<String> keys = jsonObject.keys();
        
         while( keys.hasNext() ){
           String key = keys.next();
           attributesMap.put(key, jsonObject.getString(key));
         }
        } catch (JSONException e1) {
          // Bad JSON is only printed. The event still goes out with the attributes read before the
          // failure, which may be none.
          e1.printStackTrace();
        }     
         Localytics.tagEvent(eventName, attributesMap);

    }
  
    public static void tagEvent(String eventName, String attributes, long customerLTV){
         // Tag the event along with some custom attributes
        Map<String, String> attributesMap = new HashMap<String,String>();
         try {
         JSONObject jsonObject = new JSONObject(attributes);
         Iterator<String> keys = jsonObject.keys();
        
         while( keys.hasNext() ){
           String key = keys.next();
           attributesMap.put(key, jsonObject.getString(key));
         }
        } catch (JSONException e1) {
          e1.printStackTrace();
        }     
         // Parses attributes the same way as the two-argument overload and passes customerLTV
         // along with the event.
         Localytics.tagEvent(eventName, attributesMap,customerLTV);
 
       }

    public static void onNewIntent(Activity activity, Intent intent) {
        Localytics.onNewIntent(activity, intent);
    }

    public static void setPreferenceString(String key, String value) {
        UserPreferences.setString(UnityPlayer.currentActivity, PREFS_NAME, key, value);
    }

    /**
     * Uses the current Unity activity as the context, so it needs a running activity, unlike
     * onApplicationCreate, which uses the Application.
     */
    public static String getPreferenceString(String key) {
        return UserPreferences.getString(UnityPlayer.currentActivity, PREFS_NAME, key);
    }

    public static void setCustomDimension(int key, String value) {
        Localytics.setCustomDimension(key, value);
    }
}
