/*
 * Picks the startup ad to show from a JSON list cached in preferences. loadAd walks the entries in
 * order and keeps those whose start and end times bracket the present. It returns the first of
 * these whose image already sits in Fresco's main disk cache, with the bitmap decoded from that
 * file. Active entries met before that one, but not yet cached, are handed to Fresco for a
 * background disk prefetch so a later launch can show them. Null comes back when the list is
 * empty, nothing matches, or any entry fails to parse.
 */
package com.miratec.soiree.startup;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.miratec.soiree.AndroidUtilsKt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupAds {

    public static StartupAd loadAd(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        StartupPrefs prefs = new StartupPrefs(context);
        String imageBaseUrl = prefs.getImageBaseUrl();
        // An absent or empty stored list skips parsing entirely, and the method falls through to
        // return null.
        boolean isEmpty = AndroidUtilsKt.isStringEmpty(prefs.getCachedList());
        try {
            if (!isEmpty) {
                JSONArray array = new JSONArray(prefs.getCachedList());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String startTime = obj.getString("start_time");
                    String endTime = obj.getString("end_time");
                    // Start and end are strings of epoch milliseconds. A non-numeric value throws
                    // NumberFormatException, which aborts the whole scan through the catch below.
                    Date startDate = new Date(Long.parseLong(startTime));
                    Date endDate = new Date(Long.parseLong(endTime));
                    Date date = new Date();
                    String img = obj.getString("img");
                    // Both bounds are exclusive: an ad whose start or end equals the current
                    // millisecond is not shown.
                    if (date.after(startDate) && date.before(endDate)) {
                        // Only img, not the full URL, is kept in the returned ad's imageUrl.
                        String url = imageBaseUrl + img;
                        File cacheFile = getCachedFile(context, url);
                        // The first active, cached entry wins. Entries after it are neither
                        // checked nor prefetched on this call.
                        if (cacheFile != null && cacheFile.exists()) {
                            StartupAd startupAd = new StartupAd();
                            if (obj.has("click_url")) {
                                startupAd.clickUrl = obj.optString("click_url");
                            }
                            if (obj.has("duration")) {
                                // Replaces the 1500 default only when the key is present. A
                                // non-integer value throws and ends the scan.
                                startupAd.duration = obj.getInt("duration");
                            }
                            startupAd.imageUrl = img;
                            // BitmapFactory.decodeFile returns null for a file it cannot decode,
                            // so the returned ad may carry a null bitmap.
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
            // Any failure ends the scan with a null result, but prefetches already started for
            // earlier entries keep running.
            e.printStackTrace();
        }
        return null;
    }

    private static void preloadImage(Context context, String url) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setLocalThumbnailPreviewsEnabled(false)
                .build();
        // Fire-and-forget: the result is not awaited, so this launch shows no ad for the image
        // being fetched.
        Fresco.getImagePipeline().prefetchToDiskCache(request, context);
    }


    /**
     * Returns null when nothing is stored for the request's key. A stored resource is cast to
     * FileBinaryResource, so any other type throws.
     */
    private static File getCachedFile(Context context, String url) {
        // The encoded cache key comes from the request's source URL, so it matches the entry a
        // prefetch of the same URL wrote.
        final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .build();
        CacheKey cacheKey =
                DefaultCacheKeyFactory.getInstance()
                        .getEncodedCacheKey(imageRequest, context);

        // Only looks up the disk cache; nothing is fetched here.
        BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);

        if (resource != null) {
            FileBinaryResource fileBinaryResource = (FileBinaryResource) resource;
            return fileBinaryResource.getFile();
        }
        return null;
    }

}
