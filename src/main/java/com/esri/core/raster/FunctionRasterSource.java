/*
 * Represents a raster built from a list of Function objects; its id is taken from the last
 * function, and dispose disposes each function in the list.
 */
package com.esri.core.raster;

import com.esri.core.analysis.Function;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A Raster source model object for use in rendering RasterFunction's
 */
public class FunctionRasterSource extends RasterSource {

  private LinkedList<Function> functions;

  private static final long serialVersionUID = 1L;

  public LinkedList<Function> getFunctions() {
    return functions;
  }

  public void setFunctions(LinkedList<Function> functions) {
    this.functions = functions;
  }

  @Override
  public long getId() {
    long result = 0;
    // For example, a null or empty list, or a null last element, gives id 0.
    if (functions != null && !functions.isEmpty()) {
      Function lastIn = functions.getLast();
      if (lastIn == null) {
        result = 0;
      } else {
        result = lastIn.getId();
      }
    }
    return result;
  }

  @Override
  public void dispose() {
    if (functions != null && !functions.isEmpty()) {
      Iterator<Function> it = functions.iterator();
      while (it.hasNext()) {
        // Null entries are skipped; the list is not cleared, so calling dispose again disposes the
        // same functions again.
        Function f = it.next();
        if (f != null) {
          f.dispose();
        }
      }
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }

}
