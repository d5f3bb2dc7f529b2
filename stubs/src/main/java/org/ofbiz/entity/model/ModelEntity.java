/*
 * Stand-in for OFBiz's ModelEntity / ModelViewEntity (host framework): an entity read from an
 * entitydef file, or a view over member entities that becomes an SQL join.
 */
package org.ofbiz.entity.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Views and plain entities share this one class, told apart by the view flag, and it builds their
 * SQL FROM clauses itself; OFBiz models views with the subclass ModelViewEntity.
 */
public class ModelEntity {

	String entityName;
	final Map<String, ModelField> fields = new LinkedHashMap<String, ModelField>();
	final List<String> pkNames = new ArrayList<String>();
	final List<ModelRelation> relations = new ArrayList<ModelRelation>();
	// view-entity parts
	boolean view;
	final Map<String, String> members = new LinkedHashMap<String, String>();
	final List<String> aliasAll = new ArrayList<String>();
	final List<ViewLink> viewLinks = new ArrayList<ViewLink>();
	boolean resolved;

	static class ViewLink {
		String entityAlias;
		String relEntityAlias;
		boolean relOptional;
		List<ModelKeyMap> keyMaps = new ArrayList<ModelKeyMap>();
	}

	ModelEntity() {
	}

	ModelEntity(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public boolean isView() {
		return view;
	}

	public ModelField getField(String name) {
		return fields.get(name);
	}

	public List<String> getAllFieldNames() {
		return new ArrayList<String>(fields.keySet());
	}

	public List<String> getPkFieldNames() {
		return pkNames;
	}

	public List<ModelRelation> getRelations() {
		return relations;
	}

	public ModelRelation getRelation(String relationName) {
		for (ModelRelation relation : relations) {
			if (relation.getName().equals(relationName)) {
				return relation;
			}
		}
		return null;
	}

	/**
	 * Table names here are the quoted lower-case snake_case of the entity name; OFBiz by default
	 * derives an unquoted upper-case name with underscores, as SALARY_FOR_MONTH.
	 */
	public String getTableName() {
		return toSqlName(entityName);
	}

	/** camelCase to quoted snake_case: SalaryForMonth -> "salary_for_month". */
	public static String toSqlName(String name) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0 && !Character.isUpperCase(name.charAt(i - 1))) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** The SQL expression of a field, without any aggregate function. */
	public String colExpr(String fieldName) {
		ModelField field = fields.get(fieldName);
		if (field == null) {
			throw new IllegalArgumentException("[" + fieldName + "] is not a field of entity " + entityName);
		}
		if (!view) {
			return field.getColName();
		}
		return "\"" + field.entityAlias + "\"." + ModelEntity.toSqlName(field.field);
	}

	/** The SQL expression that selects a field, with its function if any. */
	public String selectExpr(String fieldName) {
		String col = colExpr(fieldName);
		ModelField field = fields.get(fieldName);
		if (field.function == null) {
			return col;
		}
		return field.function.toUpperCase() + "(" + col + ")";
	}

	public boolean isAggregate(String fieldName) {
		ModelField field = fields.get(fieldName);
		return field != null && field.function != null;
	}

	public String fromClause(ModelReader reader) {
		if (!view) {
			return getTableName();
		}
		resolve(reader);
		StringBuilder sb = new StringBuilder();
		List<String> joined = new ArrayList<String>();
		for (ViewLink link : viewLinks) {
			if (joined.isEmpty()) {
				sb.append(table(reader, link.entityAlias));
				joined.add(link.entityAlias);
			}
			String other = joined.contains(link.relEntityAlias) ? link.entityAlias : link.relEntityAlias;
			sb.append(link.relOptional ? " LEFT OUTER JOIN " : " INNER JOIN ").append(table(reader, other)).append(" ON ");
			for (int i = 0; i < link.keyMaps.size(); i++) {
				ModelKeyMap km = link.keyMaps.get(i);
				if (i > 0) {
					sb.append(" AND ");
				}
				sb.append('"').append(link.entityAlias).append("\".").append(toSqlName(km.fieldName)).append(" = \"")
						.append(link.relEntityAlias).append("\".").append(toSqlName(km.relFieldName));
			}
			joined.add(other);
		}
		for (String alias : members.keySet()) {
			if (!joined.contains(alias)) {
				if (sb.length() > 0) {
					sb.append(" CROSS JOIN ");
				}
				sb.append(table(reader, alias));
				joined.add(alias);
			}
		}
		return sb.toString();
	}

	private String table(ModelReader reader, String alias) {
		return reader.getModelEntity(members.get(alias)).getTableName() + " \"" + alias + "\"";
	}

	/** Fills the view's alias-all fields and the types of its aliases from the member entities. */
	synchronized void resolve(ModelReader reader) {
		if (!view || resolved) {
			return;
		}
		for (String all : aliasAll) {
			ModelEntity member = reader.getModelEntity(members.get(all));
			for (ModelField memberField : member.fields.values()) {
				String name = memberField.name;
				if (!fields.containsKey(name)) {
					ModelField f = new ModelField(name, memberField.type);
					f.entityAlias = all;
					f.field = memberField.name;
					fields.put(name, f);
				}
			}
		}
		for (ModelField f : fields.values()) {
			String memberName = members.get(f.entityAlias);
			if (memberName == null) {
				throw new IllegalArgumentException("View " + entityName + ": no member entity alias " + f.entityAlias);
			}
			ModelEntity member = reader.getModelEntity(memberName);
			ModelField source = member.getField(f.field);
			if (source == null) {
				throw new IllegalArgumentException("View " + entityName + ": " + f.field + " is not a field of " + memberName);
			}
			if ("count".equals(f.function)) {
				f.setType("numeric");
			} else {
				f.setType(source.type);
			}
		}
		resolved = true;
	}

	ModelField addViewAlias(String entityAlias, String name, String field, String function) {
		ModelField f = new ModelField(name, null);
		f.entityAlias = entityAlias;
		f.field = field == null || field.isEmpty() ? name : field;
		f.function = function == null || function.isEmpty() ? null : function;
		fields.put(name, f);
		return f;
	}

	ViewLink addLink(String entityAlias, String relEntityAlias, boolean relOptional) {
		ViewLink link = new ViewLink();
		link.entityAlias = entityAlias;
		link.relEntityAlias = relEntityAlias;
		link.relOptional = relOptional;
		viewLinks.add(link);
		return link;
	}
}
