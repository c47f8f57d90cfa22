/*
 * Connects Unity calls to the shared session logger and crash logger. initPlugin must run first.
 * It starts a session with the app name, device id, version and flight, then gives the crash
 * logger the same values and the shared serializer, and then sends its queued logs. Both logEvent
 * overloads queue events asynchronously on the session logger fetched through the current Unity
 * activity. The three-argument form first turns a JSON object string into a string map and adds
 * device fields.
 */
package com.alvolor.unityplugin.kalogs;

import android.os.Build;
import android.util.Log;

import com.alvolor.sharedlibs.crashlogger.KaCrashLogger;
import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;
import com.alvolor.sharedlibs.utils.KaObjectSerializer;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KaLogsPlugin {
	private static final String TAG = "KaLogsPlugin";

    public static void initPlugin(
            final String appName, final String udid, final String version, String flight)
    {
        Log.e(TAG, "initPlugin: appName="+appName + ",version="+version + ",udid="+udid + ",flight="+flight);

        // init logs
        KaSessionLogs.getSharedInstance(UnityPlayer.currentActivity).startSession(appName, udid, version, flight);

        // init crashlogger
        KaCrashLogger.getSharedInstance().setContext(UnityPlayer.currentActivity);
        KaCrashLogger.getSharedInstance().setAppPackageName(appName);
        KaCrashLogger.getSharedInstance().setAppVersionName(version);
        KaCrashLogger.getSharedInstance().setDeviceId(udid);
        KaCrashLogger.getSharedInstance().setSerializer(KaObjectSerializer.getSharedInstance());
        KaCrashLogger.getSharedInstance().sendQueuedLogs();
    }
    
      public static void logEvent(final String name, final String category)
      {
          KaSessionLogs.getSharedInstance(UnityPlayer.currentActivity).logEventAsync(name, category);
      }
      
      public static void logEvent(final String name, final String category, final String extra)
      {
          HashMap<String,String> msg = new HashMap<String,String>();
          try {
              JSONObject jsonObject = new JSONObject(extra);
              Iterator<String> keys = jsonObject.keys();
              
              while (keys.hasNext()) {
                  String key = keys.next();
                  msg.put(key,jsonObject.getString(key));
              }
          }
          catch (JSONException e1) {
              // Bad JSON is only printed. Keys read before the failure stay in the map, and the
              // event is still sent with the device fields.
              e1.printStackTrace();
          }
          msg.put("device", Build.MODEL);
          // The OS release is stored under the key "ios", next to the model.
          msg.put("ios", Build.VERSION.RELEASE);
          KaSessionLogs.getSharedInstance(UnityPlayer.currentActivity).logEventAsync(name, category,msg); 
      }
}
