/*
 * Reads the private "startup_preference" store: the cached ad list as a JSON string under "list"
 * (null when unset) and the image base URL.
 */
package com.miratec.soiree.startup;

import android.content.Context;
import android.content.SharedPreferences;

public class StartupPrefs {

    private SharedPreferences preferences;

    public StartupPrefs(Context context) {
        this.preferences =
                context.getSharedPreferences("startup_preference", android.content.Context.MODE_PRIVATE);
        setup();
    }

    private void setup() {
    }

    public String getCachedList() {
        return this.preferences.getString("list", null);
    }

    public String getImageBaseUrl() {
        return "";
    }

}
