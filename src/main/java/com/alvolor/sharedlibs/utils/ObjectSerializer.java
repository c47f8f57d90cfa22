package com.alvolor.sharedlibs.utils;

import android.content.Context;

/**
 * Keeps an object in a file of the app's storage.
 */
public interface ObjectSerializer {
    void serialize(Context context, String filename, Object object);

    /**
     * Returns null when the file is missing or cannot be read.
     */
    Object deserialize(Context context, String filename);
}
