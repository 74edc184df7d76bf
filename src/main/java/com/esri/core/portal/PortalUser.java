package com.esri.core.portal;

import com.esri.core.internal.tasks.ags.FetchUserContentTask;
import com.esri.core.internal.tasks.ags.FetchUserTask;
import com.esri.core.internal.tasks.ags.PortalConnection;
import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Portal User.
 * 
 */
public class PortalUser {
  final Portal portal;
  String username;
  String fullName;
  String thumbnailFileName;
  String email;
  List<String> tags;
  long created;
  long modified;
  List<PortalGroup> groups;
  PortalAccess access;
  String organizationId;
  /**
   * Stays null when the JSON has no "role" field or the field holds no text.
   */
  PortalUserRole role = null;

  PortalUser(Portal portal) {
    this.portal = portal;
  }

  /**
   * Create a new <code>PortalUser</code> fetched from the portal.
   * 
   * @param portal
   *          the portal instance the user belongs to.
   * @param username
   *          the username of the user to retrieve
   * @return the user.
   * @throws Exception
   *           the exception
   */
  public static PortalUser newInstance(Portal portal, String username) throws Exception {
    PortalConnection conn = new PortalConnection(portal);
    // portal.findSharingUrl() can throw, and the exception reaches the caller.
    return new FetchUserTask(conn, portal.findSharingUrl(), username, portal.credentials).execute();
  }

  /**
   * Fetch this user's <code>PortalUserContent</code>
   * 
   * @return the content for this user
   */
  public PortalUserContent fetchContent() throws Exception {
    return fetchContentInFolder(null);
  }

  /**
   * Fetch this user's <code>PortalUserContent</code> in the specified
   * <code>folder</code>
   * 
   * @param folderId
   *          fetch user content in the specified <code>folder</code>. If null,
   *          only fetch the content in the root.
   * @return the content for this user in the specified <code>folder</code>
   */
  public PortalUserContent fetchContentInFolder(String folderId) throws Exception {
    PortalUserContent content = null;
    // Returns null, without any network call, when username is null or empty.
    if ((username != null) && (!"".equals(username))) {
      PortalConnection conn = new PortalConnection(portal);
      content = new FetchUserContentTask(conn, portal.findSharingUrl(), username, folderId, portal.credentials).execute();
    }
    return content;
  }

  /**
   * Get the URL used to return the thumbnail info.json
   * 
   * @return the info url or null if there is an error
   */
  private final String getInfoUrl() {
    // Returns null when findSharingUrl throws. The fetch in fetchThumbnail then gets a null URL.
    String url = null;
    try {
      url = portal.findSharingUrl() + "/community/users/" + username + "/info/" + thumbnailFileName;
    } catch (Exception e) {
      // ignore
    }
    return url;
  }

  /**
   * Fetch this user's thumbnail image.
   * 
   * @return the thumbnail image's bytes.
   */
  public byte[] fetchThumbnail() throws Exception {
    byte[] data = null;

    boolean thumbnailExists = true;
    // The literal string "null", in any case, is treated as no thumbnail, the same as null or
    // blank text.
    if ((thumbnailFileName == null) || (thumbnailFileName.trim().length() == 0) || ("null".equalsIgnoreCase(thumbnailFileName))) {
      thumbnailExists = false;
    }
    if (thumbnailExists) {
      PortalFetchThumbnail task = new PortalFetchThumbnail(getInfoUrl(), portal.credentials);
      data = task.execute();
    }
    return data;
  }

