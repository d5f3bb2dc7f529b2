/*
 * Stand-in for OFBiz's GenericDelegator (host framework): the entity engine on PostgreSQL.
 * It reads every component's entitydef, creates missing tables, columns and foreign keys at start, and turns
 * finds, conditions, ordering and views into SQL with every value bound as a JDBC parameter.
 */
package org.ofbiz.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.base.util.Debug;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityExpr;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.jdbc.ConnectionPool;
import org.ofbiz.entity.model.ModelEntity;
import org.ofbiz.entity.model.ModelField;
import org.ofbiz.entity.model.ModelKeyMap;
import org.ofbiz.entity.model.ModelReader;
import org.ofbiz.entity.model.ModelRelation;
import org.ofbiz.entity.transaction.TransactionUtil;
import org.ofbiz.entity.util.EntityFindOptions;
import org.ofbiz.entity.util.EntityListIterator;
import org.ofbiz.entity.util.EntityUtil;

/**
 * Keeps one delegator per name, and creating one brings the database up to the entity model: it
 * adds missing tables, then missing columns, then foreign keys. Every later read and write builds
 * SQL from the model and runs it through exec. exec reuses the connection of the current
 * transaction, or else borrows one from the shared pool and gives it back. All finds go through
 * query, which builds the select, where, group by, having and order by clauses.
 */
public class GenericDelegator {

	private static final Map<String, GenericDelegator> delegators = new HashMap<String, GenericDelegator>();
	private static final ConnectionPool pool = new ConnectionPool();

	private final String delegatorName;
	private final ModelReader reader;
	private final Set<String> newEntityNames = new HashSet<String>();

	private interface SqlWork<T> {
		T run(Connection con) throws SQLException, GenericEntityException;
	}

	public static synchronized GenericDelegator getGenericDelegator(String delegatorName) {
		GenericDelegator delegator = delegators.get(delegatorName);
		if (delegator == null) {
			delegator = new GenericDelegator(delegatorName);
			delegators.put(delegatorName, delegator);
		}
		return delegator;
	}

	public static ConnectionPool getConnectionPool() {
		return pool;
	}

