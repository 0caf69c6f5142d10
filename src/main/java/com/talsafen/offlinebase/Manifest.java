package com.talsafen.offlinebase;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name is built on the com.talsafen.offline application ID.
         */
        public static final String C2D_MESSAGE="com.talsafen.offline.permission.C2D_MESSAGE";
    }
}
