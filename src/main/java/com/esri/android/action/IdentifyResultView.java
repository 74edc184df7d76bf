package com.esri.android.action;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.core.tasks.identify.IdentifyResult;

/**
 * The android.widget.TableLayout subclass. Displays IdentifyResult object in an organized manner.
 */
public class IdentifyResultView extends TableLayout
{
  private IdentifyResult result;

  /**
    * Creates a new IdentifyResultView instance with a given IdentifyResult.
    * @param context context of calling activity or application.
    * @param result identify result to be displayed in an organized manner with the layout provided by this class.  
    */

  public IdentifyResultView(Context context, IdentifyResult result)
  {
    super(context);
    this.result = result;
    // With a null result the table is left with no rows.
    if (this.result != null)
      populateRows();
  }

  /**
   * Initializes a new IdentifyResultView instance for the given Context.
   * @param context context of calling activity or application.
   */
  public IdentifyResultView(Context context) 
  {
    super(context);
  }

  /**
   * Sets the identify result on the table layout.
   * @param result identify result to display, or null to leave the table empty.
   */
  public void setResult(IdentifyResult result) {
    // Old rows are removed first, so setting a result again replaces the rows instead of appending
    // to them.
    removeAllViews();
    this.result = result;
    if (this.result != null)
      populateRows();
  }

  private void addRow(String label, String value) {
    TableRow row = new TableRow(getContext());

    TextView labelView = new TextView(getContext());
    // Gravity 3 aligns label and value to the left, and gravity 17 centres the separator; text
    // colour -1 is white.
    labelView.setGravity(3);
    labelView.setText(label);
    labelView.setTextColor(-1);
    row.addView(labelView);

    TextView separatorView = new TextView(getContext());
    separatorView.setGravity(17);
    separatorView.setText(" : ");
    separatorView.setTextColor(-1);
    row.addView(separatorView);

    TextView valueView = new TextView(getContext());
    valueView.setGravity(3);
    valueView.setText(value);
    valueView.setTextColor(-1);
    row.addView(valueView);

    addView(row);
  }

  private void populateRows() {
    // Fixed rows come first in this order, then one row for each attribute; null values are shown
    // as empty text.
    addRow("Layer ID", String.valueOf(this.result.getLayerId()));
    addRow("Layer Name", this.result.getLayerName());
    addRow("Value", this.result.getValue() == null ? "" : this.result.getValue().toString());
    addRow("Display field name", this.result.getDisplayFieldName());

    // A missing geometry is shown as "None" rather than leaving the row out.
    if (this.result.getGeometry() != null)
      addRow("Geometry", this.result.getGeometry().getType().name());
    else {
      addRow("Geometry", "None");
    }

     // Attribute rows follow the key order of the attributes map; a null map adds no rows.
     if (this.result.getAttributes() != null) 
      for (String attribute : result.getAttributes().keySet())
        addRow(attribute, this.result.getAttributes().get(attribute) == null ? "" : this.result.getAttributes().get(attribute).toString());
  }
}
