package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * This class modifies the attributes of one or more features using a join.
 */
public class JoinTableDataSource extends DataSource {

	/**
	 * The kinds of join that can combine the left and right table.
	 */
	public enum JoinType {
		/** Left outer join */
		LeftOuter("esriLeftOuterJoin"),

		/** left inner join */
		LeftInner("esriLeftInnerJoin");

		private String value;

		/**
		 * Each value is the string the join type takes in JSON. Keep the values distinct.
		 */
		private JoinType(String value) {
			this.value = value;
		}

		/**
		 * 
		 * Returns string value
		 * 
		 * @return string represets join type
		 */
		public String getValue() {
			return value;
		}
	}

	private LayerSource leftTableSource;
	private LayerSource rightTableSource;
	private String leftTableKey;
	private String rightTableKey;
	private JoinType joinType;

	/**
	 * Constructs empty JoinTableDataSource instance.
	 * 
	 */
	public JoinTableDataSource() {
		// The type is fixed at construction, so toJson can write the "type" field without any
		// further setup.
		setType(DataSourceType.joinTable);
	}

	/**
	 * Returns the Layer Source that represents the left table to be used by the
	 * join operation.
	 * 
	 * @return left table Source
	 */
	public LayerSource getLeftTableSource() {
		return leftTableSource;
	}

	/**
	 * Sets the Layer Source that represents the left table to be used by the
	 * join operation.
	 * 
	 * @param leftTableSource
	 */
	public void setLeftTableSource(LayerSource leftTableSource) {
		this.leftTableSource = leftTableSource;
	}

	/**
	 * Returns the Layer Source that represents the right table to be used by
	 * the join operation.
	 * 
	 * @return right table source
	 */
	public LayerSource getRightTableSource() {
		return rightTableSource;
	}

	/**
	 * Sets the Layer Source that represents the right table to be used by the
	 * join operation.
	 * 
	 * @param rightTableSource
	 */
	public void setRightTableSource(LayerSource rightTableSource) {
		this.rightTableSource = rightTableSource;
	}

	/**
	 * Returns the field name from the left table that will be used as the keys
	 * in the join operation.
	 * 
	 * @return left table key
	 */
	public String getLeftTableKey() {
		return leftTableKey;
	}

	/**
	 * Sets the field name from the left table that will be used as the keys in
	 * the join operation.
	 * 
	 * @param leftTableKey
	 */
	public void setLeftTableKey(String leftTableKey) {
		this.leftTableKey = leftTableKey;
	}

	/**
	 * Returns the field name from the right table that will be used as the keys
	 * in the join operation.
	 * 
	 * @return right table key
	 */
	public String getRightTableKey() {
		return rightTableKey;
	}

	/**
	 * Sets the field name from the right table that will be used as the keys in
	 * the join operation.
	 * 
	 * @param rightTableKey
	 */
	public void setRightTableKey(String rightTableKey) {
		this.rightTableKey = rightTableKey;
	}

	/**
	 * Returns how the left and right table should be joined.
	 * 
	 * @return join type
	 */
	public JoinType getJoinType() {
		return joinType;
	}

	/**
	 * Sets how the left and right table should be joined.
	 * 
	 * @param joinType
	 */
	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
		generator.writeStartObject();
		generator.writeFieldName("type");
		generator.writeString(getType().toString());
		generator.writeFieldName("leftTableSource");
		// writeRawValue copies the nested source's JSON text without escaping, so each source's
		// toJson must return one complete JSON value.
		generator.writeRawValue(leftTableSource.toJson());
		generator.writeFieldName("rightTableSource");
		generator.writeRawValue(rightTableSource.toJson());
		// A null key is still written, as a JSON null, rather than left out.
		generator.writeStringField("leftTableKey", leftTableKey);
		generator.writeStringField("rightTableKey", rightTableKey);
		// The wire form is the string value, not the constant name. LeftOuter is written as
		// "esriLeftOuterJoin".
		generator.writeStringField("joinType", joinType.getValue());
		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}

	@Override
	public String toString() {
		// This shows the join type's constant name, not its JSON value.
		return "JoinTableDataSource [" + super.toString() + ",leftTableSource="
				+ leftTableSource + ", rightTableSource=" + rightTableSource
				+ ", leftTableKey=" + leftTableKey + ", rightTableKey="
				+ rightTableKey + ", joinType=" + joinType + "]";
	}

}
