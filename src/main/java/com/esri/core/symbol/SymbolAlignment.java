/*
 * Pairs each alignment with the string "map" or "screen", which toString returns and fromString
 * maps back to the constant.
 */
package com.esri.core.symbol;

public enum SymbolAlignment {

  MAP("map"), SCREEN("screen");

  private String value;

  private SymbolAlignment(String _value) {
    this.value = _value;
  }

  @Override
  public String toString() {
    return value;
  }

  public static SymbolAlignment fromString(String value) {
    // Null, empty and unmatched strings all give null rather than an exception, and matching is
    // case-sensitive, so "Map" gives null.
    if (value == null || value.isEmpty())
      return null;

    for (SymbolAlignment v : values()) {
      if (v.value.equals(value))
        return v;
    }

    return null;
  }
};
