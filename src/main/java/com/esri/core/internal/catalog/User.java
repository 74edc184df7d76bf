/*
 * Holds one user record read from a JSON object, plus two values fetched or resolved only when
 * first asked for. fromJson walks the object's fields with a streaming parser and stores each
 * known field. It builds a Group for each entry of "groups", and each Group is given this user as
 * owner. getDefaultGroup matches the stored default group id against those parsed groups, so it
 * returns null until fromJson has filled both. getThumbnail downloads the image bytes through
 * ServiceFetcher, using the catalog kept by fromJson, and caches them after the first successful
 * download.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.ServiceFetcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class User implements PageableResultType
{
	private String userName;
	private String fullName;
	private String preferredView;
	private List<String> clientApps;
	private Group defaultGroup;
	private String description;
	private String email;
	private String privacy;
	private String organization;
	private Date created;
	private List<Group> groups;
	private Catalog catalog;
	private List<String> tags;

	/**
	 * Kept as a plain id so getDefaultGroup can match it against the parsed groups later.
	 */
	private String defaultGroupId;

	private long storageUsage;
	private long storageQuota;

	private String thumbnailId;
	/**
	 * Null until getThumbnail downloads the image.
	 */
	private byte[] thumbnail;

	private Date modified;
	
	protected User()
	{
	}
	public String getUserName()
	{
		return userName;
	}
	public String getFullName()
	{
		return fullName;
	}
	public String getPreferredView()
	{
		return preferredView;
	}
	public List<String> getClientApps() {
		return clientApps;
	}
	
	public Group getDefaultGroup()
	{
		// The search runs only while nothing is cached and groups exist. The loop does not stop at
		// a match, so with duplicate ids the last one wins. With no match the result stays null
		// and the search runs again on the next call.
		if(defaultGroup==null && groups!=null && groups.size()>0)
		{
			for(Group grp: groups)
			{
				if(grp.getId().equals(defaultGroupId))
				{
					defaultGroup = grp;
				}
			}
		}
		return defaultGroup;
	}
	public String getDescription()
	{
		return description;
	}
	public String getEmail()
	{
		return email;
	}
	public String getPrivacy()
	{
		return privacy;
	}
	public String getOrganization()
	{
		return organization;
	}
	public Date getCreated()
	{
		return created;
	}
	public List<Group> getGroups()
	{
		return groups;
	}
	public List<String> getTags()
	{
		return tags;
	}

	public long getStorageUsage()
	{
		return storageUsage;
	}
	public long getStorageQuota()
	{
		return storageQuota;
	}

	public byte[] getThumbnail()
	{
		try {
			if (null == thumbnail) {
				// For example, catalog URL "base", user "jdoe" and thumbnail "a.png" give
				// "base/sharing/community/users/jdoe/info/a.png".
				final String userThumbnailUrl = catalog.getUrl()+"/sharing/community/users/"+userName+"/info/"+thumbnailId;
				HashMap<String, String> params = new HashMap<String, String>();
				// The token goes in as a query parameter only when the catalog holds one.
				if(null != catalog.getUserToken()){

					params = new HashMap<String, String>();
					params.put("token", catalog.getUserToken());
				}
					
				thumbnail = ServiceFetcher.fetchBytes(userThumbnailUrl,params);
			}
		} catch (Exception e) {
			// On failure the stack trace is printed and thumbnail stays null, so the next call
			// tries the download again.
			e.printStackTrace();
		}

		return thumbnail;
	}
	public Date getModifiedDate()
	{
		return modified;
	}
	@Override
	public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog)
	{
		// Stored first so nested groups and a later getThumbnail call use the same catalog.
		this.catalog = catalog;

		try
		{
			// The parser must be inside the user object. Each pass reads a field name and then
			// moves to its value, until the closing brace.
			while(parser.nextToken()!=JsonToken.END_OBJECT)
			{
				String name = parser.getCurrentName();
				parser.nextToken();

				// Parsing "user":{...} object
				if( name.equals("username") )
				{
					userName = parser.getText();
				}
				else if(name.equals("fullName"))
				{
					fullName=parser.getText();
				}
				else if(name.equals("preferredView"))
				{
					preferredView=parser.getText();
				}
				else if(name.equals("clientApps")) {
					String clientAppsConcat = parser.getText();
					clientApps = new ArrayList<String>();
					// StringTokenizer drops empty pieces, so "a,,b" gives [a, b] and an empty
					// string gives an empty list.
					StringTokenizer st = new StringTokenizer(clientAppsConcat, ",");
					while(st.hasMoreTokens())
						clientApps.add(st.nextToken());
				}
				else if( name.equals("defaultGroupId") )
				{
					defaultGroupId = parser.getText();
				}
				else if( name.equals("description") )
				{
					description = parser.getText();
				}
				else if( name.equals("email") )
				{
					email = parser.getText();
				}
				else if( name.equals("privacy") )
				{
					privacy = parser.getText();
				}
				else if( name.equals("storageUsage") )
				{
					storageUsage = parser.getLongValue();
				}
				else if( name.equals("storageQuota") )
				{
					storageQuota = parser.getLongValue();
				}
				else if( name.equals("organization"))
				{
					organization = parser.getText();
				}
				else if( name.equals("tags") )
				{
					tags = new ArrayList<String>();
					// Each array element's text becomes one tag, and the loop stops at the closing
					// bracket.
					while(parser.nextToken()!=JsonToken.END_ARRAY)
						tags.add(parser.getText());
				}
				else if( name.equals("thumbnail") )
				{
					thumbnailId = parser.getText();
				}
				else if( name.equals("created") )
				{
					// The value is read as epoch milliseconds.
					created = new Date(parser.getLongValue());
				}
				else if( name.equals("modified") )
				{
					modified = new Date(parser.getLongValue());
				}
				else if( name.equals("groups") )
				{
					// A second call adds to the existing list rather than replacing it.
					if(groups==null)
						groups = new ArrayList<Group>();
					while(parser.nextToken()!=JsonToken.END_ARRAY)
					{
						Group m = new Group();
						// Each Group reads its own object from the same parser.
						m.fromJson(parser,  null, this.catalog);
						m.testAndSetOwner(this);
						groups.add(m);
					}
				}
				else
				{
					// unknown token
					System.err.println("Skipping "+name);
					// Skips a nested object or array value whole. For a scalar value this does
					// nothing.
					parser.skipChildren();
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The result is true even if parsing threw, so fields read before the failure are kept.
		return true;
	}
	@Override
	public <T extends PageableResultType> int compare(T o)
	{
		// Orders users by creation date: -1 if this one is earlier, 1 if later, 0 if equal.
		return created.before(((User)o).created)?-1:created.after(((User)o).created)?1:0;
	}

	/**
	 * toString gives the lowercase JSON field name instead of the constant's name.
	 */
	public enum SortField
	{
		USER_NAME{
			@Override
			public String toString()
			{
				return "username";
			}
		},
		CREATED{
			@Override
			public String toString()
			{
				return "created";
			}
		}
	}
}