	private GenericDelegator(String delegatorName) {
		this.delegatorName = delegatorName;
		this.reader = new ModelReader();
		try {
			initTables();
		} catch (GenericEntityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Whether this start created the entity's table, as a new install does: seed data goes into these only. */
	public boolean isNewEntity(String entityName) {
		return newEntityNames.contains(entityName);
	}

	public String getDelegatorName() {
		return delegatorName;
	}

	public ModelReader getModelReader() {
		return reader;
	}

	public ModelEntity getModelEntity(String entityName) {
		return reader.getModelEntity(entityName);
	}

	/** Creates the tables, columns and foreign keys (relations with an fk-name) of the model that the database lacks. */
	private void initTables() throws GenericEntityException {
		exec(con -> {
			Set<String> tables = new HashSet<String>();
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = current_schema()")) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
			for (ModelEntity entity : reader.getEntities()) {
				if (!entity.isView() && !tables.contains(entity.getTableName().replace("\"", ""))) {
					newEntityNames.add(entity.getEntityName());
				}
			}
			try (Statement st = con.createStatement()) {
				st.executeUpdate("CREATE TABLE IF NOT EXISTS \"sequence_value_item\" (\"seq_name\" TEXT PRIMARY KEY, \"seq_id\" BIGINT NOT NULL)");
				for (ModelEntity entity : reader.getEntities()) {
					if (entity.isView()) {
						continue;
					}
					StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(entity.getTableName()).append(" (");
					List<String> names = entity.getAllFieldNames();
					for (int i = 0; i < names.size(); i++) {
						ModelField field = entity.getField(names.get(i));
						sql.append(i > 0 ? ", " : "").append(field.getColName()).append(' ').append(field.getSqlType());
					}
					if (!entity.getPkFieldNames().isEmpty()) {
						sql.append(", PRIMARY KEY (");
						for (int i = 0; i < entity.getPkFieldNames().size(); i++) {
							sql.append(i > 0 ? ", " : "").append(ModelEntity.toSqlName(entity.getPkFieldNames().get(i)));
						}
						sql.append(')');
					}
					st.executeUpdate(sql.append(')').toString());
					for (String name : names) {
						ModelField field = entity.getField(name);
						st.executeUpdate("ALTER TABLE " + entity.getTableName() + " ADD COLUMN IF NOT EXISTS " + field.getColName() + " " + field.getSqlType());
					}
				}
			}
			// each foreign key on its own: one that rows already in the database break is left out with a warning
			for (ModelEntity entity : reader.getEntities()) {
				for (ModelRelation relation : entity.getRelations()) {
					if (entity.isView() || relation.getFkName().isEmpty() || hasConstraint(con, entity.getTableName(), relation.getFkName())) {
						continue;
					}
					StringBuilder cols = new StringBuilder();
					StringBuilder relCols = new StringBuilder();
					for (ModelKeyMap keyMap : relation.getKeyMaps()) {
						cols.append(cols.length() > 0 ? ", " : "").append(ModelEntity.toSqlName(ModelRelation.fieldName(keyMap)));
						relCols.append(relCols.length() > 0 ? ", " : "").append(ModelEntity.toSqlName(ModelRelation.relFieldName(keyMap)));
					}
					try (Statement st = con.createStatement()) {
						st.executeUpdate("ALTER TABLE " + entity.getTableName() + " ADD CONSTRAINT " + relation.getFkName() + " FOREIGN KEY (" + cols + ") REFERENCES "
								+ reader.getModelEntity(relation.getRelEntityName()).getTableName() + " (" + relCols + ")");
					} catch (SQLException e) {
						Debug.logWarning("Foreign key " + relation.getFkName() + " not created: " + e.getMessage(), GenericDelegator.class.getName());
					}
				}
			}
			return null;
		});
	}

	private static boolean hasConstraint(Connection con, String tableName, String constraintName) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM pg_constraint WHERE conrelid = ?::regclass AND conname = ?")) {
			ps.setString(1, tableName);
			ps.setString(2, constraintName.toLowerCase());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	private <T> T exec(SqlWork<T> work) throws GenericEntityException {
		Connection con = TransactionUtil.getConnection();
		boolean own = con == null;
		try {
			if (own) {
				con = pool.borrow();
			}
			return work.run(con);
		} catch (SQLException e) {
			throw new GenericEntityException(e.getMessage(), e);
		} finally {
			if (own && con != null) {
				pool.release(con);
			}
		}
	}

	// ---------------------------------------------------------------- values

	public GenericValue makeValue(String entityName) {
		return new GenericValue(this, reader.getModelEntity(entityName));
	}

	public GenericValue makeValue(String entityName, Map<String, ? extends Object> fields) {
		GenericValue value = makeValue(entityName);
		if (fields != null) {
			value.setFields(fields);
		}
		return value;
	}

	/** A value holding only the given fields that the entity has, converted to their types. */
	public GenericValue makeValidValue(String entityName, Map<String, ? extends Object> fields) {
		GenericValue value = makeValue(entityName);
		for (Map.Entry<String, ? extends Object> entry : fields.entrySet()) {
			ModelField field = value.getModelEntity().getField(entry.getKey());
			if (field != null) {
				try {
					value.put(entry.getKey(), GenericValue.convert(field, entry.getValue()));
				} catch (GenericEntityException e) {
					// invalid values are left out
				}
			}
		}
		return value;
	}

	/** The next id of an entity's own sequence, from 10000 on, kept in a table. */
	public String getNextSeqId(String seqName) {
		Connection con = null;
		try {
			con = pool.borrow();
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"sequence_value_item\" VALUES (?, 10000) "
					+ "ON CONFLICT (\"seq_name\") DO UPDATE SET \"seq_id\" = \"sequence_value_item\".\"seq_id\" + 1 RETURNING \"seq_id\"")) {
				ps.setString(1, seqName);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					return String.valueOf(rs.getLong(1));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Could not get the next id of " + seqName + ": " + e.getMessage(), e);
		} finally {
			if (con != null) {
				pool.release(con);
			}
		}
	}

	// ---------------------------------------------------------------- writes

	public GenericValue create(GenericValue value) throws GenericEntityException {
		ModelEntity entity = value.getModelEntity();
		List<String> names = new ArrayList<String>(value.keySet());
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(entity.getTableName()).append(" (");
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < names.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(ModelEntity.toSqlName(names.get(i)));
			marks.append(i > 0 ? ", ?" : "?");
			params.add(GenericValue.convert(entity.getField(names.get(i)), value.get(names.get(i))));
		}
		sql.append(") VALUES (").append(marks).append(')');
		update(sql.toString(), params);
		written(value.getEntityName());
		return value;
	}

