package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Popup that will display on {@link MapView} in a {@link PopupContainer}
 * */
public class Popup {

    PopupInfo popupInfo;
    Feature feature;

    @Deprecated
    public Popup(Context context, PopupInfo popupInfo, Feature feature,
                 PopupLayout layout) {
        this.context = context;
        this.popupInfo = popupInfo;
        this.feature = feature;
        this.layout = layout;
    }

    private PopupListener popupListener;
    private InternalPopupListener internalListener;

    private Context context;

    private PopupScrollView scrollView = null;
    private boolean editMode = false;

    UserCredentials credentials;

    protected FeatureType mFeatureType;
    public void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }
    public PopupInfo getPopupInfo() {
        return popupInfo;
    }

    private PopupLayout layout;

    public PopupLayout getLayout() {
        return layout;
    }

    public void setLayout(PopupLayout layout) {
        this.layout = layout;
    }

    @Deprecated
    public Graphic getGraphic() {
        // Returns null when the feature is not a Graphic, so callers of this deprecated accessor
        // must handle null even when a feature is set.
        return (feature != null && feature instanceof Graphic) ? (Graphic) feature
                : null;
    }

    public Feature getFeature() {
        return feature;
    }

    private boolean editable = false;
    private boolean deletable = false;

    private boolean allowGeometryUpdate = false;

    public boolean isEditable() {
        return editable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isAllowGeometryUpdate() {
        return allowGeometryUpdate;
    }

    public void setEditable(boolean mEditable) {
        this.editable = mEditable;
    }

    public void setDeletable(boolean mDeletable) {
        this.deletable = mDeletable;
    }

    public void setAllowGeometryUpdate(boolean mAllowGeometryUpdate) {
        this.allowGeometryUpdate = mAllowGeometryUpdate;
    }

    /**
     * Given a key, get the String resource value corresponding to the key and return it
     *
     * @param value
     *            name of a string resource of the application
     * @param context
     *            App context
     * @return the string resource value, the default value if no such
     *         resource exists, or null if the key or context is null
     */
    public static String getPopupString(String value, String defaultValue,
                                        Context context) {
        // The default is returned only when the context and key are present but no string resource
        // of that name exists (resource id 0).
        String returnValue = defaultValue;
        // If there is no context or value, just return null
        if (value == null || context == null) {
            // A null key or context gives null even if a default was passed, so the two-argument
            // overload and this case look alike to callers.
            returnValue = null;
        } else {
            // Resources and package name come from the application context, so only the app's own
            // string resources are found, not those of another package.
            Resources resources = context
                    .getApplicationContext().getResources();
            int resID = resources.getIdentifier(value, "string", context
                    .getApplicationContext().getPackageName());
            if (resID != 0) {
                returnValue = resources.getString(resID);
            }
        }
        return returnValue;
    }

    public static String getPopupString(String value, Context context) {
        return getPopupString(value, null, context);
    }

    /**
     * Passes a null PopupInfo, so views built from it must handle a popup without one.
     */
    public Popup(MapView mapView, Feature feature) {
        this(mapView, null, feature);
    }

    /**
     * Constructs a popup with the {@link PopupInfo}, graphic and with the
     * default layout and default renderers for title, attributes, media and
     * attachments
     *
     * @param mapView
     * @param popupInfo
     * @param feature
     */
    public Popup(MapView mapView, PopupInfo popupInfo, Feature feature) {
        // Always builds a fresh default layout, so no layout object is shared between popups.
        this(mapView, popupInfo, feature, createDefaultLayoutInfo(mapView.getContext()), true);
    }

    /**
     * Constructs a popup with the {@link PopupInfo}, graphic and with the the
     * custom layout with renderers for title, attributes, media and attachments
     *
     * @param mapView
     * @param popupInfo
     * @param feature
     * @param layout
     */
    public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,
                 PopupLayout layout) {
        // A null layout is replaced with a new default layout before delegating.
        this(mapView, popupInfo, feature, layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout, true);
    }

    /**
     * Constructs a popup with the {@link PopupInfo}, graphic and optionally the
     * default layout and renderers for title, attributes, media and attachments
     *
     * @param mapView
     * @param popupInfo
     * @param feature
     * @param layout
     * @param useDefaultViews
     */
    public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,
                 PopupLayout layout, boolean useDefaultViews) {
        this(mapView, popupInfo, feature, layout, useDefaultViews, null);
    }

    /**
     * Constructs a popup with the {@link PopupInfo}, graphic and optionally the
     * default layout and renderers for title, attributes, media and attachments
     *
     * @param mapView
     * @param popupInfo
     * @param feature
     * @param layout
     * @param useDefaultViews
     * @param credentials
     */
    public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,
                 PopupLayout layout, boolean useDefaultViews, UserCredentials credentials) {
        // The null check repeats here because the five-argument constructor can be called directly
        // with a null layout.
        this(mapView.getContext(), popupInfo, feature, layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout);
        // Credentials are set before the default views are created, so those views can read them
        // while being built.
        this.credentials = credentials;

        // When false, the caller must supply the four views through the layout; the getters below
        // then act only on views of the expected types.
        if (useDefaultViews) {
            addDefaultViews(mapView);
        }
    }

    /**
     * The placeholders are copied from the default layout so that setting a view later inserts it
     * into that layout's matching slot.
     */
    private static PopupLayoutInfo createDefaultLayoutInfo(Context context) {
        PopupLayoutInfo layoutInfo = new PopupLayoutInfo();
        PopupDefaultLayout defaultLayout = new PopupDefaultLayout(context);
        layoutInfo.setLayout(defaultLayout);
        layoutInfo.setAttachmentsViewPlaceHolder(defaultLayout.attachmentsViewPlaceHolder);
        layoutInfo.setAttributesViewPlaceHolder(defaultLayout.attributesViewPlaceHolder);
        layoutInfo.setMediaViewPlaceHolder(defaultLayout.mediaViewPlaceHolder);
        layoutInfo.setTitleViewPlaceHolder(defaultLayout.titleViewPlaceHolder);
        return layoutInfo;
    }

    /**
     * Requires this.layout to be set; each setter also places the view into its placeholder when
     * one exists.
     */
    private void addDefaultViews(MapView mapView) {
        /* Create the Title View with default renderer */
        ArcGISTitleView titleView = new ArcGISTitleView(context, this, mapView);
        this.layout.setTitleView(titleView);

        /* Create the Attributes View with default renderer */
        ArcGISAttributeView attributeView = new ArcGISAttributeView(context,
                this);

        this.layout.setAttributesView(attributeView);

        /* Create the Media View with default renderer */
        ArcGISMediaView mediaView = new ArcGISMediaView(context, this);
        this.layout.setMediaView(mediaView);

        /* Create the Attachments View with default renderer */
        ArcGISAttachmentsView attachmentView = new ArcGISAttachmentsView(
                context, this);
        this.layout.setAttachmentsView(attachmentView);
    }

    /**
     * The scroll view is created lazily and cached; the current edit mode is applied before the
     * first refresh so views render in the right state.
     */
    PopupScrollView getScrollView() {
        if (scrollView == null) {
            scrollView = new PopupScrollView(context, layout);
            scrollView.propagateEditMode(editMode);
            scrollView.refreshViews();
        }
        return scrollView;
    }

    public void refresh() {
        if (this.scrollView != null) {
            this.scrollView.refreshViews();
        }

    }

    /**
     * Called when the pager destroys this page; scrollView must be non-null here. Clearing it lets
     * the next getScrollView rebuild with the current edit mode.
     */
    void clearScrollView() {
        this.scrollView.removeAllViews();
        this.scrollView = null;
    }

    /**
     * Whether this Popup is in edit mode.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Gets the modified values of the attributes.
     *
     * @return the values of the attributes set by the user while in edit mode.
     */
    public Map<String, Object> getUpdatedAttributes() {
        Map<String, Object> mUpdatedAttributeMap = null;
        // Returns null when there is no attributes view or it is not an AttributeView.
        if (layout.getAttributesView() != null
                && layout.getAttributesView() instanceof AttributeView) {
            mUpdatedAttributeMap = ((AttributeView) layout.getAttributesView())
                    .getUpdatedAttributes();

        }
        return mUpdatedAttributeMap;
    }

    /**
     * Call this method to add an attachment
     *
     * @param mUri
     */
    public void addAttachment(Uri mUri) {
        // Does nothing when there is no AttachmentView to receive the attachment.
        if (layout.getAttachmentsView() != null
                && layout.getAttachmentsView() instanceof AttachmentView) {
            ((AttachmentView) layout.getAttachmentsView())
                    .addAttachment(mUri);
        }
    }

    /**
     * Gets the list of new attachments to be added
     *
     * @return the list of new attachments
     */
    public List<File> getAddedAttachments() {
        // Null, not an empty list, means there is no AttachmentView.
        List<File> mAttachmentsAddList = null;
        if (layout.getAttachmentsView() != null
                && layout.getAttachmentsView() instanceof AttachmentView) {
            mAttachmentsAddList = ((AttachmentView) layout
                    .getAttachmentsView()).getAddedAttachments();
        }
        return mAttachmentsAddList;
    }

    /**
     * Gets the list of deleted attachment IDs
     *
     * @return the list of deleted attachment IDs
     */
    public List<Integer> getDeletedAttachmentIDs() {
        List<Integer> mAttachmentsDeleteList = null;
        if (layout.getAttachmentsView() != null
                && layout.getAttachmentsView() instanceof AttachmentView) {
            mAttachmentsDeleteList = ((AttachmentView) layout
                    .getAttachmentsView()).getDeletedAttachmentIDs();
        }
        return mAttachmentsDeleteList;
    }

    /**
     * Finds whether the popup's all views are in a valid state.
     *
     * @return true if all views are valid, else false.
     */
    public boolean isPopupValid() {
        // A view that does not implement PopupValid counts as valid, including a null view, since
        // instanceof is false for null.
        return (!(layout.getTitleView() instanceof PopupValid) || ((PopupValid) layout
                .getTitleView()).isValid())
                && (!(layout.getAttributesView() instanceof PopupValid) || ((PopupValid) layout
                .getAttributesView()).isValid())
                && (!(layout.getMediaView() instanceof PopupValid) || ((PopupValid) layout
                .getMediaView()).isValid())
                && (!(layout.getAttachmentsView() instanceof PopupValid) || ((PopupValid) layout
                .getAttachmentsView()).isValid());
    }

    /**
     * Listener notified when the popup is modified or its validity changes.
     */
    public interface PopupListener {

        void onPopupModified();


        void onPopupValidityChanged(boolean valid);
    }

    /**
     * Sets the edit mode for this Popup.
     *
     * @param editMode
     */
    public void setEditMode(boolean editMode) {
        // Repeated calls with the same value do nothing, so listeners are not told twice.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            if (internalListener != null) {
                // The container uses this to turn swipe off while editing.
                internalListener.onChangedEditMode(editMode);
            }
            // Entering edit mode reaches the views only when the popup is editable; leaving edit
            // mode always reaches them. A scroll view created later gets the mode in
            // getScrollView.
            if (scrollView != null && (!editMode || isEditable())) {
                this.scrollView.propagateEditMode(this.editMode);
            }
        }
    }

    /**
     * Sets listener to be called when edit mode is changed. Used by
     * PopupContainer to disable swipe in edit mode.
     */
    void setInternalListener(InternalPopupListener listener) {
        this.internalListener = listener;
    }

    /**
     * A listener to be called by Popup when edit mode is changed. Only used by
     * PopupContainer.
     */
    interface InternalPopupListener {
        void onChangedEditMode(boolean editMode);
    }

    public PopupListener getPopupListener() {
        return popupListener;
    }

    public void setPopupListener(PopupListener listener) {
        this.popupListener = listener;
    }
}
