/* Stand-in for OFBiz's ModelRelation (host framework): what getRelated/getRelatedOne follow; one with an fk-name is a foreign key. */
package org.ofbiz.entity.model;

import java.util.ArrayList;
import java.util.List;

public class ModelRelation {

	final String type;
	final String title;
	final String relEntityName;
	final String fkName;
	final List<ModelKeyMap> keyMaps = new ArrayList<ModelKeyMap>();

	ModelRelation(String type, String title, String relEntityName, String fkName) {
		this.type = type;
		this.title = title == null ? "" : title;
		this.relEntityName = relEntityName;
		this.fkName = fkName == null ? "" : fkName;
	}

	public String getName() {
		return title + relEntityName;
	}

	public String getType() {
		return type;
	}

	public String getRelEntityName() {
		return relEntityName;
	}

	public String getFkName() {
		return fkName;
	}

	public List<ModelKeyMap> getKeyMaps() {
		return keyMaps;
	}

	/**
	 * OFBiz reads these via ModelKeyMap.getFieldName and getRelFieldName; here they are static
	 * helpers.
	 */
	public static String fieldName(ModelKeyMap keyMap) {
		return keyMap.fieldName;
	}

	public static String relFieldName(ModelKeyMap keyMap) {
		return keyMap.relFieldName;
	}
}