	public int store(GenericValue value) throws GenericEntityException {
		ModelEntity entity = value.getModelEntity();
		StringBuilder sql = new StringBuilder("UPDATE ").append(entity.getTableName()).append(" SET ");
		List<Object> params = new ArrayList<Object>();
		boolean any = false;
		for (String name : value.keySet()) {
			if (!entity.getPkFieldNames().contains(name)) {
				sql.append(any ? ", " : "").append(ModelEntity.toSqlName(name)).append(" = ?");
				params.add(GenericValue.convert(entity.getField(name), value.get(name)));
				any = true;
			}
		}
		if (!any) {
			return 0;
		}
		sql.append(" WHERE ");
		pkWhere(sql, value, params);
		int rows = update(sql.toString(), params);
		written(value.getEntityName());
		if (rows == 0) {
			throw new GenericEntityException("Tried to update an entity that does not exist: " + value.getEntityName() + " " + value);
		}
		return rows;
	}

	/** Stores each value, creating the ones that do not exist yet, in one transaction. */
	public void storeAll(List<GenericValue> values) throws GenericEntityException {
		inTransaction(() -> {
			for (GenericValue value : values) {
				Map<String, Object> pk = new HashMap<String, Object>();
				for (String name : value.getModelEntity().getPkFieldNames()) {
					pk.put(name, value.get(name));
				}
				if (findByPrimaryKey(value.getEntityName(), pk) == null) {
					create(value);
				} else {
					store(value);
				}
			}
		});
	}

	public int removeValue(GenericValue value) throws GenericEntityException {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(value.getModelEntity().getTableName()).append(" WHERE ");
		List<Object> params = new ArrayList<Object>();
		pkWhere(sql, value, params);
		int rows = update(sql.toString(), params);
		written(value.getEntityName());
		return rows;
	}

	public int removeAll(List<GenericValue> values) throws GenericEntityException {
		int[] count = { 0 };
		inTransaction(() -> {
			for (GenericValue value : values) {
				count[0] += removeValue(value);
			}
		});
		return count[0];
	}

	/**
	 * doCacheClear is ignored here, since this code keeps no entity cache; in OFBiz it chooses
	 * whether the entity caches are cleared.
	 */
	public int removeAll(List<GenericValue> values, boolean doCacheClear) throws GenericEntityException {
		return removeAll(values);
	}

	public int removeByAnd(String entityName, Map<String, ? extends Object> fields) throws GenericEntityException {
		ModelEntity entity = reader.getModelEntity(entityName);
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(entity.getTableName()).append(" WHERE ");
		List<Object> params = new ArrayList<Object>();
		andCondition(fields).makeWhereString(sql, entity, params);
		int rows = update(sql.toString(), params);
		written(entityName);
		return rows;
	}

	private interface Work {
		void run() throws GenericEntityException;
	}

	private void inTransaction(Work work) throws GenericEntityException {
		boolean began = TransactionUtil.begin();
		try {
			work.run();
			TransactionUtil.commit(began);
		} catch (GenericEntityException | RuntimeException e) {
			TransactionUtil.rollback(began, e.getMessage(), e);
			throw e;
		}
	}

	private void pkWhere(StringBuilder sql, GenericValue value, List<Object> params) throws GenericEntityException {
		ModelEntity entity = value.getModelEntity();
		if (entity.getPkFieldNames().isEmpty()) {
			throw new GenericEntityException("Entity " + entity.getEntityName() + " has no primary key");
		}
		for (int i = 0; i < entity.getPkFieldNames().size(); i++) {
			String name = entity.getPkFieldNames().get(i);
			sql.append(i > 0 ? " AND " : "").append(ModelEntity.toSqlName(name)).append(" = ?");
			params.add(GenericValue.convert(entity.getField(name), value.get(name)));
		}
	}

	/** A write to granted permissions clears the permission cache, as the entity cache clears in OFBiz. */
	private static void written(String entityName) {
		if ("SecurityGroupPermission".equals(entityName)) {
			org.ofbiz.security.Security.securityGroupPermissionCache.clear();
		}
	}

	private int update(String sql, List<Object> params) throws GenericEntityException {
		return exec(con -> {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				bind(ps, params);
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new GenericEntityException(e.getMessage() + " [" + sql + "]", e);
			}
		});
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	// ---------------------------------------------------------------- finds

