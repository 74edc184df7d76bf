/*
 * Iterates over one JSON string or an array of them. id starts at -1 and rises by one per next()
 * call until count is reached; after that next() returns null.
 */
package com.esri.core.geometry;

class SimpleJsonCursor extends JsonCursor
{
  String jsonString;
  int id;
  int count;
  String[] jsonStrings;

  public SimpleJsonCursor(String jsonString)
  {
    this.jsonString = jsonString;
    this.id = -1;
    this.count = 1;
  }


  public SimpleJsonCursor(String[] jsonStringArray)
  {
    this.jsonStrings = jsonStringArray;
    this.id = -1;
    this.count = jsonStringArray.length;
  }


  @Override
  public int getID()
  {
    return id;
  }


  @Override
  public String next()
  {
    if (id < count - 1)
    {
      id++;
      // With the array constructor, jsonString stays null, so element id is returned. For example,
      // with two strings the calls return [0], then [1], then null.
      return jsonString != null ? jsonString : jsonStrings[id];
    }
    return null;
  }
}
