/*
 * Checks the splash screen's timed, skipped and cancelled start of MainActivity, the cached ad it
 * can show, the Router's browser route and the guide's last page, all under Robolectric. Each test
 * builds WelcomeActivity after setUp has granted its permissions. It then moves the main looper's
 * clock forward with idleFor to let the delayed start fire, or to show that it does not. Started
 * activities are read in order with nextStarted, which takes each intent off the queue, so a null
 * means nothing further was started. Ad tests fill Fresco's disk cache and the ad list in
 * preferences before the activity is built.
 */
package com.miratec.soiree;

import static com.miratec.soiree.TestSupport.grantStartPermissions;
import static com.miratec.soiree.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.miratec.soiree.activity.MainActivity;
import com.miratec.soiree.activity.WebActivity;
import com.miratec.soiree.activity.WelcomeActivity;
import com.miratec.soiree.startup.GuideFragment;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Serves both as the ad's img value and as the URI whose Fresco cache key cacheAdImage fills,
     * so the two must stay equal.
     */
    private static final String AD_IMAGE = "https://m.webapp.example/ad.png";
    private static final String AD_CLICK = "soiree://browser?url=https%3A%2F%2Fm.webapp.example%2Fad.html";

    @Before
    public void setUp() {
        // Granting these up front keeps the splash from stopping on a permission request; the
        // denial test revokes one of them afterwards.
        grantStartPermissions();
    }

    @Test
    public void splashOpensMainActivityAfterTheDelay() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Nothing starts at creation; the move to MainActivity waits on a delay posted to the main
        // looper.
        assertNull(nextStarted());
        // With no stored ad, the skip button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.skip).getVisibility());
        // 1600 ms of looper time is enough for the default delay to run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsAreAskedThenTheSplashGoesOn() {
        // Overrides the grant from setUp for this one permission, so the splash has to ask for it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The splash asks with request code 1, the same code the result below is sent back with.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED; the splash still goes on to finish after the
        // refusal.
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipLeavesAtOnce() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Skip starts MainActivity and finishes the splash at once, without waiting on the looper.
        activity.findViewById(R.id.skip).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
        // Running past the delay afterwards starts nothing more, so skipping also cancels the
        // timed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(nextStarted());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Back during the delay cancels the timed start, and nothing is started in its place.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(nextStarted());
    }

    @Test
    public void cachedAdInItsWindowShowsAndItsClickRoutesItsUrl() throws Exception {
        cacheAdImage();
        long now = System.currentTimeMillis();
        // The window runs from a minute ago to a minute ahead, so now falls inside it; duration
        // 3000 sets a 3 s wait in place of the default.
        storeAds(ad(now - 60000, now + 60000).put("click_url", AD_CLICK).put("duration", 3000));
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        ImageView img = activity.findViewById(R.id.img);
        // The image comes from the disk cache filled above, decoded into a BitmapDrawable, and
        // showing an ad makes the skip button visible.
        assertTrue(img.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull("the ad's duration replaces the default delay", nextStarted());

        // Clicking the ad starts WebActivity first and MainActivity second, as the two reads below
        // show in queue order.
        img.performClick();
        assertTrue(activity.isFinishing());
        Intent web = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.webapp.example/ad.html", web.getStringExtra("url"));
        assertEquals(MainActivity.class.getName(), nextStarted());
        // Past the ad's 3 s nothing more starts, so the timed start from before the click never
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull("the click cancels the timed start", nextStarted());
    }

    @Test
    public void adOutOfItsWindowIsNotShown() throws Exception {
        cacheAdImage();
        long now = System.currentTimeMillis();
        // The window opens a minute from now, so the cached ad is skipped and the screen looks as
        // it does with no ad at all.
        storeAds(ad(now + 60000, now + 120000));
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(((ImageView) activity.findViewById(R.id.img)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.skip).getVisibility());
    }

    @Test
    public void browserRouteOpensWebActivityWithUrlAndExtras() {
        Bundle extras = new Bundle();
        extras.putString("data", "{}");
        Router.getInstance().open("/browser?url=https%3A%2F%2Fm.webapp.example%2Fa.html", extras);
        Intent web = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.webapp.example/a.html", web.getStringExtra("url"));
        assertEquals("{}", web.getStringExtra("data"));

        // An empty url and an unknown host both start nothing, as the null from nextStarted below
        // shows.
        Router.getInstance().open("soiree://browser?url=");
        Router.getInstance().open("soiree://unknown?url=https%3A%2F%2Fm.webapp.example%2Fa.html");
        assertNull(nextStarted());
    }

    @Test
    public void guideLastPageButtonOpensMainActivity() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Clears whatever the splash has queued so far, so the read after the click sees only the
        // guide's start.
        nextStarted();
        GuideFragment guide = new GuideFragment();
        // commitNow attaches the guide synchronously; idle then runs anything it posted to the
        // main looper.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, guide).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = guide.pager;
        // The guide's ViewPager has four page views laid out.
        assertEquals(4, pager.getChildCount());
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view across those pages carries the last page's button text.
        pager.findViewsWithText(found, "立即体验", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    private static JSONObject ad(long start, long end) throws Exception {
        // Times are stored as strings of epoch milliseconds, and every ad points at AD_IMAGE.
        return new JSONObject().put("start_time", String.valueOf(start)).put("end_time", String.valueOf(end))
                .put("img", AD_IMAGE);
    }

    private static void storeAds(JSONObject ad) {
        // Puts a one-element JSON array under list in startup_preference; commit writes
        // synchronously, so the activity built next already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("startup_preference", Context.MODE_PRIVATE)
                .edit().putString("list", new JSONArray().put(ad).toString()).commit();
    }

    /** Writes a PNG into Fresco's main disk cache under the ad image's key, as a finished prefetch would. */
    static void cacheAdImage() throws Exception {
        // A 4 by 4 solid bitmap is enough to decode into a BitmapDrawable.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2e86de);
        // The key is the encoded cache key of an ImageRequest for AD_IMAGE with a null caller
        // context; the writer callback streams the PNG straight into the cache entry.
        ImagePipelineFactory.getInstance().getMainFileCache().insert(
                DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(Uri.parse(AD_IMAGE)), null),
                out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        // Reading back with the same key confirms the entry is in place before any activity looks
        // for it.
        assertNotNull(ImagePipelineFactory.getInstance().getMainFileCache().getResource(
                DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(Uri.parse(AD_IMAGE)), null)));
    }
}
