package com.esri.core.internal.catalog;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ServiceFetcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ArcGIS Portal Item object.
 * 
 */
@SuppressWarnings("unused")
public class Item implements PageableResultType {

	/**
	 * Only these two portal types are recognized; any other type parses to null.
	 */
	public enum ItemType {

		WEB_MAP, FEATURE_COLLECTION
	}

	public enum SortField {

		TITLE {
			@Override
			public String toString() {
				return "title";
			}
		},
		UPLOADED {
			@Override
			public String toString() {
				return "uploaded";
			}
		},
		TYPE {
			@Override
			public String toString() {
				return "type";
			}
		},
		OWNER {
			@Override
			public String toString() {
				return "owner";
			}
		},
		AVG_RATING {
			@Override
			public String toString() {
				return "avgrating";
			}
		},
		NUM_RATINGS {
			@Override
			public String toString() {
				return "numratings";
			}
		},
		NUM_COMMENTS {
			@Override
			public String toString() {
				return "numcomments";
			}
		},
		NUM_VIEWS {
			@Override
			public String toString() {
				return "numviews";
			}
		}
	}

	/** Lookup helper for ItemTypes*/
	private static ItemType parseType(String itemtypeString) {
		if (itemtypeString.equals("Web Map"))
			return ItemType.WEB_MAP;
		else if (itemtypeString.equals("Feature Collection"))
			return ItemType.FEATURE_COLLECTION;
		else
			return null;
	}

	ItemType type;
	Catalog catalog;
	private String mcsAddress;
	String id;
	String item;
	String itemType;
	String ownerName;
	User itemOwner;
	Date uploadedDate;
	Date modifiedDate;
	String guid;
	String name;
	String title;
	int size;
	int numComments;
	int numRatings;
	float avgRating;
	int numViews;
	List<String> typeKeywords;
	String description;
	List<String> tags;
	String snippet;
	String thumbnailPath;
	byte[] thumbnail;

	String documentation;
	Envelope extent;
	SpatialReference spatialReference;
	String licenseInfo;
	String url;
	String access;

	protected Item(URL url) {
	}

	public Item() {
	}

