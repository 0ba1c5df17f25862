/*
 * Wraps one private SharedPreferences file with typed getters and setters, each under its own
 * fixed key, so screens and tests read the same values. Every write uses apply, which updates
 * memory at once and saves in the background. Etags are kept per resource under etag_ plus the
 * resource name.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in SharedPreferences. */
public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getClientUpdatesApp() {
        // An unset flag reads as N.
        return prefs.getString("client_updates_app", "N");
    }

    public void setClientUpdatesApp(String value) {
        put("client_updates_app", value);
    }

    public void setIconColor(String color) {
        put("icon_color", color);
    }

    public String getEtag(String resource) {
        return prefs.getString("etag_" + resource, null);
    }

    public void setEtag(String resource, String etag) {
        put("etag_" + resource, etag);
    }

    public boolean isSetupDone() {
        return prefs.getBoolean("setup_done", false);
    }

    public void setupDone() {
        // Only ever sets the flag to true, and nothing here clears it.
        prefs.edit().putBoolean("setup_done", true).apply();
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public String getEmergencyNumber() {
        return prefs.getString("emergency_number", null);
    }

    public void setEmergencyNumber(String number) {
        put("emergency_number", number);
    }
}
