package com.evvarex.sdk;

public final class Manifest {
    public static final class permission {
        /**
         * Same string as the com.brivenor.youturbo Manifest C2D_MESSAGE constant.
         */
        public static final String C2D_MESSAGE = "com.BriveNor.Plugin.permission.C2D_MESSAGE";
    }
}
