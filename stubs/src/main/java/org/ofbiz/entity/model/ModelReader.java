/*
 * Stand-in for OFBiz's ModelReader (host framework): reads every component's entitydef/*.xml
 * (entity, view-entity); two definitions of one entity are merged.
 */
package org.ofbiz.entity.model;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ofbiz.base.component.ComponentConfig;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModelReader {

	private final Map<String, ModelEntity> entities = new LinkedHashMap<String, ModelEntity>();

	/**
	 * Every entitydef file is parsed here in the public constructor; OFBiz obtains its reader
	 * through the static getModelReader for a delegator name instead.
	 */
	public ModelReader() {
		for (File file : ComponentConfig.getFiles("entitydef", ".xml")) {
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
				for (Element element : children(root, null)) {
					String tag = element.getTagName();
					if ("entity".equals(tag)) {
						readEntity(element);
					} else if ("view-entity".equals(tag)) {
						readView(element);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Could not read entity model " + file + ": " + e.getMessage(), e);
			}
		}
		for (ModelEntity entity : entities.values()) {
			entity.resolve(this);
		}
	}

	public ModelEntity getModelEntity(String entityName) {
		ModelEntity entity = entities.get(entityName);
		if (entity == null) {
			// An unknown name throws the unchecked IllegalArgumentException here; OFBiz's
			// getModelEntity throws the checked GenericEntityException.
			throw new IllegalArgumentException("Entity not found in the entity model: " + entityName);
		}
		return entity;
	}

	public Collection<ModelEntity> getEntities() {
		return entities.values();
	}

	private ModelEntity entity(String name, boolean view) {
		ModelEntity entity = entities.get(name);
		if (entity == null) {
			entity = new ModelEntity(name);
			entity.view = view;
			entities.put(name, entity);
		}
		return entity;
	}

	private void readEntity(Element element) {
		ModelEntity entity = entity(element.getAttribute("entity-name"), false);
		for (Element field : children(element, "field")) {
			if (!entity.fields.containsKey(field.getAttribute("name"))) {
				entity.fields.put(field.getAttribute("name"), new ModelField(field.getAttribute("name"), field.getAttribute("type")));
			}
		}
		for (Element pk : children(element, "prim-key")) {
			if (!entity.pkNames.contains(pk.getAttribute("field"))) {
				entity.pkNames.add(pk.getAttribute("field"));
			}
		}
		readRelations(entity, element);
	}

	private void readView(Element element) {
		ModelEntity view = entity(element.getAttribute("entity-name"), true);
		for (Element member : children(element, "member-entity")) {
			view.members.put(member.getAttribute("entity-alias"), member.getAttribute("entity-name"));
		}
		for (Element all : children(element, "alias-all")) {
			view.aliasAll.add(all.getAttribute("entity-alias"));
		}
		for (Element alias : children(element, "alias")) {
			view.addViewAlias(alias.getAttribute("entity-alias"), alias.getAttribute("name"), alias.getAttribute("field"), alias.getAttribute("function"));
			if ("true".equals(alias.getAttribute("prim-key"))) {
				view.pkNames.add(alias.getAttribute("name"));
			}
		}
		for (Element link : children(element, "view-link")) {
			ModelEntity.ViewLink viewLink = view.addLink(link.getAttribute("entity-alias"), link.getAttribute("rel-entity-alias"), "true".equals(link.getAttribute("rel-optional")));
			for (Element keyMap : children(link, "key-map")) {
				viewLink.keyMaps.add(new ModelKeyMap(keyMap.getAttribute("field-name"), keyMap.getAttribute("rel-field-name")));
			}
		}
		readRelations(view, element);
	}

	private void readRelations(ModelEntity entity, Element element) {
		for (Element rel : children(element, "relation")) {
			ModelRelation relation = new ModelRelation(rel.getAttribute("type"), rel.getAttribute("title"), rel.getAttribute("rel-entity-name"), rel.getAttribute("fk-name"));
			for (Element keyMap : children(rel, "key-map")) {
				relation.keyMaps.add(new ModelKeyMap(keyMap.getAttribute("field-name"), keyMap.getAttribute("rel-field-name")));
			}
			if (entity.getRelation(relation.getName()) == null) {
				entity.relations.add(relation);
			}
		}
	}

	private static java.util.List<Element> children(Element parent, String tag) {
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
				list.add((Element) node);
			}
		}
		return list;
	}
}
