package com.esri.core.symbol;

import java.io.Serializable;

/**
 * Symbol is an interface from which all symbols implement.
 */
public interface Symbol extends Serializable {

  /**
   * Serializes the symbol to its JSON text.
   */
  String toJson() throws Exception;

  /**
   * Returns a copy of the symbol. Implementations may throw while copying nested symbols.
   */
  Symbol copy() throws Exception;
}
