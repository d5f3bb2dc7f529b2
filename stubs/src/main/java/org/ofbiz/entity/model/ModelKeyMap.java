/* Stand-in for OFBiz's ModelKeyMap (host framework): one field pair of a relation or view link. */
package org.ofbiz.entity.model;

import java.util.ArrayList;
import java.util.List;

public class ModelKeyMap {

	final String fieldName;
	final String relFieldName;

	public ModelKeyMap(String fieldName, String relFieldName) {
		this.fieldName = fieldName;
		this.relFieldName = relFieldName == null || relFieldName.isEmpty() ? fieldName : relFieldName;
	}

	public static List<ModelKeyMap> makeKeyMapList(String fieldName, String relFieldName) {
		List<ModelKeyMap> list = new ArrayList<ModelKeyMap>();
		list.add(new ModelKeyMap(fieldName, relFieldName));
		return list;
	}
}
