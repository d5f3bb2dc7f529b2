/*
 * Stand-in for OFBiz's seed data loader (host framework): every component's data/*.xml
 * (entity-engine-xml, one element a row, fields as attributes) goes into the tables that this start
 * created, as into a new install; tables already there keep their rows, what users changed or deleted.
 */
package org.ofbiz.entity.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ofbiz.base.component.ComponentConfig;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntityDataLoader {

	public static int loadAll(GenericDelegator delegator) throws GenericEntityException {
		int count = 0;
		for (File file : ComponentConfig.getFiles("data", ".xml")) {
			List<GenericValue> values = new ArrayList<GenericValue>();
			try {
				NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();
				for (int i = 0; i < rows.getLength(); i++) {
					Node row = rows.item(i);
					if (row instanceof Element) {
						Map<String, Object> fields = new LinkedHashMap<String, Object>();
						NamedNodeMap attributes = row.getAttributes();
						for (int j = 0; j < attributes.getLength(); j++) {
							fields.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
						}
						GenericValue value = delegator.makeValidValue(((Element) row).getTagName(), fields);
						Map<String, Object> pk = new LinkedHashMap<String, Object>();
						for (String name : value.getModelEntity().getPkFieldNames()) {
							pk.put(name, value.get(name));
						}
						if (delegator.isNewEntity(value.getEntityName()) && delegator.findByPrimaryKey(value.getEntityName(), pk) == null) {
							values.add(value);
						}
					}
				}
			} catch (Exception e) {
				throw new GenericEntityException("Could not read seed data " + file + ": " + e.getMessage(), e);
			}
			delegator.storeAll(values);
			count += values.size();
		}
		return count;
	}
}
