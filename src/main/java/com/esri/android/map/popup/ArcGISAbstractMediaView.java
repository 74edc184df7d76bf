/*
 * Builds a vertical layout of a header label, a separator and a grid, all styled from the popup's
 * layout style, and sizes the grid's columns while it is measured. The inner grid measures itself
 * with a very large height limit, so it takes the full height of its rows instead of scrolling. It
 * then works out how many fixed-width columns fit and widens each column to use up the leftover
 * width. Both results are stored in fields of the outer view, where subclasses can read them after
 * measurement.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ArcGISAbstractMediaView extends LinearLayout {

    public class ExpandableHeightGridView extends GridView {

        public ExpandableHeightGridView(Context context) {
            super(context);
        }

        public ExpandableHeightGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An AT_MOST spec with a huge size lets the grid report the full height of every row;
            // shifting Integer.MAX_VALUE right by two keeps the size inside the bits a MeasureSpec
            // reserves for it.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            // Fit as many columns as the width allows and spread the leftover space over them
            mAdjustedColumnWidth = PopupUtil.convertDpInPixels(getContext(), COLUMN_WIDTH);
            // Math.max keeps at least one column, so the division below never divides by zero. For
            // example, if 150 dp gives 300 px and the measured width is 1000 px, there are 3
            // columns and remainingSpace is (1000 - (900 + 2*5)) / 3 = 30, so each column becomes
            // 330 px. With a width of 200 px, remainingSpace is -100 and the single column shrinks
            // to 200 px.
            mNumberOfColumns = Math.max(1, getMeasuredWidth() / mAdjustedColumnWidth);
            int remainingSpace = (getMeasuredWidth() - (mAdjustedColumnWidth * mNumberOfColumns + (mNumberOfColumns - 1)
                    * VERTICAL_SPACING))
                    / mNumberOfColumns;
            mAdjustedColumnWidth = mAdjustedColumnWidth + remainingSpace;

            // In the outer constructor, mGrid is this same grid, so the computed width is applied
            // to itself.
            mGrid.setColumnWidth(mAdjustedColumnWidth);
            android.view.ViewGroup.LayoutParams params = getLayoutParams();
            // Copying the measured height into the layout params makes the parent give the grid
            // its full content height. The params are non-null because the constructor assigns
            // them before the grid is added.
            params.height = getMeasuredHeight();
        }

    }

    protected TextView mHeader;
    protected ExpandableHeightGridView mGrid;
    protected View mSeparator;

    /**
     * Rewritten on every grid measure and read afterwards by subclasses, for example to size
     * attachment cells.
     */
    protected int mAdjustedColumnWidth;
    protected int mNumberOfColumns;

    /**
     * COLUMN_WIDTH is in dp and converted to pixels on each measure. VERTICAL_SPACING is passed
     * straight to the grid as pixels, for both vertical and horizontal spacing, and is also used
     * in the column arithmetic.
     */
    protected final static int COLUMN_WIDTH = 150;
    protected final static int VERTICAL_SPACING = 5;

    Popup popup;

    /**
     * The popup's layout style is cast to ArcGISPopupStyle, so any other style type fails here
     * with a ClassCastException.
     */
    public ArcGISAbstractMediaView(Context context, Popup popup, String title) {
        super(context);
        setOrientation(VERTICAL);

        this.popup = popup;

        // header
        mHeader = new ArcGISAttributesAdapter.FieldLabelView(getContext(), title,
                (ArcGISPopupStyle) this.popup.getLayout().getStyle());
        addView(mHeader);

        // separator
        if (((ArcGISPopupStyle) this.popup.getLayout().getStyle()).getCustomFieldSeparator() != null) {
            mSeparator = ((ArcGISPopupStyle) this.popup.getLayout().getStyle()).getCustomFieldSeparator();
        } else {
            mSeparator = new ArcGISAttributesAdapter.SeparatorView(getContext(), ((ArcGISPopupStyle) this.popup.getLayout()
                    .getStyle()));
        }

        addView(mSeparator);

        mGrid = new ExpandableHeightGridView(getContext());
        mGrid.setPadding(0, 30, 0, 0);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mGrid.setLayoutParams(params);
        mGrid.setGravity(Gravity.CENTER);
        mGrid.setVerticalSpacing(VERTICAL_SPACING);
        mGrid.setHorizontalSpacing(VERTICAL_SPACING);
        // AUTO_FIT together with STRETCH_COLUMN_WIDTH lets the grid derive its column count from
        // the width set during onMeasure.
        mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGrid.setNumColumns(GridView.AUTO_FIT);
        mGrid.setClipToPadding(false);

        LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridParams.gravity = Gravity.CENTER;
        addView(mGrid, gridParams);
    }

}
