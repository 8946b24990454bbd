package com.belrolia.ramboosterpro;

public final class BuildConfig{
public final static boolean DEBUG= false;
}
