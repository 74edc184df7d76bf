package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * The two tables in a Geodatabase can be related to each other using
 * the RelationshipClasses available in the Geodatabase.
 *
 */
public class LayerRelationship {

	/**
	 * Each value is the server string. toString appends it; for example, ONE_TO_MANY prints
	 * "ONE_TO_MANY(esriRelCardinalityOneToMany)".
	 */
	public enum Cardinality {
		ONE_TO_ONE("esriRelCardinalityOneToOne"),
		ONE_TO_MANY("esriRelCardinalityOneToMany"), 
		MANY_TO_MANY("esriRelCardinalityManyToMany");

		String value;

		private Cardinality(String value) {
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
		 * Exact, case-sensitive match. Null or an unknown string returns null.
		 */
		public static Cardinality get(String value) {
			for (Cardinality card : Cardinality.values()) {
				if (card.value.equals(value)) {
					return card;
				}
			}

			return null;
		}
	}

	public enum Role {
		ORIGIN("esriRelRoleOrigin"), DESTINATION("esriRelRoleDestination");

		String value;

		private Role(String value) {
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
		 * Exact, case-sensitive match. Null or an unknown string returns null.
		 */
		public static Role get(String value) {
			for (Role role : Role.values()) {
				if (role.value.equals(value)) {
					return role;
				}
			}

			return null;
		}
	}

	/**
	 * There are no setters. Only fromJson assigns these fields, and absent keys keep their
	 * defaults: 0, null or false.
	 */
	private int id;
	private String name;
	private int relatedTableId;
	private String keyField;
	private Cardinality cardinality;
	private Role role;
	private boolean composite;

	/**
	 * Gets relationship class ID.
	 * 
	 * @return relationship class ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the relationship verb that describes the relationship from the origin
	 * table to the destination table.
	 * 
	 * @return relationship class name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the ID of the related table, either origin or destination.
	 * 
	 * @return related table ID
	 */
	public int getRelatedTableId() {
		return relatedTableId;
	}

	/**
	 * Gets the field name in the layer referenced by key.
	 * 
	 * @return key name
	 */
	public String getKeyField() {
		return keyField;
	}

	/**
	 * Gets the cardinality of the relationship.
	 * 
	 * @return {@link Cardinality}
	 */
	public Cardinality getCardinality() {
		return cardinality;
	}

	/**
	 * Gets the role of the feature layer in the relationship. The role
	 * determines whether the feature layer is the origin or the destination of
	 * the relationship.
	 * 
	 * @return {@link Role}
	 */
	public Role getRole() {
		return role;
	}

	/**
	 * Determines whether the relationship is composite.
	 * 
	 * @return composite flag
	 */
	public boolean isComposite() {
		return composite;
	}

	/**
	 * Constructs LayerRelationship from JSON.
	 * 
	 * @param parser
	 *            JSON parser.
	 * 
	 * @return New LayerRelationship instance.
	 * 
	 * @throws Exception
	 */
	public static LayerRelationship fromJson(JsonParser parser) throws Exception {
		// The parser must sit on START_OBJECT. Otherwise this returns null without consuming
		// anything.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		LayerRelationship info = new LayerRelationship();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(fieldName)) {
				// getIntValue needs a numeric token. A quoted number is not accepted.
				info.id = parser.getIntValue();
			} else if ("name".equals(fieldName)) {
				info.name = parser.getText();
			} else if ("relatedTableId".equals(fieldName)) {
				info.relatedTableId = parser.getIntValue();
			} else if ("cardinality".equals(fieldName)) {
				info.cardinality = Cardinality.get(parser.getText());
			} else if ("role".equals(fieldName)) {
				info.role = Role.get(parser.getText());
			} else if ("keyField".equals(fieldName)) {
				info.keyField = parser.getText();
			} else if ("composite".equals(fieldName)) {
				// getBooleanValue needs a JSON true or false token, not the text "true".
				info.composite = parser.getBooleanValue();
			} else {
				// Skips nested content of unknown keys so that the loop stays at this object's
				// level.
				parser.skipChildren();
			}
		}
		return info;
	}

	@Override
	public String toString() {
		// keyField is not included.
		return "[Id: " + id + ", Name: " + name + ", RelatedTableId: "
				+ relatedTableId + ", Cardinality: " + cardinality + ", Role: "
				+ role + ", composite: " + composite + "]";
	}

}
