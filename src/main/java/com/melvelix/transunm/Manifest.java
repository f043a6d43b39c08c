/*
 * Holds the app's custom push-message permission name as a constant string.
 */
package com.melvelix.transunm;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.melvelix.transunm.permission.JPUSH_MESSAGE";
    }
}
