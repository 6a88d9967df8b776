/*
 * Holds one startup ad: image name, decoded bitmap, click target, display time.
 */
package com.miratec.soiree.startup;

import android.graphics.Bitmap;

public class StartupAd {

    public String clickUrl = null;
    public Bitmap bitmap = null;
    public String imageUrl = "";

    // duration
    public long duration = 1500;
    
}
