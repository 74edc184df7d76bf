/*
 * Shows popup pages in a ViewPager that can be kept from swiping, placed inside a vertical
 * LinearLayout with a black background. The pager's own page-change slot always holds the
 * PageChangeDispatcher given at construction. The pager's setOnPageChangeListener is overridden to
 * store any other listener as the dispatcher's delegate instead of replacing it. As a result, the
 * container's bookkeeping in the dispatcher subclass always runs, and an external listener still
 * receives every page event.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A {@link View} that displays the {@link Popup}(s) stored in a {@link PopupContainer}
 */
public class PopupContainerView extends LinearLayout {

    PopupViewPager viewPager = null;

    /**
     * Create the PopupContainerView with a pager that reports page changes to the given dispatcher
     *
     * @param context
     * @param internalPageChangeListener
     */
    PopupContainerView(Context context, PageChangeDispatcher internalPageChangeListener) {
        super(context);
        this.setBackgroundColor(Color.BLACK);
        this.setOrientation(VERTICAL);
        viewPager = new PopupViewPager(context, internalPageChangeListener);
        // A weight of 1 with a WRAP_CONTENT height lets the pager take the remaining vertical
        // space of this layout.
        this.addView(viewPager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Enable the use of a swipe across the Popups in the {@link PopupContainerView}
     */
    public void enableSwipe() {
        viewPager.setSwipeEnabled(true);
    }

    /**
     * Disable the swiping of {@link Popup}(s) across the {@link PopupContainerView}
     */
    public void disableSwipe() {
        viewPager.setSwipeEnabled(false);
    }

    public void setCurrentPopup(int popupIndex, boolean smoothScroll) {
        // The page selection this triggers reaches the dispatcher, which updates the container's
        // current index.
        viewPager.setCurrentItem(popupIndex, smoothScroll);
    }

    public int getCurrentPopupIndex() {
        return viewPager.getCurrentItem();
    }

    public int getPopupCount() {
        // Requires an adapter, which PopupContainer sets in its constructor.
        return viewPager.getAdapter().getCount();
    }

    public void setOnPageChangelistener(ViewPager.OnPageChangeListener externalPageChangeListener) {
        viewPager.setOnPageChangeListener(externalPageChangeListener);
    }

    class PopupViewPager extends ViewPager {
        /**
         * When false, both touch handlers return false, so drags neither change pages nor are
         * taken from child views. setCurrentItem still changes pages.
         */
        private boolean swipeEnabled;

        public PopupViewPager(Context context, PageChangeDispatcher pageChangeDispatcher) {
            super(context);
            swipeEnabled = true;
            this.dispatcher = pageChangeDispatcher;
            // Calling super skips the override below, so the dispatcher itself becomes the pager's
            // listener. The dispatcher field must be assigned first, because the override uses it.
            super.setOnPageChangeListener(pageChangeDispatcher);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (this.swipeEnabled) {
                return super.onTouchEvent(ev);
            }

            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (this.swipeEnabled) {
                return super.onInterceptTouchEvent(ev);
            }

            return false;
        }

        public void setSwipeEnabled(boolean enabled) {
            this.swipeEnabled = enabled;
        }

        private PageChangeDispatcher dispatcher;

        @Override
        public void setOnPageChangeListener(OnPageChangeListener listener) {
            // Passing null clears the delegate; the dispatcher keeps receiving events either way.
            dispatcher.setDelegate(listener);
        }
    }

    /**
     * Every callback forwards to the delegate only when one is set. Subclasses that override
     * onPageSelected call super to keep that forwarding.
     */
    static abstract class PageChangeDispatcher implements ViewPager.OnPageChangeListener {

        ViewPager.OnPageChangeListener delegate;

        @Override
        public void onPageSelected(int arg0) {
            if (delegate != null) {
                delegate.onPageSelected(arg0);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            if (delegate != null) {
                delegate.onPageScrolled(arg0, arg1, arg2);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            if (delegate != null) {
                delegate.onPageScrollStateChanged(arg0);
            }
        }

        void setDelegate(ViewPager.OnPageChangeListener b) {
            this.delegate = b;
        }
    }
}
