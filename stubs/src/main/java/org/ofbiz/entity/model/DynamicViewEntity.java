/* Stand-in for OFBiz's DynamicViewEntity (host framework): a view built at run time, queried as a join. */
package org.ofbiz.entity.model;

import java.util.List;

public class DynamicViewEntity extends ModelEntity {

	public DynamicViewEntity() {
		super("DynamicView");
		view = true;
	}

	public void addMemberEntity(String entityAlias, String entityName) {
		members.put(entityAlias, entityName);
		resolved = false;
	}

	public void addAlias(String entityAlias, String name) {
		addViewAlias(entityAlias, name, null, null);
		resolved = false;
	}

	public void addViewLink(String entityAlias, String relEntityAlias, Boolean relOptional, List<ModelKeyMap> modelKeyMaps) {
		addLink(entityAlias, relEntityAlias, Boolean.TRUE.equals(relOptional)).keyMaps.addAll(modelKeyMaps);
		resolved = false;
	}
}
