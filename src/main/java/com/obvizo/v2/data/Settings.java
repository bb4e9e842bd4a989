/*
 * Answers each section's flags and type from the "sections" object of gbsettings.json, which
 * getSection parses on first use and then keeps. If the file is missing or malformed, every getter
 * throws IllegalStateException. Because sSections stays null after a failure, each call tries the
 * read again.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The sections' settings, read once from the assets' gbsettings.json. An unknown section has
 * both flags off and no type.
 */
public final class Settings {

    private static JSONObject sSections;

    private Settings() {
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("livenobufferwhenstopped");
    }

    public static ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getSection(sectionId).optString("type", null);
        // valueOf matches exact enum names, so a type string that is not MUSIC or LIVE throws
        // IllegalArgumentException. An absent type gives null.
        return type == null ? null : ModuleType.valueOf(type);
    }

    /**
     * Synchronized, so two first callers can't both parse the file and race on sSections.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("gbsettings.json")) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                sSections = new JSONObject(json).getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("gbsettings.json can't be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        // An unknown section gets an empty object, so the getters need no null check.
        return section != null ? section : new JSONObject();
    }
}
