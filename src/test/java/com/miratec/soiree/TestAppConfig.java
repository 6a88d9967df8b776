/*
 * Application subclass for tests that switches SoLoader to test mode before the app's own setup
 * runs.
 */
package com.miratec.soiree;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric uses this in AppConfig's place: Fresco's SoLoader needs test mode on a desktop JVM.
 */
public class TestAppConfig extends AppConfig {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