	/**
	 * Returns false when a filter is given and the parsed type does not equal the filter's item
	 * type, so the cursor drops this item.
	 */
	@Override
	public boolean fromJson(JsonParser response, Filter filter, Catalog catalog)
			throws Exception {

		boolean materialize = true;

		this.catalog = catalog;

		while (response.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = response.getCurrentName();
			response.nextToken();

			if (fieldname.equals("id")) {
				this.id = response.getText();
			} else if (fieldname.equals("item")) {
				this.item = response.getText();
			} else if (fieldname.equals("itemType")) {
				this.itemType = response.getText();
			} else if (fieldname.equals("owner")) {
				this.ownerName = response.getText();
			} else if (fieldname.equals("uploaded")) {
				// Dates may come as a numeric string or as an integer, both milliseconds since the
				// epoch; other token kinds leave the date unset.
				if (response.getCurrentToken() == JsonToken.VALUE_STRING) {
					this.uploadedDate = new Date(
							new Long(response.getText()).longValue());
				} else if (response.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					this.uploadedDate = new Date(response.getLongValue());
				}
			} else if (fieldname.equals("modified")) {
				if (response.getCurrentToken() == JsonToken.VALUE_STRING) {
					this.modifiedDate = new Date(
							new Long(response.getText()).longValue());
				} else if (response.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					this.modifiedDate = new Date(response.getLongValue());
				}
			} else if (fieldname.equals("guid")) {
				this.guid = response.getText();
			} else if (fieldname.equals("name")) {
				this.name = response.getText();
			} else if (fieldname.equals("title")) {
				this.title = response.getText();
			} else if (fieldname.equals("type")) {
				this.type = Item.parseType(response.getText());
			} else if (fieldname.equals("typeKeywords")) {
				this.typeKeywords = new ArrayList<String>();
				while (response.nextToken() != JsonToken.END_ARRAY) {
					this.typeKeywords.add(response.getText());
				}
			} else if (fieldname.equals("description")) {
				this.description = response.getText();
			} else if (fieldname.equals("tags")) {
				this.tags = new ArrayList<String>();
				while (response.nextToken() != JsonToken.END_ARRAY) {
					this.tags.add(response.getText());
				}
			} else if (fieldname.equals("snippet")) {
				this.snippet = response.getText();
			} else if (fieldname.equals("thumbnail")) {
				this.thumbnailPath = response.getText();
			} else if (fieldname.equals("documentation")) {
				this.documentation = response.getText();
			} else if (fieldname.equals("extent")) {
				// A JSON null extent shows as the text "null" and leaves the extent null.
				if (response.getText().equals("null")) {
					this.extent = null;
				} else {
					// The extent is expected as an array of two coordinate pairs, e.g.
					// [[xmin,ymin],[xmax,ymax]]. This step enters the outer array, the inner array
					// is entered below, and the extra steps cross the bracket between the pairs.
					response.nextToken();
					try {
						if (response.getCurrentToken() == JsonToken.START_ARRAY) {
							response.nextToken();
							double xmin = response.getDoubleValue();
							response.nextToken();
							double ymin = response.getDoubleValue();
							response.nextToken();
							response.nextToken();
							response.nextToken();
							double xmax = response.getDoubleValue();
							response.nextToken();
							double ymax = response.getDoubleValue();
							// Steps past both closing brackets so the outer loop resumes at the
							// next field name.
							response.nextToken();
							response.nextToken();
							this.extent = new Envelope(xmin, ymin, xmax, ymax);
						}
					} catch (JsonParseException jpe) {
						System.err
								.println("Error occurred while parsing the extent field of this Item : "
										+ this.id);
					}
				}
			} else if (fieldname.equals("spatialReference")) {
				String srefId = response.getText();
				// A numeric text is used as a well-known ID; any other text is retried as a
				// spatial reference text, and failure only prints a message.
				if ( !(srefId == null || srefId.equals("null")) ) {
					try {
						this.spatialReference = SpatialReference
								.create(Integer.parseInt(srefId));
					} catch (NumberFormatException e) {
						try {
							this.spatialReference = SpatialReference
									.create(response.getText());
						} catch (Exception ex) {
							System.err
									.println("Unable to construct spatial reference from "
											+ response.getText());
						}
					}
				} else {
					this.spatialReference = null;
				}
			} else if (fieldname.equals("accessInformation")) {
				// Both "accessInformation" and "access" write the same field, so whichever comes
				// later in the JSON wins.
				this.access = response.getText();
			} else if (fieldname.equals("licenseInfo")) {
				this.licenseInfo = response.getText();
			} else if (fieldname.equals("url")) {
				this.url = response.getText();
			} else if (fieldname.equals("access")) {
				this.access = response.getText();
			} else if (fieldname.equals("size")) {
				this.size = response.getIntValue();
			} else if (fieldname.equals("numComments")) {
				this.numComments = response.getIntValue();
			} else if (fieldname.equals("numRatings")) {
				this.numRatings = response.getIntValue();
			} else if (fieldname.equals("avgRating")) {
				this.avgRating = response.getFloatValue();
			} else if (fieldname.equals("numViews")) {
				this.numViews = response.getIntValue();
			}
		}

		// With a filter, an item of an unrecognized type has a null type and is dropped.
		if (filter != null && type != filter.itemType) {
			// this item does not materialize to the
			// specified filters, so skip it..
			materialize = false;
		}

		return materialize;
	}

	/**
	 * Returns the Item id
	 * 
	 * @return
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Not used for now
	 * 
	 * @return
	 * @throws CatalogException
	 */
	public User getOwner() throws CatalogException {
		throw new CatalogException("Not implemeted yet");
	}

	/**
	 * Returns name of the owner of this Item in a {@link Group}
	 * 
	 * @return
	 */
	public String getOwnerName() {
		return this.ownerName;
	}

	/**
	 * Returns the Date of uploading of this Item.
	 * 
	 * @return
	 */
	public Date getUploaded() {
		return this.uploadedDate;
	}

	/**
	 * Returns the date of modification of this Item.
	 * 
	 * @return
	 */
	public Date getModifiedDate() {
		return this.modifiedDate;
	}

	/**
	 * Returns the guid of this Item.
	 * 
	 * @return
	 */
	public String getGuid() {
		return this.guid;
	}

