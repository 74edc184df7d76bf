package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * The term PortalAccess represents a {@link PortalItem}'s capabilities and
 * intended audience. In ArcGIS Online, logged-in users can add items to the
 * portal. An organization or the general public uses the items to create maps,
 * and so forth. By default items are private, but may also be changed to public
 * or group access. See also the PortalAccess for the {@link PortalGroup} class.
 * 
 */
public enum PortalAccess {

	/** May only be viewed by the ID owner. */
	PRIVATE( "private" ),
	/** May only be viewed by the ID owner or members of the ID's group. */
	SHARED( "shared" ),
	/** May be viewed by all members within the ID's organization. */
	ORGANIZATION( "org" ),
	/** May be viewed by all users, even an anonymous user. */
	PUBLIC( "public" );

	String label;

	PortalAccess( String value )
	{
		label = value;
	}

	public String toString()
	{
		return label;
	}

	static PortalAccess fromLabel( String label, boolean caseSensitive ) 
	{
		if( label != null ) {
			Iterator<PortalAccess> iterator = EnumSet.allOf(PortalAccess.class).iterator();
			while( iterator.hasNext() ) {
				PortalAccess d = iterator.next();
				// Exact match on the wire label first, for example "org".
				if( d.toString().equals( label ) )
					return d;
			}

			// When caseSensitive is true, "ORGANIZATION" in any case is also accepted. When it is
			// false, no such fallback is tried. A null or unmatched label returns null.
			if(caseSensitive){
				//treat these as special case due to the server returning the constant name for org.
				if ("ORGANIZATION".equalsIgnoreCase(label)) {
					return ORGANIZATION;
				}
			}
		}
		return null;
	}
}
