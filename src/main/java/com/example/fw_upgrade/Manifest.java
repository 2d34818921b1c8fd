package com.example.fw_upgrade;

/**
 * Manifest class for permissions.
 */
public final class Manifest {

    /**
     * Permissions class for Manifest.
     */
    public static final class permission {

        /**
         * Permission for hardware test.
         */
        public static final String HARDWARE_TEST = "android.permission.HARDWARE_TEST";

    }
}
