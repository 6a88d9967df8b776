/*
 * Declares the callbacks a pull-to-refresh header receives as a pull moves through its states,
 * along with accessors for its height and the last refresh time.
 */
package com.miratec.soiree.view.xrefreshview.callback;

public interface XRefreshHeader {
    void onPullStart();

    void onMove(double movePercent, int offsetY, int deltaY);

    void onRefreshStart();

    void onRefreshComplete();

    void onReleaseToRefresh();

    void onPullDown();

    void onNormal();

    int getHeaderHeight();

    void setRefreshTime(long lastRefreshTime);
}
