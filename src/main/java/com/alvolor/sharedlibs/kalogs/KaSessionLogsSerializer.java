package com.alvolor.sharedlibs.kalogs;

import android.content.Context;

import com.alvolor.sharedlibs.utils.KaObjectSerializer;

import java.util.HashMap;

/**
 * Writes the cached session log requests in the form KaSessionLogsDeserializer reads.
 */
public class KaSessionLogsSerializer {
    public static void serialize(Context context, String filename, HashMap<String, HashMap<String, String>> object) {
        KaObjectSerializer.getSharedInstance().serialize(context, filename, object);
    }
}
