/*
 * Feeds one Jackson JsonParser, or an array of parsers, to callers one at a time. getID() gives
 * the zero-based index of the parser last returned by next(), and -1 before the first call.
 */
package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

class SimpleJsonParserCursor extends JsonParserCursor
{
  JsonParser parser;
  int id;
  int count;
  JsonParser[] parsers;

  public SimpleJsonParserCursor(JsonParser jsonString)
  {
    this.parser = jsonString;
    this.id = -1;
    this.count = 1;
  }


  public SimpleJsonParserCursor(JsonParser[] jsonStringArray)
  {
    this.parsers = jsonStringArray;
    this.id = -1;
    this.count = jsonStringArray.length;
  }


  @Override
  public int getID()
  {
    return id;
  }


  @Override
  public JsonParser next()
  {
    if (id < count - 1)
    {
      id++;
      // The single parser takes precedence when it is non-null. Otherwise parsers[id] is returned;
      // id was just incremented from its previous value, so the first call reads index 0.
      return parser != null ? parser : parsers[id];
    }
    return null;
  }
}
