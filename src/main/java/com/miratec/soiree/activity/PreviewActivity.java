/*
 * Pages through image URLs from the intent in a ViewPager built in code, with no layout resource.
 * It also offers a static helper that writes a bitmap into the system image collection. onCreate
 * finishes at once when the list is missing or empty. The inner adapter creates one image view per
 * page on demand and loads it through the shared ImageLoader.
 */
package com.miratec.soiree.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Full-screen pager over the "images" URLs, opened at "index"; a tap closes it.
 */
public class PreviewActivity extends BaseActivity {

    private ArrayList<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = getIntent().getStringArrayListExtra("images");
        if (images == null || images.isEmpty()) {
            finish();
            return;
        }
        ViewPager pager = new ViewPager(this);
        // A ViewPager needs a view id to save and restore its state, and a generated id can't
        // clash with other views.
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImageAdapter());
        // ViewPager clamps an out-of-range item, so an index past the end opens the last image,
        // and a missing extra opens the first.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
        setContentView(pager);
    }

    private class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The adapter is only created after the non-empty check, so there is at least one
            // page.
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so comparing identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(PreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView);
            // The view is added before the load starts, so the image fills in place once it
            // arrives. destroyItem removes pages the pager lets go.
            ImageLoader.getInstance().displayImage(images.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Saves the bitmap to the gallery in the given MIME type (PNG, WebP or else JPEG) and returns
     * its content URL, or null when the gallery refused it.
     */
    public static String insertImage(ContentResolver resolver, Bitmap bitmap, String title, String description, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // DATE_ADDED is stored in seconds, hence the division of the millisecond clock.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // Chosen by substring: "image/png" gives PNG, "image/webp" gives WebP, and anything else,
        // such as "image/jpeg", falls back to JPEG. PNG ignores the quality of 100.
        Bitmap.CompressFormat format = mimeType.contains("png") ? Bitmap.CompressFormat.PNG
                : mimeType.contains("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        Uri url = null;
        try {
            url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(url);
            bitmap.compress(format, 100, out);
            out.close();
            return url.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The row was inserted before the pixels were written. A failure after the insert
            // deletes it, so no empty entry is left behind.
            if (url != null) {
                resolver.delete(url, null, null);
            }
            return null;
        }
    }
}
