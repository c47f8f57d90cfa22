/*
 * Writes an object with Java serialization to a private file and reads it back, logging failures
 * instead of throwing. One lazily created instance is shared.
 */
package com.alvolor.sharedlibs.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization into private files of the app's storage.
 */
public class KaObjectSerializer implements ObjectSerializer {
    private static final String TAG = "KaObjectSerializer";

    private static KaObjectSerializer sharedInstance = null;

    public static KaObjectSerializer getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KaObjectSerializer();
        }
        return sharedInstance;
    }

    @Override
    public void serialize(Context context, String filename, Object object) {
        // MODE_PRIVATE replaces any earlier file of that name; an object that is not Serializable
        // fails here and is only logged.
        try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            oos.writeObject(object);
        } catch (Exception e) {
            Log.e(TAG, "error saving " + filename, e);
        }
    }

    @Override
    public Object deserialize(Context context, String filename) {
        try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(filename))) {
            // The caller must cast the result and handle null, which comes back on any failure.
            return ois.readObject();
        } catch (FileNotFoundException e) {
            // A missing file is expected before the first save, so it is logged at debug level
            // only.
            Log.d(TAG, filename + " not found");
        } catch (Exception e) {
            Log.e(TAG, "error loading " + filename, e);
        }
        return null;
    }
}
