/*
 * Declares what a load-more footer must support: starting and stopping loading, a listener from
 * XRefreshView, enabled and finished flags, a completion call, a loading query and its pixel
 * height.
 */
package com.miratec.soiree.view.xrefreshview.callback;

import com.miratec.soiree.view.xrefreshview.XRefreshView;

public interface XRefreshFooter {
    void startLoadMore();

    void setListener(XRefreshView.RefreshListener listener);

    void setLoadMoreEnabled(boolean enabled);

    void stopLoadMore();

    void setLoadFinished(boolean finished);

    void onLoadComplete();

    boolean isLoadingMore();

    int getFooterHeight();
}
