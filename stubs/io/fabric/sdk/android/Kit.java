// Stand-in for io.fabric.sdk.android.Kit (Fabric): a library started through Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
