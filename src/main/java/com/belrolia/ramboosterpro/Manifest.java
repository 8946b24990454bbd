/*
 * Exposes the custom QUICK_BAR permission name as a string constant.
 */
package com.belrolia.ramboosterpro;

public final class Manifest {
  public static final class permission {
    public static final String QUICK_BAR="com.belrolia.QUICK_BAR";
  }
}
