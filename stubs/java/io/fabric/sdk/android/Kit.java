/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK): the type of the kits a Fabric is built with.
 * Crash reporting is not rebuilt.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
