/*
 * Shows a swipeable guide of four full-screen images in a ViewPager, with a circle indicator bound
 * to that pager. The inner adapter builds each page on demand. Every page but the last is a plain
 * stretched ImageView. The last page layers a centered text button over its image, and tapping it
 * asks the host WelcomeActivity to finish the guide. Pages are never rebuilt on swipe, because the
 * offscreen limit covers the whole guide.
 */
package com.miratec.soiree.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.activity.WelcomeActivity;
import com.miratec.soiree.view.CirclePageIndicator;

public class GuideFragment extends Fragment {

    public ViewPager pager;
    private CirclePageIndicator indicator;

    /**
     * Array order is page order, and its length drives getCount and the offscreen limit. The final
     * entry is the one shown with the exit button.
     */
    private static final int[] guideImages = new int[]{
            R.drawable.guide1,
            R.drawable.guide2,
            R.drawable.guide3,
            R.drawable.guide4
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment framework attaches the returned view to its
        // container itself.
        View view = inflater.inflate(R.layout.guide_layout, null);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new PageAdapter());
        // A limit equal to the page count (4) keeps every page built on both sides of the current
        // one. destroyItem is therefore not reached by ordinary swiping.
        pager.setOffscreenPageLimit(guideImages.length);
        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        return view;
    }

    public class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough to match a key to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // With four images, positions 0 to 2 take this branch and position 3 (length minus
            // one) takes the button branch.
            if (position < guideImages.length - 1) {
                ImageView v = new ImageView(getActivity());
                view = v;
                v.setImageResource(guideImages[position]);
                // FIT_XY stretches the image to fill the page in both axes, ignoring its aspect
                // ratio.
                v.setScaleType(ImageView.ScaleType.FIT_XY);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // ViewPager expects instantiateItem to add the page to the container itself;
                // returning the view alone would leave the page blank.
                container.addView(view, params);
            } else {
                // the last page carries a button that leaves the guide
                RelativeLayout rl = new RelativeLayout(getActivity());
                view = rl;
                ImageView v = new ImageView(getActivity());
                v.setImageResource(guideImages[position]);
                v.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rl.addView(v, param);

                TextView button = new TextView(getActivity());
                button.setText("\u7acb\u5373\u4f53\u9a8c");
                // Both colours carry full alpha (0xff), so this is opaque white text on an opaque
                // black background.
                button.setTextColor(0xffffffff);
                button.getPaint().setFakeBoldText(true);
                // Sized in dip rather than sp, so the label scales with screen density but not
                // with the user's font-size setting.
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                button.setBackgroundColor(0xff000000);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cast assumes the host is WelcomeActivity. Any other host throws
                        // ClassCastException when the button is tapped.
                        WelcomeActivity activity = (WelcomeActivity) getActivity();
                        activity.finishGuide();
                    }
                });
                RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Together, the two rules center the wrapped button in both axes over the
                // full-size image.
                param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                param1.addRule(RelativeLayout.CENTER_VERTICAL);

                // Converts dp to pixels with the density factor and truncates the result. At a
                // density of 2.0, this gives 12 px vertically and 36 px horizontally.
                int verticalPadding = (int) (6 * AndroidUtilsKt.getDensity(getActivity()));
                int horizontalPadding = (int) (18 * AndroidUtilsKt.getDensity(getActivity()));
                button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                // Added after the image, so the button is drawn on top of it.
                rl.addView(button, param1);

                container.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view that instantiateItem returned, so removing it undoes that call's
            // addView.
            container.removeView((View) object);
        }
    }
}
