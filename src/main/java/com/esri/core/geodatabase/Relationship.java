package com.esri.core.geodatabase;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the properties of a relationship. A relationship is used to define
 * the specifics of how two tables are related.
 */
public class Relationship {
  int id;
  String name;
  String keyField;
  Cardinality cardinality;
  Role role;
  boolean composite;

  /**
   * Set only by fromJson, and used to resolve the related table lazily.
   */
  private Geodatabase geodatabase;
  private GeodatabaseFeatureTable relatedTable;
  private int relatedTableId;

  /**
   * Id of the relationship.
   */
  public int getId() {
    return id;
  }

  /**
   * Name of the relationship.
   */
  public String getName() {
    return name;
  }

  /**
   * The key field used in the relationship.
   */
  public String getKeyField() {
    return keyField;
  }

  /**
   * The number of records that can be part of a relationship.
   *
   * @see Cardinality
   */
  public Cardinality getCardinality() {
    return cardinality;
  }

  /**
   * The role used for the table end of the relationship.
   *
   * @see Role
   */
  public Role getRole() {
    return role;
  }

  public boolean isComposite() {
    return composite;
  }

  int getRelatedTableId() {
    return relatedTableId;
  }

  void setRelatedTable(GeodatabaseFeatureTable relatedTable) {
    this.relatedTable = relatedTable;
  }

  /**
   * Returns the table set explicitly if there is one. Otherwise it searches the tables of the
   * geodatabase for the one whose layer id equals relatedTableId, and gives null when none
   * matches. The searched result is not cached.
   */
  public GeodatabaseFeatureTable getRelatedTable() {
    if (relatedTable != null)
      return relatedTable;
    for (GeodatabaseFeatureTable geodb : geodatabase.getGeodatabaseTables()) {
      if (geodb.getLayerServiceInfo().getId() == relatedTableId)
        return geodb;
    }
    return null;
  }

  /**
   * Reads an object and collects the entries of its "relationships" array, skipping every other
   * member. Returns null when the parser is not at an object start, and an empty list when the
   * array is absent.
   */
  public static List<Relationship> listFromJson(JsonParser parser, Geodatabase geodatabase) throws Exception {
    if (geodatabase == null)
      throw new RuntimeException("Geodatabase can't be null.");

    List<Relationship> retList = new ArrayList<Relationship>();
    boolean isStartObject = EsriJsonUtils.atStartObject(parser);
    if (isStartObject) {

      while (parser.nextToken() != JsonToken.END_OBJECT) {

        String fieldname = parser.getCurrentName();
        // Moves to the value of the member, so skipChildren below skips the whole value, including
        // nested objects or arrays.
        parser.nextToken();
        if ("relationships".equals(fieldname)) {
          if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (parser.nextToken() != JsonToken.END_ARRAY) {
              Relationship relationship = Relationship.fromJson(parser, geodatabase);
              retList.add(relationship);
            }
          }
        } else {
          parser.skipChildren();
        }
      }
      return retList;
    }
    return null;
  }

  /**
   * Fills only the known keys and skips any others. Missing keys keep their defaults: 0, null or
   * false. An unrecognized cardinality or role string gives null.
   */
  public static Relationship fromJson(JsonParser parser, Geodatabase geodatabase) throws Exception {
    boolean isStartObject = EsriJsonUtils.atStartObject(parser);

    if (!isStartObject) {
      throw new RuntimeException("Illegal format for relationships.");
    }
    Relationship ret = new Relationship();
    ret.geodatabase = geodatabase;

    while (parser.nextToken() != JsonToken.END_OBJECT) {

      String fieldname = parser.getCurrentName();
      parser.nextToken();
      if ("id".equals(fieldname)) {
        ret.id = parser.getIntValue();
      } else if ("name".equals(fieldname)) {
        ret.name = parser.getText();
      } else if ("relatedTableId".equals(fieldname)) {
        ret.relatedTableId = parser.getIntValue();
      } else if ("cardinality".equals(fieldname)) {
        ret.cardinality = Cardinality.get(parser.getText());
      } else if ("role".equals(fieldname)) {
        ret.role = Role.get(parser.getText());
      } else if ("keyField".equals(fieldname)) {
        ret.keyField = parser.getText();
      } else if ("composite".equals(fieldname)) {
        ret.composite = parser.getBooleanValue();
      } else {
        parser.skipChildren();
      }
    }
    return ret;
  }

  @Override
  public String toString() {
    return "Relationship [id=" + id + ", name=" + name + "]";
  }

  /**
   * Defines the possible number of records in a relationship.
   *
   */
  public enum Cardinality {
    /** One record in table A relates to one record in table B. */
    ONE_TO_ONE("esriRelCardinalityOneToOne"),
    /** Each record in table A relates to many records in table B. */
    ONE_TO_MANY("esriRelCardinalityOneToMany"),
    /** Both tables can have multiple records relating to either the origin table records, or the related table records. */
    MANY_TO_MANY("esriRelCardinalityManyToMany");

    String value;

    Cardinality(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return super.toString() + "(" + value + ")";
    }

    /**
     * Matches the exact service string, with case significant. Unknown or null input gives null,
     * not an exception.
     */
    public static Cardinality get(String value) {
      for (Cardinality card : Cardinality.values()) {
        if (card.value.equals(value))
          return card;
      }
      return null;
    }
  }

  /**
   * Defines the role in a relationship that the table plays.
   */
  public enum Role {
    /**
     * The origin table.
     */
    ORIGIN("esriRelRoleOrigin"),
    /**
     * The destination table.
     */
    DESTINATION("esriRelRoleDestination");

    String value;

    Role(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return super.toString() + "(" + value + ")";
    }

    /**
     * Exact service string match, with case significant. Unknown or null input gives null.
     */
    public static Role get(String value) {
      for (Role role : Role.values()) {
        if (role.value.equals(value))
          return role;
      }
      return null;
    }
  }
}
