/*
 * Holds a portal group read from one JSON object by fromJson, which also stores the catalog that
 * every later request depends on, so fromJson must run before any network getter. Owner, admins,
 * members and thumbnail are fetched lazily over REST under the catalog URL on first use, adding
 * the user token when one exists, and are cached in fields. getItems builds a search query for
 * this group and wraps the first response in a ResultCursor that fetches further pages. compare
 * orders groups by creation date, which the cursor uses to sort unpaged results.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.io.handler.ServiceFetcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ArcGIS Portal Group object.
 * 
 */
@SuppressWarnings("unused")
public class Group implements PageableResultType {

	/**
	 * Each constant's toString gives the lowercase field name, so TITLE yields "title".
	 */
	public enum SortField {

		TITLE {
			@Override
			public String toString() {
				return "title";
			}
		},
		OWNER {
			@Override
			public String toString() {
				return "owner";
			}
		},
		CREATED {
			@Override
			public String toString() {
				return "created";
			}
		}
	}

	private String id;
	private String title;
	private boolean organization;
	private boolean publicGroup;
	private boolean invitationOnly;
	private String description;
	private String snippet;
	private List<String> tags;
	private String phone;
	private String featuredItemId;
	private String thumbnailPath;

	private byte[] thumbnail;
	private Date createdDate;
	private Date modifiedDate;
	private Catalog catalog;
	private String ownerName;
	private User owner;
	private List<User> admins;
	private List<User> members;

	protected Group() {

	}

	/**
	 * Adopts the user as owner only when its user name equals ownerName; a null user, or a user
	 * with a null name, throws NullPointerException.
	 */
	protected void testAndSetOwner(User user) {
		if (user.getUserName().equals(this.ownerName)) {
			this.owner = user;
		}
	}

	/**
	 * If loadUser fails it returns null, so owner stays null and the next call tries the request
	 * again.
	 */
	public User getOwner() {
		if (this.owner == null) {
			owner = this.loadUser(this.ownerName);
		}

		return owner;
	}

	/**
	 * Admins and members are filled together by one load; if fetching or parsing the list fails,
	 * both stay null, null is returned, and the next call retries.
	 */
	public List<User> getAdmins() {
		if (this.admins == null) {
			this.loadAdminsAndMembers();
		}

		return admins;
	}

	public List<User> getMembers() {
		if (this.members == null) {
			this.loadAdminsAndMembers();
		}

		return members;
	}

	/**
	 * Without a token, params stays null rather than empty. Any exception, from the request or
	 * from User.fromJson, is swallowed and turned into a null result.
	 */
	private User loadUser(String userName) {
		User user = null;
		try {
			HashMap<String, String> params = null;
			if (this.catalog.getUserToken() != null) {
				params = new HashMap<String, String>();
				params.put("token", this.catalog
						.getUserToken());
			}
			JsonParser response = RestRequestHandler.fetchJson(this.catalog
					.getUrl() + "/sharing/community/users/" + userName, params);
			user = new User();
			user.fromJson(response, null, this.catalog);
		} catch (Exception e) {
			user = null;
		}

		return user;
	}

