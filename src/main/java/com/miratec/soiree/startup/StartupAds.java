package com.miratec.soiree.startup;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.b.a.d_2;
import com.facebook.imagepipeline.c.j;
import com.miratec.soiree.AndroidUtilsKt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the startup ad to show from the list cached in preferences.
 */
public class StartupAds {

    /**
     * Returns the first entry whose time window contains now and whose image is already on disk,
     * or null. An in-window entry without a cached image starts a download, and the scan goes on.
     * Any parse error, such as a missing key or a non-numeric time, ends the scan and returns
     * null.
     */
    public static StartupAd loadAd(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        StartupPrefs prefs = new StartupPrefs(context);
        String imageBaseUrl = prefs.getImageBaseUrl();
        boolean isEmpty = AndroidUtilsKt.isStringEmpty(prefs.getCachedList());
        try {
            if (!isEmpty) {
                JSONArray array = new JSONArray(prefs.getCachedList());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String startTime = obj.getString("start_time");
                    String endTime = obj.getString("end_time");
                    // start_time and end_time hold epoch milliseconds as strings. Both bounds are
                    // exclusive.
                    Date startDate = new Date(Long.parseLong(startTime));
                    Date endDate = new Date(Long.parseLong(endTime));
                    Date date = new Date();
                    String img = obj.getString("img");
                    if (date.after(startDate) && date.before(endDate)) {
                        String url = imageBaseUrl + img;
                        File cacheFile = getCachedFile(context, url);
                        if (cacheFile != null && cacheFile.exists()) {
                            StartupAd startupAd = new StartupAd();
                            if (obj.has("click_url")) {
                                startupAd.clickUrl = obj.optString("click_url");
                            }
                            if (obj.has("duration")) {
                                startupAd.duration = obj.getInt("duration");
                            }
                            // Stores the relative img value, not the full url.
                            startupAd.imageUrl = img;
                            startupAd.bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
                            return startupAd;
                        } else {
                            // not cached yet: fetch it so a later start can show it
                            preloadImage(context, url);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void preloadImage(Context context, String url) {
        com.facebook.imagepipeline.m.a_2 request = com.facebook.imagepipeline.m.b_2.a(Uri.parse(url))
                .a(true)
                .a(com.facebook.imagepipeline.m.a_2.b_2.FULL_FETCH)
                .b(false)
                .o();
        com.facebook.drawee.a.a.b_2.b().b(request, context);
    }


    /**
     * Returns null when nothing is stored for the request's key. A stored resource is cast to
     * com.facebook.a.b_2, so any other type throws.
     */
    private static File getCachedFile(Context context, String url) {
        final com.facebook.imagepipeline.m.a_2 imageRequest = com.facebook.imagepipeline.m.b_2.a(Uri.parse(url))
                .o();
        d_2 cacheKey =
                j.a()
                        .c(imageRequest, context);

        com.facebook.a.a_2 resource = com.facebook.imagepipeline.e.j.a().g().a(cacheKey);

        if (resource != null) {
            com.facebook.a.b_2 fileBinaryResource = (com.facebook.a.b_2) resource;
            return fileBinaryResource.c();
        }
        return null;
    }

}
