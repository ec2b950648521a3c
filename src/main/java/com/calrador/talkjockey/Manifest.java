/*
 * Holds the permission name strings the app uses: two SIP permissions and one cloud-to-device
 * messaging permission under the app's own package.
 */
package com.calrador.talkjockey;

public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";
        public static final String C2D_MESSAGE="com.calrador.talkjockey.permission.C2D_MESSAGE";
    }
}
