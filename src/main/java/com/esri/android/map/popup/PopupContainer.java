/*
 * Keeps an ordered list of Popup objects in a pager adapter and shows them through a
 * PopupContainerView, whose ViewPager asks the adapter for each popup's scroll view. Add, remove,
 * clear and page-change requests are posted to the UI thread of the Activity behind the map's
 * context, and do nothing when that context is not an Activity. After each list change, the
 * registered PopupContainerListeners are told first, and then notifyDataSetChanged makes the pager
 * rebuild its pages. Page selections come back through a dispatcher, which records
 * currentPopupIndex and tells the listeners before it passes the event on to any external page
 * listener.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A PopupContainer holds and displays {@link Popup}(s) for a {@link MapView}.
 * Changes to the container are posted to the UI thread of the map's activity.
 */
public class PopupContainer {

    private PopupPagerAdapter adapter;
    /**
     * Only the dispatcher's onPageSelected updates this, so a removal or clear does not reset it.
     * When it points at or past the end of the list, getCurrentPopup returns null; with an empty
     * container, getPopup(0) gives null because 0 >= 0.
     */
    int currentPopupIndex = 0;
    private Context context;
    PopupContainerView containerView;
    ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Listeners are called in the order they were registered. A listener added twice is called
     * twice.
     */
    private ArrayList<PopupContainerListener> popupContainerListeners = new ArrayList<PopupContainerListener>();

    static public interface PopupContainerListener {
        /**
         * This method gets called every time the PopupContainer changes its
         * current Popup to another Popup
         *
         * @param newPopupIndex the index of the new popup in the container.
         * @param oldPopupIndex the index of the previous popup before the
         *                      change.
         */
        void onCurrentPopupChanged(int newPopupIndex, int oldPopupIndex);

        void onPopupAdded(Popup popup);

        void onPopupRemoved(Popup popup);

        void onAllPopupsRemoved();
    }

    /**
     * Creates a PopupContainer for the given map view.
     *
     * @param mapView
     */
    public PopupContainer(MapView mapView) {
        this.context = mapView.getContext();

        // The dispatcher is the pager's only real page-change listener. A listener set later
        // through PopupContainerView.setOnPageChangelistener becomes its delegate, so this
        // bookkeeping always runs before that listener.
        PopupContainerView.PageChangeDispatcher dispatcher = new PopupContainerView.PageChangeDispatcher() {

            @Override
            public void onPageSelected(int arg0) {
                // The old index is read before the field is overwritten so that listeners get both
                // values. For example, swiping from page 2 to page 3 calls
                // onCurrentPopupChanged(3, 2).
                int oldIndex = PopupContainer.this.currentPopupIndex;
                PopupContainer.this.currentPopupIndex = arg0;
                for (PopupContainerListener popupContainerListener : popupContainerListeners)
                    popupContainerListener.onCurrentPopupChanged(arg0, oldIndex);
                // The super call forwards the event to the external delegate, if one is set, after
                // the container listeners have run.
                super.onPageSelected(arg0);
            }
        };
        containerView = new PopupContainerView(context, dispatcher);

        adapter = new PopupPagerAdapter();
        containerView.viewPager.setAdapter(adapter);


    }

    /**
     * Returns the view that displays the popups.
     *
     * @return
     */
    public PopupContainerView getPopupContainerView() {
        return containerView;
    }

