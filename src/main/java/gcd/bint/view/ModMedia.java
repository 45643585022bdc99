/*
 * Holds a media screen view that pairs a tab strip with a pager. Selecting a tab moves the pager,
 * and swiping a page moves the tab selection. setupWithViewPager links the two as well and
 * rebuilds the tabs from the pager adapter once one is set. bind supplies that adapter only on its
 * first call and then restyles the tab text.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gcd.bint.R;
import gcd.bint.activity.Base;
import gcd.bint.util.Common;
import gcd.bint.view.adapter.ViewPagerAdapter;

public class ModMedia {

    public final static class Main extends RelativeLayout implements View.OnClickListener {

        public static final int ID = R.layout.mod_media_activity;

        /**
         * Initialised after super() returns, so the context is available here; it must be a Base
         * activity or construction throws ClassCastException.
         */
        private Base BASE = (Base) getContext();

        private boolean isBinded;

        private RelativeLayout mBackButton;
        private TabLayout mTabLayout;
        private ViewPager mViewPager;

        public Main(Context Context) {
            this(Context, null);
        }

        public Main(Context Context, AttributeSet AttributeSet) {
            this(Context, AttributeSet, 0);
        }

        public Main(Context Context, AttributeSet AttributeSet, int DefStyle) {
            super(Context, AttributeSet, DefStyle);
            LayoutInflater.from(Context).inflate(R.layout.mod_media_activity, this, true);

            mBackButton = findViewById(R.id.back);
            mTabLayout = findViewById(R.id.tablayout);
            mViewPager = findViewById(R.id.viewpager);

            mBackButton.setOnClickListener(this);

            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    mViewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

            mTabLayout.setupWithViewPager(mViewPager);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        public void onClick(View View) {
            switch (View.getId()) {
            }
        }

        public void bind(ViewPagerAdapter ViewPagerAdapter) {
            // Only the first call takes effect; a later adapter is ignored and does not replace
            // the pages.
            if (isBinded) return;
            isBinded = true;
            mViewPager.setAdapter(ViewPagerAdapter);
            // Runs after setAdapter because setupWithViewPager rebuilds the tab views when the
            // adapter changes; restyling earlier would miss the new tabs.
            Common.changeTabLayoutTextViews(getContext(), mTabLayout, R.string.font_roboto_condensed_bold);
        }

        /**
         * Null until bind has set an adapter.
         */
        public ViewPagerAdapter getViewPagerAdapter() {
            return (ViewPagerAdapter) mViewPager.getAdapter();
        }

        public void setCurrentItem(int Position) {
            mViewPager.setCurrentItem(Position);
        }
    }
}
