package io.fabric.sdk.android;

/** Stand-in for io.fabric.sdk.android.Kit: a kit that Fabric.with starts. See Fabric. */
public abstract class Kit {
}
