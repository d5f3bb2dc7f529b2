/*
 * Stand-in for OFBiz's GenericValue (host framework): one row of an entity, a Map of its model's
 * field names to values of the fields' Java types. Naming a field the entity lacks is an error.
 */
package org.ofbiz.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.entity.model.ModelEntity;
import org.ofbiz.entity.model.ModelField;
import org.ofbiz.entity.model.ModelKeyMap;
import org.ofbiz.entity.model.ModelRelation;
import org.ofbiz.entity.util.EntityUtil;

@SuppressWarnings("serial")
public class GenericValue extends LinkedHashMap<String, Object> {

	final transient GenericDelegator delegator;
	final transient ModelEntity modelEntity;

	GenericValue(GenericDelegator delegator, ModelEntity modelEntity) {
		this.delegator = delegator;
		this.modelEntity = modelEntity;
	}

	public String getEntityName() {
		return modelEntity.getEntityName();
	}

	public ModelEntity getModelEntity() {
		return modelEntity;
	}

	private ModelField field(Object name) {
		ModelField field = modelEntity.getField((String) name);
		if (field == null) {
			throw new IllegalArgumentException("[GenericEntity.get] \"" + name + "\" is not a field of " + getEntityName());
		}
		return field;
	}

	@Override
	public Object get(Object name) {
		field(name);
		return super.get(name);
	}

	@Override
	public Object put(String name, Object value) {
		field(name);
		return super.put(name, value);
	}

	public void set(String name, Object value) {
		put(name, value);
	}

	public void setFields(Map<? extends String, ? extends Object> fields) {
		for (Map.Entry<? extends String, ? extends Object> entry : fields.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString().trim());
	}

	public Long getLong(String name) {
		Object value = get(name);
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.valueOf(value.toString().trim());
	}

	public Timestamp getTimestamp(String name) {
		Object value = get(name);
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		return Timestamp.valueOf(value.toString().trim());
	}

	public GenericValue create() throws GenericEntityException {
		return delegator.create(this);
	}

	public int store() throws GenericEntityException {
		return delegator.store(this);
	}

	public int remove() throws GenericEntityException {
		return delegator.removeValue(this);
	}

	public List<GenericValue> getRelated(String relationName) throws GenericEntityException {
		ModelRelation relation = relation(relationName);
		return delegator.findByAnd(relation.getRelEntityName(), relatedKeys(relation));
	}

	public GenericValue getRelatedOne(String relationName) throws GenericEntityException {
		ModelRelation relation = relation(relationName);
		Map<String, Object> keys = relatedKeys(relation);
		for (Object value : keys.values()) {
			if (value == null) {
				return null;
			}
		}
		return EntityUtil.getFirst(delegator.findByAnd(relation.getRelEntityName(), keys));
	}

	/**
	 * Unlike OFBiz, whose getRelatedOneCache answers from the entity cache, this stub keeps no
	 * cache and queries the database on every call.
	 */
	public GenericValue getRelatedOneCache(String relationName) throws GenericEntityException {
		return getRelatedOne(relationName);
	}

	private ModelRelation relation(String relationName) throws GenericEntityException {
		ModelRelation relation = modelEntity.getRelation(relationName);
		if (relation == null) {
			throw new GenericEntityException("Could not find relation " + relationName + " of entity " + getEntityName());
		}
		return relation;
	}

	private Map<String, Object> relatedKeys(ModelRelation relation) {
		Map<String, Object> keys = new LinkedHashMap<String, Object>();
		for (ModelKeyMap keyMap : relation.getKeyMaps()) {
			keys.put(ModelRelation.relFieldName(keyMap), get(ModelRelation.fieldName(keyMap)));
		}
		return keys;
	}

	/** Converts a value to the Java type of a field, as it is bound to SQL. */
	public static Object convert(ModelField field, Object value) throws GenericEntityException {
		Class<?> type = field.getJavaType();
		if (value == null || type.isInstance(value)) {
			return value;
		}
		try {
			String text = value.toString().trim();
			if (type == String.class) {
				return value.toString();
			} else if (text.isEmpty()) {
				return null;
			} else if (type == Timestamp.class) {
				if (value instanceof java.util.Date) {
					return new Timestamp(((java.util.Date) value).getTime());
				}
				return text.length() == 10 ? new Timestamp(java.sql.Date.valueOf(text).getTime()) : Timestamp.valueOf(text);
			} else if (type == java.sql.Date.class) {
				if (value instanceof java.util.Date) {
					return new java.sql.Date(((java.util.Date) value).getTime());
				}
				return java.sql.Date.valueOf(text.length() > 10 ? text.substring(0, 10) : text);
			} else if (type == java.sql.Time.class) {
				if (value instanceof java.util.Date) {
					return new java.sql.Time(((java.util.Date) value).getTime());
				}
				return java.sql.Time.valueOf(text);
			} else if (type == BigDecimal.class) {
				return new BigDecimal(text);
			} else if (type == Long.class) {
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
			} else if (type == Double.class) {
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
			}
		} catch (IllegalArgumentException e) {
			throw new GenericEntityException("The value \"" + value + "\" of field " + field.getName() + " is not a " + type.getSimpleName(), e);
		}
		return value;
	}
}
