/*
 * Declares one permission-name string constant, grouped under a nested permission holder class.
 */
package com.brivenor.youturbo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.BriveNor.Plugin.permission.C2D_MESSAGE";
    }
}
