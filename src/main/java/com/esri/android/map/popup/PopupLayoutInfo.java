package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

/**
 * A PopupLayoutInfo contains references to the layout used to layout the
 * Popup and the place holder ViewGroups for the Title, Attributes, Media and
 * Attachments views. It can be passed as the layout argument of the
 * Popup constructor
 */
public class PopupLayoutInfo implements PopupLayout {
    /**
     * The parent ViewGroup
     */
    protected ViewGroup mLayout;

    /**
     * Placeholder ViewGroup for the Title View
     */
    private ViewGroup titleViewPlaceHolder;

    /**
     * Placeholder ViewGroup for the Attributes View
     */
    private ViewGroup attributesViewPlaceHolder;

    /**
     * Placeholder ViewGroup for the Media View
     */
    private ViewGroup mediaViewPlaceHolder;

    /**
     * Placeholder ViewGroup for the Attachments View
     */
    private ViewGroup attachmentsViewPlaceHolder;

    private View attachmentsView;
    private View mediaView;
    private View attributesView;
    private View titleView;

    private PopupStyle style = new ArcGISPopupStyle();

    /**
     * Get the reference to the parent
     *
     * @return the ViewGroup representing the parent
     */
    public ViewGroup getLayout() {
        return mLayout;
    }

    public void setLayout(ViewGroup mLayout) {
        this.mLayout = mLayout;
    }

    public ViewGroup getTitleViewPlaceHolder() {
        return titleViewPlaceHolder;
    }

    public ViewGroup getAttributesViewPlaceHolder() {
        return attributesViewPlaceHolder;
    }

    public ViewGroup getMediaViewPlaceHolder() {
        return mediaViewPlaceHolder;
    }

    public ViewGroup getAttachmentsViewPlaceHolder() {
        return attachmentsViewPlaceHolder;
    }

    public View getAttachmentsView() {
        return attachmentsView;
    }

    public View getMediaView() {
        return mediaView;
    }

    public View getAttributesView() {
        return attributesView;
    }

    public View getTitleView() {
        return titleView;
    }

    public void setTitleViewPlaceHolder(ViewGroup titleViewPlaceHolder) {
        this.titleViewPlaceHolder = titleViewPlaceHolder;
    }

    public void setAttributesViewPlaceHolder(
            ViewGroup attributesViewPlaceHolder) {
        this.attributesViewPlaceHolder = attributesViewPlaceHolder;
    }

    public void setMediaViewPlaceHolder(ViewGroup mediaViewPlaceHolder) {
        this.mediaViewPlaceHolder = mediaViewPlaceHolder;
    }

    public void setAttachmentsViewPlaceHolder(
            ViewGroup attachmentsViewPlaceHolder) {
        this.attachmentsViewPlaceHolder = attachmentsViewPlaceHolder;
    }

    public void setAttachmentsView(View attachmentsView) {
        this.attachmentsView = attachmentsView;
        // With no placeholder, the view is only stored; it is not attached, so a placeholder must
        // be set first for it to appear.
        if (this.attachmentsViewPlaceHolder != null) {
            // Emptying the placeholder first keeps it to a single child when the view is replaced.
            this.attachmentsViewPlaceHolder.removeAllViews();
            this.attachmentsViewPlaceHolder.addView(attachmentsView);
        }
    }

    public void setMediaView(View mediaView) {
        this.mediaView = mediaView;
        if (this.mediaViewPlaceHolder != null) {
            this.mediaViewPlaceHolder.removeAllViews();
            this.mediaViewPlaceHolder.addView(mediaView);
        }
    }

    public void setAttributesView(View attributeView) {
        this.attributesView = attributeView;
        if (this.attributesViewPlaceHolder != null) {
            this.attributesViewPlaceHolder.removeAllViews();
            this.attributesViewPlaceHolder.addView(attributeView);
        }
    }

    public void setTitleView(View titleView) {
        this.titleView = titleView;
        if (titleViewPlaceHolder != null) {
            titleViewPlaceHolder.removeAllViews();
            titleViewPlaceHolder.addView(titleView);
        }
    }

    @Override
    public PopupStyle getStyle() {
        return this.style;
    }

    public void setStyle(PopupStyle style) {
        // Null resets to the default style, so getStyle never returns null.
        this.style = style == null ? new ArcGISPopupStyle() : style;
    }

}
