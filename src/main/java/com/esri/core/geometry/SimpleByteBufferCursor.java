/*
 * Wraps a single ByteBuffer as a cursor: the first next() call returns it and moves the ID from -1
 * to 0, and every later call returns null.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;

class SimpleByteBufferCursor extends ByteBufferCursor
{
  ByteBuffer buffer;
  int bufferID;
  int bufferCount;

  public SimpleByteBufferCursor(ByteBuffer buffer)
  {
    this.buffer = buffer;
    bufferID = -1;
    bufferCount = 1;
  }


  @Override
  public int getByteBufferID()
  {
    return bufferID;
  }


  @Override
  public ByteBuffer next()
  {
    if (bufferID < bufferCount - 1)
    {
      bufferID++;
      return buffer;
    }
    return null;
  }
}
