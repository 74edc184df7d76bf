package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The SimpleRenderer class contains the definition of a single symbol that is
 * to be used for all features in a FeatureLayer. Use
 * {@link com.esri.core.symbol.SymbolHelper} to parse symbols from Json.
 */
public class SimpleRenderer extends BaseRenderer {
  public static final String TYPE = "simple";
  private static final long serialVersionUID = 1L;
  /**
   * Symbol to be used for representing all geometries in a feature layer.
   * */
  Symbol symbol = null;
  /**
   * Label for the symbol. Used when showing legend information.
   */
  String label;
  /**
   * Description for the symbol. Used when showing legend information.
   * */
  String description;

  /**
   * Constructor which accepts a Symbol.
   * 
   * @param symbol
   *          A Symbol to be used to represent all geometries in a layer.
   */
  public SimpleRenderer(Symbol symbol) {
    this.symbol = symbol;
  }

  /**
   * Constructor which takes a JsonNode instance.
   *
   * @throws Exception
   *           if unable to parse json.
   */
  public SimpleRenderer(JsonNode mn) throws Exception {
    // A null node leaves symbol, label and description unset; a missing key leaves its field at
    // the default, so no key is required.
    super(mn);
    JsonNode node;
    if (mn != null) {
      node = mn.get("symbol");
      if (node != null) {
        symbol = SymbolHelper.parseSymbol(node);
      }
      node = mn.get("label");
      if (node != null) {
        label = node.getTextValue();
      }
      node = mn.get("description");
      if (node != null) {
        description = node.getTextValue();
      }
    }
  }

  @Override
  protected void toJson(JsonGenerator writer) throws Exception {
    super.toJson(writer);
    // The label and description are written only when they are set.
    EsriJsonUtils.writeOptionalString(writer, "label", label);
    EsriJsonUtils.writeOptionalString(writer, "description", description);
    // writeRaw bypasses the generator's name/value handling, so the colon is written by hand and
    // the symbol's own JSON is spliced in unchanged.
    if (symbol != null) {
      writer.writeFieldName("symbol");
      writer.writeRaw(':');
      writer.writeRaw(symbol.toJson());
    }
  }

  @Override
  protected String getType() {
    return TYPE;
  }

  /**
   * Retrieves the Label for the symbol. Mainly used when showing legend
   * information. Even though this value is exposed here, it is not currently
   * added to the Symbol representing a feature.
   *
   * @return {@link String}
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the Label for the symbol. Mainly used when showing legend information.
   * Even though this value is exposed here, it is not currently added to the
   * Symbol representing a feature.
   *
   * @param label
   *          The label to use for the legend.
   *
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Retrieves the Description for the symbol. Mainly used when showing legend
   * information. Even though this value is exposed here, it is not currently
   * added to the Symbol representing a feature.
   *
   * @return {@link String}
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the Description for the symbol. Mainly used when showing legend
   * information. Even though this value is exposed here, it is not currently
   * added to the Symbol representing a feature.
   *
   * @param description
   *          The description for the symbol.
   *
   */
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public int hashCode() {
    // Hash and equality use only the symbol, so two renderers that differ only in label or
    // description are equal.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so a subclass instance never equals a SimpleRenderer.
    if (getClass() != obj.getClass()) {
      return false;
    }
    SimpleRenderer that = (SimpleRenderer) obj;
    if (symbol == null) {
      if (that.symbol != null) {
        return false;
      }
    } else if (!symbol.equals(that.symbol)) {
      return false;
    }
    return true;
  }

  /**
   * Gets the Symbol for a given Graphic.
   */
  @Deprecated
  public Symbol getSymbol(Graphic graphic) {
    // Delegates to the Feature overload.
    return getSymbol((Feature) graphic);
  }

  @Override
  public Symbol getSymbol(Feature graphic) {
    // Every feature gets the same symbol. The argument is never read, so it may be null.
    return symbol;
  }
}
