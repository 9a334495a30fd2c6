package com.sellerel.mscriptslibrary.data;

/**
 * Values shared across the app.
 */
public class Global {
    /** The push messaging token of this device, set when a new token arrives. */
    public static String deviceToken;
}
