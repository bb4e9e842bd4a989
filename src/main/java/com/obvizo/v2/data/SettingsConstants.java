/*
 * Holds ModuleType; Settings maps a section's type string to it by exact name.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    /** The type of a section, as its settings give it. */
    public enum ModuleType {
        MUSIC,
        LIVE
    }

    private SettingsConstants() {
    }
}