    /**
     * add Popup to the PopupContainer
     *
     * @param popup
     */
    public void addPopup(final Popup popup) {
        // Without an Activity there is no UI thread to post to, so the popup is dropped without
        // notice.
        if (popup == null || !(context instanceof Activity))
            return;

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The list is changed before the listeners run, so a listener that calls
                // getPopupCount or getCurrentPopup already sees the new popup.
                adapter.addPopup2(popup);
                if (!popupContainerListeners.isEmpty()) {
                    for (PopupContainerListener popupContainerListener : popupContainerListeners)
                        popupContainerListener.onPopupAdded(popup);
                }
                // Because getItemPosition returns POSITION_NONE, this makes the pager destroy and
                // instantiate its pages again from the current list.
                adapter.notifyDataSetChanged();

                // This replaces any internal listener the popup had before. From then on, each
                // edit-mode change in Popup.setEditMode turns swiping off while editing and back
                // on when editing ends, so the user cannot page away from a popup being edited.
                popup.setInternalListener(new Popup.InternalPopupListener() {
                    @Override
                    public void onChangedEditMode(boolean editMode) {
                        containerView.viewPager.setSwipeEnabled(!editMode);
                    }
                });
            }
        });
    }

    /**
     * Remove the passed {@link Popup} from the {@link PopupContainer}
     *
     * @param popup
     */
    public void removePopup(final Popup popup) {
        if (popup == null || !(context instanceof Activity))
            return;

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // ArrayList.remove matches by equals and removes only the first occurrence. If the
                // popup is not present, nothing is removed, but listeners are still sent
                // onPopupRemoved.
                adapter.removePopup2(popup);
                if (!popupContainerListeners.isEmpty()) {
                    for (PopupContainerListener popupContainerListener : popupContainerListeners)
                        popupContainerListener.onPopupRemoved(popup);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes all {@link Popup}s from the {@link PopupContainer}
     */
    public void clearPopups() {
        if (!(context instanceof Activity))
            return;

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // onAllPopupsRemoved is sent even when the list was already empty.
                adapter.clearPopups2();
                if (!popupContainerListeners.isEmpty()) {
                    for (PopupContainerListener popupContainerListener : popupContainerListeners)
                        popupContainerListener.onAllPopupsRemoved();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public Popup getCurrentPopup() {
        return adapter.getPopup(currentPopupIndex);
    }

    /**
     * The index goes to ViewPager.setCurrentItem later, on the UI thread. currentPopupIndex
     * changes only once the resulting page selection reaches the dispatcher, so
     * getCurrentPopupIndex called right after this still returns the old index.
     */
    public void setCurrentPopup(final int popupIndex, final boolean smoothScroll) {
        if (!(context instanceof Activity))
            return;

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                containerView.setCurrentPopup(popupIndex, smoothScroll);
            }
        });
    }

    public int getCurrentPopupIndex() {
        return currentPopupIndex;
    }

    /**
     * Counts only the changes that have already run on the UI thread; an addPopup still waiting in
     * the queue is not included.
     */
    public int getPopupCount() {
        return adapter.getCount();
    }

    /**
     * Each page is its popup's PopupScrollView. Popup.getScrollView builds that view lazily and
     * caches it until destroyItem clears it.
     */
    private class PopupPagerAdapter extends PagerAdapter {

        public PopupPagerAdapter() {

        }

        private ArrayList<Popup> popups = new ArrayList<Popup>();

        public void addPopup2(Popup popup) {
            popups.add(popup);
        }

        public void removePopup2(Popup popup) {
            popups.remove(popup);
        }

        public Popup getPopup(int index) {
            if (index >= popups.size())
                return null;
            else
                return popups.get(index);
        }

        public void clearPopups2() {
            popups.clear();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view always leaves the pager, even when the popup at that position no longer
            // owns it.
            container.removeView((View) object);
            // The position may be stale after a removal, so the view is cleared only when it
            // still belongs to the popup at that position.
            if (position < popups.size() && popups.get(position).getScrollView() == object)
                popups.get(position).clearScrollView();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PopupScrollView popupScrollView = null;
            // A position past the end of the list yields a null page and adds no view.
            if (position >= popups.size())
                popupScrollView = null;
            else {
                popupScrollView = popups.get(position).getScrollView();
                // The same view object returned here is matched later by isViewFromObject and
                // compared in destroyItem.
                container.addView(popupScrollView, ViewPager.LayoutParams.MATCH_PARENT,
                        ViewPager.LayoutParams.MATCH_PARENT);
            }
            return popupScrollView;
        }

        @Override
        public int getCount() {
            return popups.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as gone after notifyDataSetChanged. This is
            // what makes removing a popup from the middle of the list show correctly instead of
            // leaving stale pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page object is the view itself, so the check is an identity comparison.
            return ((PopupScrollView) arg1) == arg0;
        }

    }

    public void addPopupContainerListeners(PopupContainerListener popupContainerListener) {
        // Null is ignored; duplicates are kept.
        if (popupContainerListener != null)
            popupContainerListeners.add(popupContainerListener);
    }

    public void removePopupContainerListeners(PopupContainerListener popupContainerListener) {
        // Removes only one occurrence of a listener registered more than once.
        popupContainerListeners.remove(popupContainerListener);
    }

    public void removeAllPopContainerListeners() {
        popupContainerListeners.clear();
    }


}