	private static EntityCondition andCondition(Map<String, ? extends Object> fields) {
		List<EntityExpr> exprs = new ArrayList<EntityExpr>();
		if (fields != null) {
			for (Map.Entry<String, ? extends Object> entry : fields.entrySet()) {
				exprs.add(EntityCondition.makeCondition(entry.getKey(), EntityOperator.EQUALS, entry.getValue()));
			}
		}
		return EntityCondition.makeCondition(exprs, EntityOperator.AND);
	}

	public GenericValue findByPrimaryKey(String entityName, Map<String, ? extends Object> fields) throws GenericEntityException {
		ModelEntity entity = reader.getModelEntity(entityName);
		for (String name : fields.keySet()) {
			if (entity.getField(name) == null) {
				throw new IllegalArgumentException("[" + name + "] is not a field of entity " + entityName);
			}
		}
		for (String name : entity.getPkFieldNames()) {
			// as in OFBiz, a key field must be given; a null value finds nothing
			if (!fields.containsKey(name)) {
				throw new IllegalArgumentException("[GenericDelegator.findByPrimaryKey] Passed primary key is not a valid primary key of " + entityName + ": " + fields);
			}
		}
		Map<String, Object> pk = new HashMap<String, Object>();
		for (String name : entity.getPkFieldNames()) {
			pk.put(name, fields.get(name));
		}
		return EntityUtil.getFirst(findByAnd(entityName, pk));
	}

	/**
	 * No cache is read or filled here, so every call queries the database. OFBiz instead answers
	 * repeat finds of the same key from its entity cache.
	 */
	public GenericValue findByPrimaryKeyCache(String entityName, Map<String, ? extends Object> fields) throws GenericEntityException {
		return findByPrimaryKey(entityName, fields);
	}

	/**
	 * useCache is ignored and the find always goes to the database, whereas OFBiz reads its entity
	 * cache when useCache is true.
	 */
	public GenericValue findOne(String entityName, Map<String, ? extends Object> fields, boolean useCache) throws GenericEntityException {
		return findByPrimaryKey(entityName, fields);
	}

	public List<GenericValue> findByAnd(String entityName, Map<String, ? extends Object> fields) throws GenericEntityException {
		return findByAnd(entityName, fields, null);
	}

	public List<GenericValue> findByAnd(String entityName, Map<String, ? extends Object> fields, List<String> orderBy) throws GenericEntityException {
		return query(reader.getModelEntity(entityName), andCondition(fields), null, null, orderBy, false);
	}

	/**
	 * Runs a plain findByAnd with nothing cached, unlike OFBiz, which caches the result list by
	 * its condition.
	 */
	public List<GenericValue> findByAndCache(String entityName, Map<String, ? extends Object> fields) throws GenericEntityException {
		return findByAnd(entityName, fields);
	}

	/**
	 * Likewise uncached here, with the order applied by the database on every call.
	 */
	public List<GenericValue> findByAndCache(String entityName, Map<String, ? extends Object> fields, List<String> orderBy) throws GenericEntityException {
		return findByAnd(entityName, fields, orderBy);
	}

	public List<GenericValue> findAll(String entityName) throws GenericEntityException {
		return query(reader.getModelEntity(entityName), null, null, null, null, false);
	}

	public List<GenericValue> findByCondition(String entityName, EntityCondition entityCondition, Collection<String> fieldsToSelect, List<String> orderBy) throws GenericEntityException {
		return query(reader.getModelEntity(entityName), entityCondition, null, fieldsToSelect, orderBy, false);
	}

	/**
	 * Of findOptions only distinct is used, and useCache is ignored. OFBiz also applies options
	 * such as the maximum row count and fetch size, and can read from the entity cache.
	 */
	public List<GenericValue> findList(String entityName, EntityCondition entityCondition, Set<String> fieldsToSelect, List<String> orderBy, EntityFindOptions findOptions, boolean useCache) throws GenericEntityException {
		return query(reader.getModelEntity(entityName), entityCondition, null, fieldsToSelect, orderBy, findOptions != null && findOptions.getDistinct());
	}

