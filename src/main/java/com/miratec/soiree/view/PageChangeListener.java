/*
 * Marker type adding nothing to ViewPager's page-change listener callbacks.
 */
package com.miratec.soiree.view;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
