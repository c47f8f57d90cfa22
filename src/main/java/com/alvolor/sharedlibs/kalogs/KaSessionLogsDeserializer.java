package com.alvolor.sharedlibs.kalogs;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

public class KaSessionLogsDeserializer {

    /**
     * Returns null when the file is missing, unreadable or not a HashMap, so callers must handle
     * null. The stream is closed either way.
     */
    public static HashMap<String, HashMap<String, String>> deserialize(Context context, String filename) {
        HashMap<String, HashMap<String, String>> object= null;

        try (FileInputStream fis = context.openFileInput(filename)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            object = (HashMap<String, HashMap<String, String>>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            Log.d("KaSsnLogDsrlzr", filename + " not found");
        } catch(Exception e) {
            Log.e("KaSsnLogDsrlzr", "KaSessionLogsDeserializer error loading : " + e.getMessage() + e.getStackTrace());
            e.printStackTrace();
        }

        return object;
    }
}
