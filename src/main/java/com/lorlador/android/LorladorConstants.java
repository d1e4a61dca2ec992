/*
 * Holds fixed display paths; the second is composed from the first, so the two stay consistent.
 */
package com.lorlador.android;

/**
 * Constants shared across the application.
 */
public class LorladorConstants {
    /**
     * Display paths of the synthetic device levels under "/Mirrored Folders". A device
     * folder is "/Mirrored Folders/" plus the device name; LorladorDatabase.getDevices
     * names the folder for files without an origin device "NO DEVICE NAME".
     */
    public static final String ABSOLUTE_PATH_SPECIFIC_DEVICE = "/Mirrored Folders/";
    /**
     * For example, this resolves to "/Mirrored Folders/NO DEVICE NAME".
     */
    public static final String ABSOLUTE_PATH_NO_DEVIE_NAME = ABSOLUTE_PATH_SPECIFIC_DEVICE + "NO DEVICE NAME";
}
