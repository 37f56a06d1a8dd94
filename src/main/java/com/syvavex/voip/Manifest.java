/*
 * Exposes the manifest's permission names as string constants: the two platform SIP permissions
 * and the app's own C2D_MESSAGE permission.
 */
package com.syvavex.voip;

/** Wrapper class for the constants found in AndroidManifest.xml. */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";

        public static final java.lang.String USE_SIP="android.permission.USE_SIP";

        public static final java.lang.String C2D_MESSAGE="com.syvavex.voip.permission.C2D_MESSAGE";
    }
}