	/**
	 * Issues one request for the name lists and then one loadUser request per name, so 3 admins
	 * and 10 users cost 14 requests. Names whose lookup fails are dropped from the lists rather
	 * than kept as nulls.
	 */
	private void loadAdminsAndMembers() {

		try {
			HashMap<String, String> params = null;
			if (this.catalog.getUserToken() != null) {
				params = new HashMap<String, String>();
				params.put("token", this.catalog
						.getUserToken());
			}
			JsonParser response = RestRequestHandler.fetchJson(this.catalog
					.getUrl() + "/sharing/community/groups/" + this.id
					+ "/users", params);
			List<String> admins = new ArrayList<String>();
			List<String> users = new ArrayList<String>();

			while (response.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = response.getCurrentName();
				response.nextToken();
				// Replaces the ownerName that fromJson set, so a later getOwner looks up this
				// name; an owner already cached is kept.
				if (fieldname.equals("owner")) {
					this.ownerName = response.getText();
				} else if (fieldname.equals("admins")) {
					while (response.nextToken() != JsonToken.END_ARRAY) {
						admins.add(response.getText());
					}
				} else if (fieldname.equals("users")) {
					while (response.nextToken() != JsonToken.END_ARRAY) {
						users.add(response.getText());
					}
				}
			}

			// The lists are assigned only after the whole response has been parsed, so a failure
			// before this point leaves both fields null.
			this.admins = new ArrayList<User>();
			this.members = new ArrayList<User>();
			for (String name : admins) {
				User user = this.loadUser(name);
				if (user != null) {
					this.admins.add(user);
				}
			}

			for (String name : users) {
				User user = this.loadUser(name);
				if (user != null) {
					this.members.add(user);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the Id of the Group
	 * 
	 * @return
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Returns the name of the Group
	 * 
	 * @return
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns whether the group belongs to an organization
	 * 
	 * @return
	 */
	public boolean isOrganization() {
		return this.organization;
	}

	/**
	 * Returns if this group is public
	 * 
	 * @return
	 */
	public boolean isPublic() {
		return this.publicGroup;
	}

	/**
	 * Returns true if the group is marked as invitation only
	 * 
	 * @return
	 */
	public boolean isInvitationOnly() {
		return this.invitationOnly;
	}

	/**
	 * Returns the description of the group
	 * 
	 * @return
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns a brief description of the group
	 * 
	 * @return
	 */
	public String getSnippet() {
		return this.snippet;
	}

	/**
	 * Returns the tags associated with this group
	 * 
	 * @return
	 */
	public List<String> getTags() {
		return this.tags;
	}

	/**
	 * Returns the phone number associated with this group
	 * 
	 * @return
	 */
	public String getPhone() {
		return this.phone;
	}

	/**
	 * Returns the Id of the featured item in this group
	 * 
	 * @return
	 */
	public String getFeaturedItemId() {
		return this.featuredItemId;
	}

	/**
	 * Returns the thumbnail for this group
	 * 
	 * @return
	 */
	public byte[] getThumbnail() {
		// The URL is built from id and thumbnailPath. Fetched bytes are cached; on failure the
		// stack trace is printed, null is returned and thumbnail stays null, so the next call
		// retries.
		try {
			if (this.thumbnail == null) {
				String url = this.catalog.getUrl()
						+ "/sharing/community/groups/" + this.id + "/info/"
						+ this.thumbnailPath;
				// Here params is always a map, empty when there is no token, unlike loadUser where
				// it stays null.
				HashMap<String, String> params = new HashMap<String, String>();
				if (this.catalog.getUserToken() != null) {
					params = new HashMap<String, String>();
					params.put("token", this.catalog
							.getUserToken());
				}
				thumbnail = ServiceFetcher.fetchBytes(url, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return thumbnail;
	}

	/**
	 * Returns the date on which this group was created.
	 * 
	 * @return
	 */
	public Date getCreatedDate() {
		return this.createdDate;
	}

	/**
	 * Returns the items part of this group
	 * 
	 * @return
	 * @throws CatalogException
	 */
	public ResultCursor<Item> getItems(Item.ItemType type)
			throws CatalogException {

		String url = this.catalog.getUrl() + "/sharing/search";
		HashMap<String, String> params = new HashMap<String, String>();
		ResultCursor<Item> cursor = null;

		try {
			JsonParser response = null;
			if (this.catalog.getUserToken() != null) {
				params.put("token", this.catalog
						.getUserToken());
			}

			// With type WEB_MAP and id g1, q becomes group:g1 AND itemtype:"text" AND type:(+"web
			// map" -"feature collection" followed by the shared exclusions and the closing
			// parenthesis added below. With a null type, only the first part is sent.
			String q = "group:" + this.id + " AND itemtype:\"text\"";
			if (type != null) {
				if (type == Item.ItemType.WEB_MAP) {
					q += " AND type:(+\"web map\" -\"feature collection\"";
				} else if (type == Item.ItemType.FEATURE_COLLECTION) {
					q += " AND type:(+\"feature collection\" -\"web map\"";
				}
				q += " -\"web mapping application\" -\"mobile application\" -\"code attachment\" -\"featured items\" -\"feature collection template\" -\"Symbol Set\")";
			}
			params.put("q", q);
			response = RestRequestHandler.fetchJson(url, params);
			cursor = new ResultCursor<Item>(this.catalog, url, params,
					response, Item.class, null);
		} catch (Exception e) {
			// Any failure is wrapped, and the message includes e.getCause(), which can print as
			// null.
			throw new CatalogException(
					"Error occurred in obtaining items stored in the Group "
							+ e.getCause());
		}

		return cursor;
	}

	/**
	 * Returns the date on which this group was modified lastmost.
	 * 
	 * @return
	 */
	public Date getModifiedDate() {
		return this.modifiedDate;
	}

	@Override
	public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog) {
		boolean ret = true;
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			ret = false;
		} else {
			this.catalog = catalog;

			try {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldname = parser.getCurrentName();
					parser.nextToken();

					if (fieldname.equals("id")) {
						this.id = parser.getText();
					} else if (fieldname.equals("title")) {
						this.title = parser.getText();
					} else if (fieldname.equals("isOrganization")) {
						this.organization = parser.getBooleanValue();
					} else if (fieldname.equals("isPublic")) {
						this.publicGroup = parser.getBooleanValue();
					} else if (fieldname.equals("isInvitationOnly")) {
						this.invitationOnly = parser.getBooleanValue();
					} else if (fieldname.equals("owner")) {
						this.ownerName = parser.getText();
					} else if (fieldname.equals("description")) {
						this.description = parser.getText();
					} else if (fieldname.equals("snippet")) {
						this.snippet = parser.getText();
					} else if (fieldname.equals("tags")) {
						// The value token is already START_ARRAY, so each nextToken yields one tag
						// until END_ARRAY.
						this.tags = new ArrayList<String>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							this.tags.add(parser.getText());
						}
					} else if (fieldname.equals("phone")) {
						this.phone = parser.getText();
					} else if (fieldname.equals("featuredItemsId")) {
						this.featuredItemId = parser.getText();
					} else if (fieldname.equals("thumbnail")) {
						this.thumbnailPath = parser.getText();
					} else if (fieldname.equals("created")) {
						// Created and modified are epoch milliseconds passed straight to Date.
						this.createdDate = new Date(parser.getLongValue());
					} else if (fieldname.equals("modified")) {
						this.modifiedDate = new Date(parser.getLongValue());
					} else if (fieldname.equals("userMembership")) {
						parser.skipChildren();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	@Override
	public <T extends PageableResultType> int compare(T p) {
		return this.createdDate.before(((Group) p).createdDate) ? -1
				: this
						.createdDate.after(((Group) p).createdDate) ? 1 : 0;
	}
}
