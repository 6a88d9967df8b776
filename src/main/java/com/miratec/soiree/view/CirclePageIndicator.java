/*
 * A view that listens to a ViewPager and redraws its dots when the selected page changes.
 * setViewPager registers it as a listener and takes the pager's current item. onDraw reads the
 * adapter's page count on every draw, so nothing is drawn until a pager with an adapter is set.
 */
package com.miratec.soiree.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot a page of the pager it follows, the current page's dot filled and the others
 * faded.
 */
public class CirclePageIndicator extends View implements PageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float radius = 4 * getResources().getDisplayMetrics().density;
        // Dots form a centred row with centres four radii apart. With 3 pages, density 2 (radius 8
        // px, gap 32 px) and a 200 px width, the first centre is at (200 - 64) / 2 = 68.
        float gap = radius * 4;
        float left = (getWidth() - gap * (count - 1)) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == currentPage ? 0xffffffff : 0x80ffffff);
            canvas.drawCircle(left + i * gap, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
