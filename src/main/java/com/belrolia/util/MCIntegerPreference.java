/*
 * Stores and reads one integer under the key the base class resolves, writing through its editor
 * with a synchronous commit and reading with a caller-supplied default.
 */
package com.belrolia.util;

import android.content.Context;

public class MCIntegerPreference extends MCBasePreference {

    public MCIntegerPreference(Context context, int keyId) {
        super(context, keyId);
    }

    public MCIntegerPreference(Context context, String keyName) {
        super(context, keyName);
    }

    public void setValue(Integer value) {
        // A null value fails on unboxing before anything is written.
        getPrefEditor().putInt(getKey(), value).commit();
    }

    public Integer getValue(Integer defaultValue) {
        return getPreference().getInt(getKey(), defaultValue);
    }

}
