/*
 * Declares an empty public class with no fields or methods.
 */
package com.esri.android.tutorials.mymap;

public class Style
{
}
