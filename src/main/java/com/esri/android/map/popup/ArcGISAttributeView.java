/*
 * Lists a popup's attributes as rows in a vertical layout, taking the rows from one of two
 * adapters. The read-only adapter is a description adapter when the popup info has a description,
 * otherwise a read-only attributes adapter; the other adapter is used for editing. One data-set
 * observer is registered on both, so a change in either rebuilds the rows from whichever adapter
 * the current edit mode selects. Changed attributes come from the edit adapter, which is also
 * checked for validity in edit mode.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;

import com.esri.core.map.popup.PopupInfo;

import java.util.Map;

public class ArcGISAttributeView extends LinearLayout implements AttributeView, PopupEditable, PopupRefreshable,
        PopupValid {

    private ArcGISAttributesAdapter readOnlyAdapter;
    private ArcGISAttributesAdapter editAdapter;
    /**
     * Shared by both adapters; swapping an adapter unregisters it from the old one, so a replaced
     * adapter no longer triggers rebuilds.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            refresh();
        }

    };

    Popup popup;

    private boolean editMode = false;

    public ArcGISAttributeView(Context context, Popup popup) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
        LayoutParams props = generateDefaultLayoutParams();
        props.setMargins(0, 10, 0, 10);
        this.setLayoutParams(props);

        this.popup = popup;

        PopupInfo popupInfo = this.popup.popupInfo;

        // A description equal to "null", in any letter case, is treated as missing. If building
        // the description adapter throws, the stack trace is printed and no read-only adapter is
        // set.
        if (popupInfo != null && popupInfo.getDescription() != null
                && !popupInfo.getDescription().equalsIgnoreCase("null")) {
            try {
                setReadOnlyAdapter(new ArcGISDescriptionAdapter(context, popup));

            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }
        else {
            setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context, popup));
        }
        // editMode is still false here, so setting the edit adapter registers the observer without
        // rebuilding rows.
        setEditAdapter(new ArcGISEditAttributesAdapter(context, popup));

    }

    public ArcGISAttributesAdapter getReadOnlyAdapter() {
        return readOnlyAdapter;
    }

    /**
     * The argument must be non-null because the observer is registered on it. Rows are rebuilt
     * only outside edit mode, since only then are they drawn from this adapter.
     */
    public void setReadOnlyAdapter(ArcGISAttributesAdapter readOnlyAdapter) {
        if (this.readOnlyAdapter != null) {
            this.readOnlyAdapter.unregisterDataSetObserver(adapterObserver);
        }

        this.readOnlyAdapter = readOnlyAdapter;
        this.readOnlyAdapter.registerDataSetObserver(adapterObserver);

        if (!editMode) {
            refresh();
        }
    }

    public ArcGISAttributesAdapter getEditAdapter() {
        return editAdapter;
    }

    public void setEditAdapter(ArcGISAttributesAdapter editAdapter) {
        if (this.editAdapter != null) {
            this.editAdapter.unregisterDataSetObserver(adapterObserver);
        }

        this.editAdapter = editAdapter;
        this.editAdapter.registerDataSetObserver(adapterObserver);

        if (editMode) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // remove all entries
        removeAllViews();

        // determine the active adapter based on edit state
        ArcGISAttributesAdapter activeAdapter = editMode ? editAdapter : readOnlyAdapter;

        // refresh the active adapter
        activeAdapter.refresh();

        // create new rows for each adapter entry
        int count = activeAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Passing null as convertView builds each row fresh; rows the adapter returns as null
            // are skipped.
            View row = activeAdapter.getView(i, null, this);
            if (row != null) {
                addView(row);
            }
        }
    }

    @Override
    public void setEditMode(boolean edit) {
        // Rows are rebuilt only when the mode actually changes.
        if (editMode != edit) {
            editMode = edit;
            refresh();
        }
    }

    @Override
    public Map<String, Object> getUpdatedAttributes() {
        return editAdapter != null ? editAdapter.getChangedAttributes() : null;
    }

    @Override
    public boolean isAttributesUpdated() {

        if (editAdapter != null) {
            return editAdapter.hasChangedAttributes();
        }
        return false;
    }

    @Override
    public boolean isValid() {

        // Validation applies only in edit mode, and the edit adapter must implement PopupValid for
        // the cast; read-only mode always counts as valid.
        if (editMode && editAdapter != null) {
            return ((PopupValid) editAdapter).isValid();
        }
        return true;
    }

}
