/*
 * Reads a string stored under a literal key, returning the given default when the key is absent.
 */
package com.belrolia.util;

import android.content.Context;

public class MCStringPreference extends MCBasePreference {
    
    public MCStringPreference(Context context, String keyName) {
        super(context, keyName);
    }
    
    public String getValue(String defaultValue) {
        return getPreference().getString(getKey(), defaultValue);
    }
    
}
