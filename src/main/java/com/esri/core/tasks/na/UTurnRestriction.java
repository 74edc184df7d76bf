package com.esri.core.tasks.na;

/**
 * Defines the possible u-turning restrictions along a route.
 */
public enum UTurnRestriction {

	/** The route can allow head-to-tail movement as the only kind of u-turn that is permitted */
	ALLOW_BACKTRACK("esriNFSBAllowBacktrack") ,
	
	/** The route can restrict all kinds of u-turns except u-turns at dead ends */
	AT_DEAD_ENDS_ONLY("esriNFSBAtDeadEndsOnly") ,//Forbids u-turns except at maneuvers where the street dead ends 
	
	/** The route will not allow any u-turns */
	NO_BACKTRACK("esriNFSBNoBacktrack") ,
	
	/** The route is allowed to u-turn whenever the street dead ends or intersects */
	AT_DEAD_ENDS_AND_INTERSECTIONS("esriNFSBAtDeadEndsAndIntersections");

	
	 String mType;
	 
	 private UTurnRestriction(String type)
	 {
		 mType=type;
	 }
	 
	 /**
	  * Returns the service string passed to the constructor, not the constant name; use name() for
	  * the Java identifier.
	  */
	 @Override
	 public String toString()
	 {
		 return mType;
	 }
	 
	 /**
	  * parse from string.
	  * @param type the type string to look up
	  * @return the matching restriction, or null if none matches
	  */
	 public static UTurnRestriction get(String type)
	 {
		// Stays null when nothing matches, including for null input. The match is exact and
		// case-sensitive on the service string.
		UTurnRestriction out=null;
		for (UTurnRestriction ltype : values()) 
		{
			if(ltype.mType.equals(type))
			{
				out=ltype;
				break;
			}
		}
		return out;

	 }
	 
}
