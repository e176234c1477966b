/*
 * Holds the app's cloud-messaging permission name as a string constant.
 */
package com.ralvenia.police.radio_en;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralvenia.police.radio_en.permission.C2D_MESSAGE";
    }
}
