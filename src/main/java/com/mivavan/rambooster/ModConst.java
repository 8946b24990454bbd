/*
 * Holds two edition package-name constants and isXposedActive, which returns false
 * unconditionally.
 */
package com.mivavan.rambooster;

public class ModConst {
	public static final String PACKAGE_NAME_PRO = "com.belrolia.ramboosterpro";
	public static final String PACKAGE_NAME_FREE = "com.belrolia.rambooster";

    public static boolean isXposedActive() {
        return false;
    }
}
