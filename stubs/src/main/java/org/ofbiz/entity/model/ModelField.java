/* Stand-in for OFBiz's ModelField (host framework): a field, its type and, in a view, its source. */
package org.ofbiz.entity.model;

import java.math.BigDecimal;

public class ModelField {

	final String name;
	String type;
	Class<?> javaType;
	String sqlType;
	// view-entity aliases only
	String entityAlias;
	String field;
	String function;

	ModelField(String name, String type) {
		this.name = name;
		setType(type);
	}

	/**
	 * Types are fixed here, unlike OFBiz, which reads them from the datasource's fieldtype file;
	 * an unknown or empty type falls back to String and TEXT.
	 */
	void setType(String type) {
		this.type = type;
		if ("date-time".equals(type)) {
			javaType = java.sql.Timestamp.class;
			sqlType = "TIMESTAMP";
		} else if ("date".equals(type)) {
			javaType = java.sql.Date.class;
			sqlType = "DATE";
		} else if ("time".equals(type)) {
			javaType = java.sql.Time.class;
			sqlType = "TIME";
		} else if ("currency-amount".equals(type)) {
			javaType = BigDecimal.class;
			sqlType = "NUMERIC(18,2)";
		} else if ("currency-precise".equals(type)) {
			javaType = BigDecimal.class;
			sqlType = "NUMERIC(18,3)";
		} else if ("fixed-point".equals(type)) {
			javaType = BigDecimal.class;
			sqlType = "NUMERIC(18,6)";
		} else if ("floating-point".equals(type)) {
			javaType = Double.class;
			sqlType = "DOUBLE PRECISION";
		} else if ("numeric".equals(type)) {
			javaType = Long.class;
			sqlType = "BIGINT";
		} else if ("blob".equals(type) || "byte-array".equals(type)) {
			javaType = byte[].class;
			sqlType = "BYTEA";
		} else {
			javaType = String.class;
			sqlType = "TEXT";
		}
	}

	public String getName() {
		return name;
	}

	public Class<?> getJavaType() {
		return javaType;
	}

	public String getSqlType() {
		return sqlType;
	}

	public String getColName() {
		return ModelEntity.toSqlName(name);
	}
}