  /**
   * Create a new <code>PortalUser</code> from JSON
   * 
   * @param parser
   *          the JSON <code>JsonParser</code> containing the PortalUser JSON
   * @param portal
   *          the Portal instance this user belongs to
   * @return the PortalUser from JSON.
   */
  public static PortalUser fromJson(JsonParser parser, Portal portal) throws Exception {
    PortalUser user = null;

    // Returns null when the parser is not at the start of an object.
    if (EsriJsonUtils.atStartObject(parser)) {
      user = new PortalUser(portal);
      // Turns on lenient parsing of unquoted control characters for this parser from here on, and
      // that also affects whoever reads from it afterwards.
      parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String currentName = parser.getCurrentName();
        // Moves from the field name to its value. Every branch must use up exactly that value so
        // the loop stays in step.
        parser.nextToken();

        if (currentName.equals("created")) {
          user.created = parser.getLongValue();
        } else if (currentName.equals("email")) {
          user.email = parser.getText();
        } else if (currentName.equals("fullName")) {
          user.fullName = parser.getText();
        } else if (currentName.equals("groups")) {
          user.groups = new ArrayList<PortalGroup>();
          // Expects the value to be an array. PortalGroup.fromJson must stop on each group's
          // END_OBJECT so that this loop can find END_ARRAY.
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            PortalGroup group = PortalGroup.fromJson(parser, portal);
            user.groups.add(group);
          }
        } else if (currentName.equals("modified")) {
          user.modified = parser.getLongValue();
        } else if (currentName.equals("tags")) {
          user.tags = new ArrayList<String>();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            String tag = parser.getText();
            user.tags.add(tag);
          }
        } else if (currentName.equals("thumbnail")) {
          user.thumbnailFileName = parser.getText();
        } else if (currentName.equals("username")) {
          user.username = parser.getText();
        } else if (currentName.equals("access")) {
          String accessStr = parser.getText();
          // The access label is read in the format chosen by the portal's pre-1.6.2 flag.
          user.access = PortalAccess.fromLabel(accessStr, portal.isPreVersion162());
        } else if (currentName.equals("role")) {
            String role = parser.getText();
            if (StringUtil.hasText(role)) {
              // Lower-cased before the lookup. Any role that is not known becomes UNKNOWN_ROLE.
              user.role = PortalUserRole.fromString(role.toLowerCase());
            }
        } else if (currentName.equals("orgId")) {
          user.organizationId = parser.getText();
        } else if (currentName.equals("accountid")) {
          user.organizationId = parser.getText();
        } else {
          // Unknown fields are skipped, including any nested object or array, so parsing stays
          // aligned.
          parser.skipChildren();
        }
      }
    }

    return user;
  }

  /**
   * Get the Portal this user belongs to.
   * 
   * @return the portal
   */
  public Portal getPortal() {
    return portal;
  }

  /**
   * Get the username
   * 
   * @return the username
   */
  public String getUsername() {
    return username;
  }

  /**
   * Get the fullName
   * 
   * @return the fullName
   */
  public String getFullName() {
    return fullName;
  }

  /**
   * Get the thumbnailFileName
   * 
   * @return the thumbnailFileName
   */
  public String getThumbnailFileName() {
    return thumbnailFileName;
  }

  /**
   * Get the email
   * 
   * @return the email
   */
  public String getEmail() {
    return email;
  }

  /**
   * Get the tags
   * 
   * @return the tags
   */
  public List<String> getTags() {
    return tags;
  }

  /**
   * Get the created
   * 
   * @return the created
   */
  public long getCreated() {
    return created;
  }

  /**
   * Get the modified
   * 
   * @return the modified
   */
  public long getModified() {
    return modified;
  }

  /**
   * Get the groups
   * 
   * @return the groups
   */
  public List<PortalGroup> getGroups() {
    return groups;
  }

  /**
   * Get the access
   * 
   * @return the access
   */
  public PortalAccess getAccess() {
    return access;
  }
  
  /**
   * Gets the user role.
   * 
   * @return
   *      The user role.
   */
  public PortalUserRole getRole() {
    return role;
  }

  /**
   * Get the organizationId
   * 
   * @return the organizationId
   */
  public String getOrganizationId() {
    return organizationId;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((access == null) ? 0 : access.hashCode());
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result + ((email == null) ? 0 : email.hashCode());
    result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
    result = prime * result
        + ((groups == null) ? 0 : groups.hashCode());
    result = prime * result + (int) (modified ^ (modified >>> 32));
    result = prime * result
        + ((organizationId == null) ? 0 : organizationId.hashCode());
    // The portal takes part only through its URL. A null check guards portal but not getUrl().
    result = prime * result
        + ((portal == null) ? 0 : portal.getUrl().hashCode());
    result = prime * result + ((role == null) ? 0 : role.hashCode());
    result = prime * result + ((tags == null) ? 0 : tags.hashCode());
    result = prime
        * result
        + ((thumbnailFileName == null) ? 0 : thumbnailFileName
            .hashCode());
    result = prime * result
        + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PortalUser other = (PortalUser) obj;
    if (access != other.access)
      return false;
    if (created != other.created)
      return false;
    if (email == null) {
      if (other.email != null)
        return false;
    } else if (!email.equals(other.email))
      return false;
    if (fullName == null) {
      if (other.fullName != null)
        return false;
    } else if (!fullName.equals(other.fullName))
      return false;
    if (groups == null) {
      if (other.groups != null)
        return false;
    } else if (!groups.equals(other.groups))
      return false;
    if (modified != other.modified)
      return false;
    if (organizationId == null) {
      if (other.organizationId != null)
        return false;
    } else if (!organizationId.equals(other.organizationId))
      return false;
    // When this portal is not null and the other's is, other.portal.getUrl() throws a
    // NullPointerException.
    if (portal == null) {
      if (other.portal != null)
        return false;
    } else if (!portal.getUrl().equals(other.portal.getUrl()))
      return false;
    if (role != other.role)
      return false;
    if (tags == null) {
      if (other.tags != null)
        return false;
    } else if (!tags.equals(other.tags))
      return false;
    if (thumbnailFileName == null) {
      if (other.thumbnailFileName != null)
        return false;
    } else if (!thumbnailFileName.equals(other.thumbnailFileName))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PortalUser [");
    if (portal != null) {
      builder.append("portal=").append(portal.getUrl()).append(", ");
    }
    if (username != null) {
      builder.append("username=").append(username).append(", ");
    }
    if (fullName != null) {
      builder.append("fullName=").append(fullName).append(", ");
    }
    if (thumbnailFileName != null) {
      builder.append("thumbnailFileName=").append(thumbnailFileName).append(
          ", ");
    }
    if (email != null) {
      builder.append("email=").append(email).append(", ");
    }
    if (tags != null) {
      builder.append("tags=").append(tags).append(", ");
    }
    builder.append("created=").append(created).append(", modified=").append(
        modified).append(", ");
    if (groups != null) {
      builder.append("groups=").append(groups).append(", ");
    }
    if (access != null) {
      builder.append("access=").append(access).append(", ");
    }
    if (organizationId != null) {
      builder.append("organizationId=").append(organizationId).append(
          ", ");
    }
    if (role != null) {
      builder.append("role=").append(role);
    }
    builder.append("]");
    return builder.toString();
  }

}