	/**
	 * The whole result is read into a list before the iterator is built, unlike OFBiz, whose
	 * iterator reads rows from a result set that stays open until the iterator is closed.
	 */
	public EntityListIterator findListIteratorByCondition(String entityName, EntityCondition whereEntityCondition, EntityCondition havingEntityCondition, Collection<String> fieldsToSelect, List<String> orderBy, EntityFindOptions findOptions) throws GenericEntityException {
		return new EntityListIterator(query(reader.getModelEntity(entityName), whereEntityCondition, havingEntityCondition, fieldsToSelect, orderBy, findOptions != null && findOptions.getDistinct()));
	}

	/**
	 * As above, the view's rows arrive fully loaded in memory rather than streamed from an open
	 * result set.
	 */
	public EntityListIterator findListIteratorByCondition(org.ofbiz.entity.model.DynamicViewEntity dynamicViewEntity, EntityCondition whereEntityCondition, EntityCondition havingEntityCondition, Collection<String> fieldsToSelect, List<String> orderBy, EntityFindOptions findOptions) throws GenericEntityException {
		return new EntityListIterator(query(dynamicViewEntity, whereEntityCondition, havingEntityCondition, fieldsToSelect, orderBy, findOptions != null && findOptions.getDistinct()));
	}

	private List<GenericValue> query(ModelEntity entity, EntityCondition where, EntityCondition having, Collection<String> fieldsToSelect, List<String> orderBy, boolean distinct) throws GenericEntityException {
		String from = entity.fromClause(reader);
		Set<String> fields = new LinkedHashSet<String>();
		if (fieldsToSelect == null || fieldsToSelect.isEmpty()) {
			fields.addAll(entity.getAllFieldNames());
		} else {
			fields.addAll(fieldsToSelect);
		}
		List<String[]> orders = new ArrayList<String[]>();
		if (orderBy != null) {
			for (String order : orderBy) {
				String[] parsed = parseOrder(order);
				entity.colExpr(parsed[0]);
				orders.add(parsed);
				if (distinct) {
					fields.add(parsed[0]);
				}
			}
		}
		List<String> names = new ArrayList<String>(fields);
		StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
		boolean aggregate = false;
		for (int i = 0; i < names.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(entity.selectExpr(names.get(i)));
			aggregate |= entity.isAggregate(names.get(i));
		}
		sql.append(" FROM ").append(from);
		List<Object> params = new ArrayList<Object>();
		if (where != null) {
			sql.append(" WHERE ");
			where.makeWhereString(sql, entity, params);
		}
		if (aggregate) {
			StringBuilder groupBy = new StringBuilder();
			for (String name : names) {
				if (!entity.isAggregate(name)) {
					groupBy.append(groupBy.length() > 0 ? ", " : "").append(entity.colExpr(name));
				}
			}
			if (groupBy.length() > 0) {
				sql.append(" GROUP BY ").append(groupBy);
			}
		}
		if (having != null) {
			sql.append(" HAVING ");
			having.makeWhereString(sql, entity, params);
		}
		for (int i = 0; i < orders.size(); i++) {
			String[] order = orders.get(i);
			sql.append(i > 0 ? ", " : " ORDER BY ").append(entity.isAggregate(order[0]) ? entity.selectExpr(order[0]) : entity.colExpr(order[0])).append(order[1]);
		}
		return exec(con -> {
			try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
				bind(ps, params);
				List<GenericValue> result = new ArrayList<GenericValue>();
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						GenericValue value = new GenericValue(this, entity);
						for (int i = 0; i < names.size(); i++) {
							value.put(names.get(i), GenericValue.convert(entity.getField(names.get(i)), rs.getObject(i + 1)));
						}
						result.add(value);
					}
				}
				return result;
			} catch (SQLException e) {
				throw new GenericEntityException(e.getMessage() + " [" + sql + "]", e);
			}
		});
	}

	/** "field", "-field", "+field", "field DESC" or "field ASC" to the field and its SQL direction. */
	private static String[] parseOrder(String order) {
		String text = order.trim();
		String direction = " ASC";
		if (text.startsWith("-")) {
			direction = " DESC";
			text = text.substring(1);
		} else if (text.startsWith("+")) {
			text = text.substring(1);
		}
		String upper = text.toUpperCase();
		if (upper.endsWith(" DESC")) {
			direction = " DESC";
			text = text.substring(0, text.length() - 5);
		} else if (upper.endsWith(" ASC")) {
			text = text.substring(0, text.length() - 4);
		}
		return new String[] { text.trim(), direction };
	}
}
