/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.oblazo.oldphoto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.oblazo.oldphoto.permission.C2D_MESSAGE";
    }
}
