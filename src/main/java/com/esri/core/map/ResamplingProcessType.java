/*
 * Enumerates resampling methods, each paired with a display name and an integer code, and maps
 * either one back to its constant.
 */
package com.esri.core.map;

/**
 * Resampling process types.
 */
public enum ResamplingProcessType {
     RSP_UNKNOWN("RSP_Unknown", -1),
     RSP_BILINEAR_INTERPOLATION("RSP_BilinearInterpolation", 1),
     RSP_CUBIC_CONVOLUTION("RSP_CubicConvolution", 2),
     RSP_MAJORITY("RSP_Majority", 3),
     RSP_Nearest_Neighbor("RSP_NearestNeighbor", 0);
 
     private final String name; 
     private final int value;
     
     ResamplingProcessType(String name, int val)
	 {
		 this.name = name;
		 this.value = val;
	 }
     
	 /**
	  * Returns the paired name, e.g. RSP_NearestNeighbor, not the constant's own name.
	  */
	 public String toString()
	 {
		 return name;
	 }
	 
	 public int toInt()
	 {
		 return value;
	 }

	 /**
	  * A linear scan by code: fromValue(0) gives RSP_Nearest_Neighbor, fromValue(-1) gives
	  * RSP_UNKNOWN, and an unmatched code such as 7 gives null.
	  */
	 static public ResamplingProcessType fromValue(int val)
	 {
	        final ResamplingProcessType[] values = values();
			for (ResamplingProcessType rotationType : values)
			{
				if (val == rotationType.value)
					return rotationType;
			}
			return null;
	 }
	 
	 /**
	  * Matches the paired name case-sensitively; null or unmatched input returns null.
	  */
	 static public ResamplingProcessType fromString(String str)
	 {
		 if (str != null)
		 {
	        final ResamplingProcessType[] values = values();
			for (ResamplingProcessType rotationType : values)
			{
				if (str.equals(rotationType.name))
					return rotationType;
			}
		 }
		 return null;
	 }
	 
}
