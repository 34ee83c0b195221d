/*
 * Holds the permission name strings used by this package.
 */
package com.obtatec.anti.stolen;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String C2D_MESSAGE = "com.obtatec.anti.stolen.permission.C2D_MESSAGE";
    }
}
