package com.esri.android.map.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Default layout for the {@link Popup} which contains the following views:
 * <ul>
 * <li>{@link ArcGISTitleView} - To display the popup title.</li>
 * <li>{@link ArcGISAttributeView} - To display the popup attributes.</li>
 * <li>{@link ArcGISMediaView} - To display the media part of the popup.</li>
 * <li>{@link ArcGISAttachmentsView} - To display the attachments.</li>
 * </ul>
 * 
 * @deprecated  The class is no longer functional.
 */
@Deprecated
public class ArcGISLayout extends LinearLayout implements PopupLayout {

	private ArcGISTitleView titleView;
	private ArcGISAttributeView attributesView;
	private ArcGISMediaView mediaView;
	private ArcGISAttachmentsView attachmentsView;
	/**
	 * Each layout owns its own style. getStyle returns this instance, so changes to it apply here.
	 */
	private ArcGISPopupStyle style = new ArcGISPopupStyle();

	private FrameLayout titleContainer;
	private FrameLayout attributesContainer;
	private FrameLayout mediaContainer;
	private FrameLayout attachmentsContainer;

	public ArcGISLayout(Context context) {
		super(context);

		// Containers are added in this order, which fixes their vertical order: title, attributes,
		// media, attachments.
		setOrientation(VERTICAL);
		// These values are pixels, not dp.
		setPadding(10, 10, 10, 10);

		titleContainer = new FrameLayout(context);
		addView(titleContainer);

		attributesContainer = new FrameLayout(context);
		addView(attributesContainer);

		mediaContainer = new FrameLayout(context);
		addView(mediaContainer);

		attachmentsContainer = new FrameLayout(context);
		addView(attachmentsContainer);
	}

	@Override
	public ViewGroup getLayout() {
		// Returns null, not this view.
		return null;
	}

	/**
	 * Each setter adds to its container without removing earlier children, so a second call stacks
	 * another set of views.
	 */
	void createViews(Popup popup) {
		setTitleView(new ArcGISTitleView(getContext(), popup, null));
		setAttributesView(new ArcGISAttributeView(getContext(), popup));
		setMediaView(new ArcGISMediaView(getContext(), popup));
		setAttachmentsView(new ArcGISAttachmentsView(getContext(), popup));
	}

	/**
	 * Returns the title view of the layout.
	 * 
	 * @return Title view.
	 */
	public ArcGISTitleView getTitleView() {
		return titleView;
	}

	/**
	 * Returns the fields attribute view.
	 * 
	 * @return Fields attribute view.
	 */
	public ArcGISAttributeView getAttributesView() {
		return attributesView;
	}

	/**
	 * Returns the view used for displaying the media part of the popup.
	 * 
	 * @return Media view.
	 */
	public ArcGISMediaView getMediaView() {
		return mediaView;
	}

	/**
	 * Returns the view used for displaying the attachments.
	 * 
	 * @return Attachments view.
	 */
	public ArcGISAttachmentsView getAttachmentsView() {
		return attachmentsView;
	}

	/* (non-Javadoc)
	 * @see com.esri.android.map.popup.PopupLayout#setTitleView(android.view.View)
	 */
	@Override
	public void setTitleView(View titleView) {
		// Each setter casts to its specific view class. Any other View throws ClassCastException
		// before anything is added.
		this.titleView = (ArcGISTitleView) titleView;
		titleContainer.addView(this.titleView);
	}

	/* (non-Javadoc)
	 * @see com.esri.android.map.popup.PopupLayout#setAttributesView(android.view.View)
	 */
	@Override
	public void setAttributesView(View attributesView) {
		this.attributesView = (ArcGISAttributeView) attributesView;
		attributesContainer.addView(this.attributesView);
	}

	/* (non-Javadoc)
	 * @see com.esri.android.map.popup.PopupLayout#setMediaView(android.view.View)
	 */
	@Override
	public void setMediaView(View media) {
		this.mediaView = (ArcGISMediaView) media;
		mediaContainer.addView(this.mediaView);
	}

	/* (non-Javadoc)
	 * @see com.esri.android.map.popup.PopupLayout#setAttachmentsView(android.view.View)
	 */
	@Override
	public void setAttachmentsView(View attachmentsView) {
		this.attachmentsView = (ArcGISAttachmentsView) attachmentsView;
		attachmentsContainer.addView(this.attachmentsView);
	}

	/**
	 * Returns the style applied to all the views in the {@link ArcGISLayout}.
	 * 
	 * @return {@link ArcGISPopupStyle} to be applied to all the views of the
	 *         {@link ArcGISLayout}.
	 */
	public ArcGISPopupStyle getStyle() {
		return style;
	}

}
