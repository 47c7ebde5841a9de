/*
 * Fills a horizontal strip with one TextView per adapter page and keeps their colours in step with
 * the pager. A tap moves the pager, and the pager's page-change callback recolours the tabs.
 * setViewPager reads the tab count and titles from the adapter once, so the pager must already
 * have its adapter when it is called.
 */
package com.talrifen.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrifen.model.Utils;

/**
 * The tab strip over a ViewPager: one title per page, sharing the width. A tap opens its page,
 * and the current page's title is white while the others are dimmed.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout strip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With fillViewport on, the strip is stretched to this view's width. The zero-width,
        // weight-1 tabs then split that width equally, so three tabs on a 300 px view get 100 px
        // each.
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setViewPager(ViewPager viewPager) {
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = Utils.dpToPx(12, getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // The listener only fires on later page changes, so the page already showing is coloured
        // here.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            ((TextView) strip.getChildAt(i)).setTextColor(i == position ? Color.WHITE : 0xB3FFFFFF);
        }
    }
}
