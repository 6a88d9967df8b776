/*
 * Moves its first child down by translationY as the user drags; there is no separate header.
 * onInterceptTouchEvent decides when a downward drag belongs to this view. onTouchEvent follows
 * the drag and, on release, calls startRefresh or stopRefresh. The refreshing flag blocks new
 * pulls until stopRefresh clears it.
 */
package com.miratec.soiree.view.xrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh around one child. Pulling the child down from its top past the threshold and
 * letting go calls the listener's onRefresh and holds the child there until stopRefresh.
 */
public class XRefreshView extends FrameLayout {

    public interface RefreshListener {
        void onRefresh();
    }

    private boolean pullRefreshEnable = true;
    private boolean autoRefresh;
    private boolean moveForHorizontal;
    /**
     * Set from startRefresh until stopRefresh. While it is set, touches go straight to the child.
     */
    private boolean refreshing;
    private RefreshListener listener;
    private float downX;
    private float downY;
    private final int touchSlop;
    private final int threshold;

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The release threshold is 64dp in pixels, for example 128 px at density 2.
        threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    /**
     * When set, the view refreshes once as soon as it is attached.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * When set, a mostly sideways move is left to the child instead of starting a pull.
     */
    public void setMoveForHorizontal(boolean moveForHorizontal) {
        this.moveForHorizontal = moveForHorizontal;
    }

    public void setXRefreshViewListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        // Cleared before the animation starts, so a new pull can begin while the child is still
        // sliding back.
        refreshing = false;
        View child = getChildAt(0);
        if (child != null) {
            child.animate().translationY(0).setDuration(200).start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoRefresh) {
            startRefresh();
        }
    }

    private void startRefresh() {
        refreshing = true;
        View child = getChildAt(0);
        if (child != null) {
            // Parks the child exactly at the threshold, where it stays while the listener works.
            child.setTranslationY(threshold);
        }
        if (listener != null) {
            listener.onRefresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View child = getChildAt(0);
        if (!pullRefreshEnable || refreshing || child == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A down event is only recorded, not intercepted, so taps and short moves still
                // reach the child.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float dx = Math.abs(ev.getX() - downX);
                boolean sideways = moveForHorizontal && dx > dy;
                // Takes the gesture only for a downward move past the touch slop while the child
                // can't scroll further up. With moveForHorizontal set, dx 30 and dy 20 count as
                // sideways and stay with the child.
                return dy > touchSlop && !sideways && !child.canScrollVertically(-1);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View child = getChildAt(0);
        if (child == null || refreshing || !pullRefreshEnable) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the gesture is intercepted, this view gets the moves but not the down, so
                // downY comes from onInterceptTouchEvent. Half the finger distance, floored at 0:
                // a 200 px pull moves the child 100 px.
                child.setTranslationY(Math.max(0, (ev.getY() - downY) / 2));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is treated like a release, so an interrupted pull that already reached
                // the threshold still refreshes.
                if (child.getTranslationY() >= threshold) {
                    startRefresh();
                } else {
                    stopRefresh();
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
