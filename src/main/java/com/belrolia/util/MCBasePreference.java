/*
 * Base for typed preference wrappers: it holds a context and a fixed key, and gives subclasses the
 * package's default-named shared preferences and an editor for them.
 */
package com.belrolia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @notice Extend this, to implement more specific preferences.
 */
public abstract class MCBasePreference {
    
    private Context prefContext;
    private String mKeyName;
    
    public MCBasePreference(Context context, int R_string_keyID) {
        this.prefContext = context;
        mKeyName = prefContext.getString(R_string_keyID);
    }
    
    protected MCBasePreference(Context context, String keyName) {
        this.prefContext = context;
        this.mKeyName = keyName;
    }
    
    public String getKey() {
        return mKeyName;
    }
    
    protected SharedPreferences.Editor getPrefEditor() {
        return getPreference().edit();
    }

    protected SharedPreferences getPreference() {
        // Uses the same file name and mode as PrefUtils.getPreference, so both read one store; the
        // store is fetched anew on each call and never cached.
        return prefContext.getSharedPreferences(prefContext.getPackageName() + "_preferences",
                Context.MODE_MULTI_PROCESS);
    }
    
}
