/*
 * Scrolling page that holds one popup's layout root as its single child, with a background taken
 * from the layout's style. It passes edit-mode changes and refresh requests on to those of the
 * title, attributes, media and attachments views that implement PopupEditable or PopupRefreshable.
 * Views that implement neither interface, or are null, are skipped, because instanceof is false
 * for them.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.widget.ScrollView;

import java.util.EnumSet;
import java.util.Set;

class PopupScrollView extends ScrollView implements ArcGISPopupStyle.IPopupStylable {

    PopupLayout layout;

    PopupScrollView(Context context, PopupLayout layout) {
        super(context);
        this.layout = layout;
        if (this.layout.getStyle() != null) {
            // The cast requires the layout's style to be an ArcGISPopupStyle; PopupLayoutInfo uses
            // one by default and when given null.
            this.applyStyle((ArcGISPopupStyle) this.layout.getStyle(), ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
        }


        // A ScrollView holds a single direct child, so the whole popup layout scrolls as one
        // block.
        this.addView(layout.getLayout());

    }

    public void propagateEditMode(boolean editMode) {
        if (layout.getTitleView() instanceof PopupEditable) {
            ((PopupEditable) layout.getTitleView()).setEditMode(editMode);
        }
        if (layout.getAttributesView() instanceof PopupEditable) {
            ((PopupEditable) layout.getAttributesView()).setEditMode(editMode);
        }
        if (layout.getMediaView() instanceof PopupEditable) {
            ((PopupEditable) layout.getMediaView()).setEditMode(editMode);
        }
        if (layout.getAttachmentsView() instanceof PopupEditable) {
            ((PopupEditable) layout.getAttachmentsView()).setEditMode(editMode);
        }
    }

    public void refreshViews() {

        if (layout.getTitleView() instanceof PopupRefreshable) {
            ((PopupRefreshable) layout.getTitleView()).refresh();
        }
        if (layout.getAttributesView() instanceof PopupRefreshable) {
            ((PopupRefreshable) layout.getAttributesView()).refresh();
        }
        if (layout.getMediaView() instanceof PopupRefreshable) {
            ((PopupRefreshable) layout.getMediaView()).refresh();
        }
        if (layout.getAttachmentsView() instanceof PopupRefreshable) {
            ((PopupRefreshable) layout.getAttachmentsView()).refresh();
        }
        // postInvalidate asks for a redraw and may be called from any thread.
        this.postInvalidate();
    }


    @Override
    public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
        // Only the popup background is registered, which matches applyStyle ignoring
        // changedStyleTag and always setting the background color.
        return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle mStyle, ArcGISPopupStyle.STYLE_ELEMENT changedStyleTag) {
            this.setBackgroundColor(mStyle.getPopupBackgroundColor());

    }
}
