/*
 * Shows a popup's attachments in the inherited grid, and replaces the grid with a text message
 * while attachments are being searched for or when none are found. An attachments adapter fills
 * the grid and reports retrieval, additions and removals through a listener. Those callbacks
 * switch between the message and the grid, and post the switch to the UI thread when they run on
 * another thread. Edit mode, added files, deleted IDs and new URIs are handed on to the adapter,
 * and each measure pushes the computed column width into it.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.util.List;

public class ArcGISAttachmentsView extends ArcGISAbstractMediaView implements AttachmentView,
        PopupEditable,
        PopupRefreshable {
    ArcGISAttachmentsAdapter attachmentsAdapter;

    /**
     * Created on the first message and removed and nulled when cleared, so at most one message
     * view is in the layout.
     */
    protected ArcGISReadOnlyAttributesAdapter.FieldValueView mSpecialMessage;

    public ArcGISAttachmentsView(Context context, Popup popup) {
        super(context, popup, "Attachments");

        // Without popup info the view hides and returns before any adapter exists, so
        // attachmentsAdapter stays null; the null checks further down cover that case.
        if (popup.popupInfo == null) {
            this.setVisibility(GONE);
            return;
        }

        // The view is hidden when ArcGIS popup info reports no attachments or the info turns
        // attachments off. Construction still goes on, so setEditMode can show the view later.
        if ((popup.popupInfo instanceof ArcGISPopupInfo && !((ArcGISPopupInfo) popup.popupInfo).isHasAttachments())
                || !popup.popupInfo.isShowAttachments()) {
            this.setVisibility(GONE);
        }

        attachmentsAdapter = new ArcGISAttachmentsAdapter(context, popup, null);
        attachmentsAdapter.setListener(new ArcGISAttachmentsAdapter.InternalAttachmentAdapterListener() {

            @Override
            public void onAttachmentsRetrieved(List<AttachmentInfo> attachmentInfos) {
                // A null or empty list shows the "No attachments found" message and hides the
                // grid.
                if (attachmentInfos == null || attachmentInfos.size() < 1) {
                    showNoAttachmentsMessage();
                } else {
                    updateGridVisibility(true);
                }

            }

            @Override
            public void onAttachmentRetrieving() {
                String message = Popup.getPopupString("ags_retrieving_attachments",
                        "Searching...", getContext());
                displayMessage(message, true);
            }

            @Override
            public void onAttachmentAdded(AttachmentInfo attachmentInfo) {
                // The grid is only brought back when attachments are shown and the grid is
                // currently hidden.
                if (popup.popupInfo.isShowAttachments() == true) {
                    if (View.GONE == mGrid.getVisibility()) {
                        updateGridVisibility(true);
                    }
                }
            }

            @Override
            public void onAttachmentRemoved(AttachmentInfo attachmentInfo) {
                // Removing the last attachment switches the view back to the no-attachments
                // message.
                if (attachmentsAdapter.getCount() == 0) {
                    showNoAttachmentsMessage();
                }
            }
        });
        mGrid.setAdapter(attachmentsAdapter);

        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the adapter already reports no attachments by the time the view is attached, the
        // message is shown then.
        if (attachmentsAdapter != null) {
            if (attachmentsAdapter.hasNoAttachments()) {
                showNoAttachmentsMessage();
            }
        }
    }

    protected void displayMessage(final String message, final boolean hideGrid) {
        // View changes must happen on the main thread; from any other thread the work is queued
        // with post onto this view's UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showSpecialMessage(message, hideGrid);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showSpecialMessage(message, hideGrid);
                }
            });
        }
    }

    private void showSpecialMessage(String message, boolean hideAttachmentsView) {
        if (mSpecialMessage == null) {
            mSpecialMessage = new ArcGISReadOnlyAttributesAdapter.FieldValueView(getContext(), message,
                    (ArcGISPopupStyle) popup.getLayout().getStyle());
            addView(mSpecialMessage);
        }

        mSpecialMessage.setText(message);
        mSpecialMessage.setVisibility(View.VISIBLE);
        mGrid.setVisibility(hideAttachmentsView ? View.GONE : View.VISIBLE);
    }

    void updateGridVisibility(final boolean show) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            clearSpecialMessage(show);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    clearSpecialMessage(show);
                }
            });

        }
    }

    /**
     * With show false the message is removed but the grid keeps whatever visibility it had.
     */
    private void clearSpecialMessage(boolean show) {

        if (mSpecialMessage != null) {
            removeView(mSpecialMessage);
            mSpecialMessage = null;
        }

        if (show) {
            mGrid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        if (popup.popupInfo != null) {
            mGrid.postInvalidate();
        }
    }

    @Override
    public void setEditMode(boolean edit) {
        // In edit mode, ArcGIS info that has attachments but does not show them makes the view
        // visible so attachments can be edited. Otherwise the view is hidden when there are no
        // attachments or they are not shown. If neither case applies, for example edit true with
        // attachments both present and shown, visibility is left unchanged.
        if (popup.popupInfo != null) {
            // Set this view visible only if popup info has attachments
            if (edit && !popup.popupInfo.isShowAttachments() && popup.popupInfo instanceof ArcGISPopupInfo
                    && ((ArcGISPopupInfo) popup.popupInfo).isHasAttachments()) {
                setVisibility(VISIBLE);

            } else if (((popup.popupInfo instanceof ArcGISPopupInfo) && !((ArcGISPopupInfo) popup.popupInfo)
                    .isHasAttachments()) || !popup.popupInfo.isShowAttachments()) {
                setVisibility(GONE);
            }

            if (attachmentsAdapter != null) {
                attachmentsAdapter.setEditMode(edit);
            }

        }
    }

    @Override
    public List<File> getAddedAttachments() {
        // Returns null when no adapter was created.
        List<File> newAttachments = null;
        if (attachmentsAdapter != null) {
            newAttachments = attachmentsAdapter.getNewAttachmentFiles();
        }
        return newAttachments;
    }


    @Override
    public List<Integer> getDeletedAttachmentIDs() {
        List<Integer> ids = null;
        if (attachmentsAdapter != null) {
            ids = attachmentsAdapter.getDeletedAttachmentIds();
        }
        return ids;
    }

    @Override
    public void addAttachment(Uri uri) {
        if (attachmentsAdapter != null) {
            attachmentsAdapter.addAttachment(uri);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The superclass measure runs the grid's onMeasure, so mAdjustedColumnWidth is already
        // current when it is passed to the adapter.
        attachmentsAdapter.setColumnWidth(mAdjustedColumnWidth);
    }

    private void showNoAttachmentsMessage() {

        displayMessage(Popup.getPopupString("ags_no_attachments_found",
                "No attachments found", getContext()), true);
    }
}
