/*
 * Holds the app's custom link scheme; the class can't be instantiated.
 */
package com.obvizo.v2;

public final class CommonConstants {

    /** The app's own link scheme; the links of its sections and items follow it. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "donbosco://";

    private CommonConstants() {
    }
}