	/**
	 * Return the name of this Item.
	 * 
	 * @return
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the URL of the REST endpoint of a resource contained in this
	 * item.
	 * 
	 * @return
	 */
	public URL getUrl() {
		URL u = null;
		try {
			if (this.url != null) {
				u = new URL(this.url);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return u;
	}

	/**
	 * Returns the title of this Item.
	 * 
	 * @return
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns the type keywords of this Item.
	 * 
	 * @return
	 */
	public List<String> getKeywords() {
		return this.typeKeywords;
	}

	/**
	 * Returns the description for this Item.
	 * 
	 * @return
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns searchable tags of this item
	 * 
	 * @return
	 */
	public List<String> getTags() {
		return this.tags;
	}

	/**
	 * Returns a brief snippet about this item
	 * 
	 * @return
	 */
	public String getSnippet() {
		return this.snippet;
	}

	/**
	 * The basic principle of ArcGIS Portal is that all secondary resources are
	 * fetched lazily i.e. only on a as needed basis. This method fetches the
	 * thumbnail and caches it in memory. If you are not intererested in the
	 * thumbnail then do not invoke this method.
	 * 
	 * @return
	 */
	public byte[] getThumbnail() {
		try {
			if (this.thumbnail == null) {
				String url = this.catalog.getUrl() + "/content/items/"
						+ this.id + "/info/" + this.thumbnailPath;

				HashMap<String, String> params = new HashMap<String, String>();
				if (this.catalog.getUserToken() != null) {
					params = new HashMap<String, String>();
					params.put("token", this.catalog
							.getUserToken());
				}
				thumbnail = ServiceFetcher.fetchBytes(url, params, catalog.getRequestConfig());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return thumbnail;
	}

	/**
	 * Returns the thumbnail only if it was fetched before and present in the
	 * memory cache. Using this method is a good practice because it prevents
	 * accidental and un-wanted fetch of resources. For example, in an
	 * application where thumbnail is to be displayed once the control comes
	 * into view but not when the control is not in view, use this method.
	 * 
	 * @return
	 */
	public byte[] getThumbnailIfExists() {
		return this.thumbnail == null ? null : this.thumbnail;
	}

	/**
	 * Resets this Item object and releases any memory used by it. Use this
	 * method to delete this item and free up any resources assocaited to it.
	 * The object will not refetch any of the fields fetched by itself before.
	 * The memory however, released by this method is not guaranteed to be
	 * returned to Java VM before it actually invokes Garbage collection
	 * explicitly.
	 */
	public void clear() {
		this.thumbnail = null;
		this.licenseInfo = null;

		this.id = null;
		this.item = null;
		this.itemType = null;
		this.ownerName = null;
		this.itemOwner = null;
		this.uploadedDate = null;
		this.modifiedDate = null;

		this.guid = null;
		this.name = null;
		this.title = null;
		this.typeKeywords = null;

		this.description = null;
		this.tags = null;
		this.snippet = null;
		this.thumbnailPath = null;
		this.thumbnail = null;

		this.documentation = null;
		this.extent = null;
		this.spatialReference = null;
		this.licenseInfo = null;
		this.url = null;
		this.access = null;
		this.type = null;
		this.catalog = null;
	}

	/**
	 * Returns arbitrary documentation string associated with this Item.
	 * 
	 * @return
	 */
	public String getDocumentation() {
		return this.documentation;
	}

	/**
	 * Returns the extent of this Item. If the extent is unknown then this
	 * method will return null.
	 * 
	 * @return
	 */
	public Envelope getExtent() {
		return this.extent;
	}

	/**
	 * Returns the spatial reference for this Item.
	 * 
	 * @return
	 */
	public SpatialReference getSpRef() {
		return this.spatialReference;
	}

	/**
	 * Returns html with license info for this Item.
	 * 
	 * @return
	 */
	public String getLicenseInfoHtml() {
		return this.licenseInfo;
	}

	/**
	 * Returns access information of this Item.
	 * 
	 * @return
	 */
	public String getAccess() {
		return this.access;
	}

	/**
	 * Returns the number of comments provided by viewers of this Item.
	 * 
	 * @return
	 */
	public int getNumComments() {
		return this.numComments;
	}

	/**
	 * Returns the number of ratings provided by viewers of this Item.
	 * 
	 * @return
	 */
	public int getNumRatings() {
		return this.numRatings;
	}

	/**
	 * Returns the size in bytes for this Item.
	 * 
	 * @return
	 */
	public int getSize() {
		return this.size;
	}

	/**
	 * Returns the avg rating for this Item.
	 * 
	 * @return
	 */
	public float getAvgRating() {
		return this.avgRating;
	}

	/**
	 * Returns the number of times this Item has been viewed.
	 * 
	 * @return
	 */
	public int getNumViews() {
		return this.numViews;
	}

	/**
	 * Returns the type of this Item eg. {@link ItemType#WEB_MAP}
	 * 
	 * @return
	 */
	public ItemType getType() {
		return this.type;
	}

	@Override
	public <T extends PageableResultType> int compare(T p) {

		Date other = ((Item) p).uploadedDate;
		if (this.uploadedDate == null || other == null) {
			return this.uploadedDate == other ? 0
					: this.uploadedDate == null ? -1 : 1;
		}
		return this.uploadedDate.before(((Item) p).uploadedDate) ? -1 : this
				.uploadedDate
				.after(((Item) p).uploadedDate) ? 1 : 0;
	}

	public String getMCSAddress() {
		return this.mcsAddress;
	}

	public void setMCSAddress(String mcsAddress) {
		this.mcsAddress = mcsAddress;
	}
}
