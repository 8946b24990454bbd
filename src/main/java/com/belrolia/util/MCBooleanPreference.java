/*
 * Reads a boolean stored under a key that comes from a string resource.
 */
package com.belrolia.util;

import android.content.Context;

public class MCBooleanPreference extends MCBasePreference {
    
    public MCBooleanPreference(Context context, int R_string_keyID) {
        super(context, R_string_keyID);
    }
    
    /**
     * A null default throws NullPointerException when it is unboxed for getBoolean.
     */
    public Boolean getValue(Boolean defaultValue) {
        return getPreference().getBoolean(getKey(), defaultValue);
    }
    
}
