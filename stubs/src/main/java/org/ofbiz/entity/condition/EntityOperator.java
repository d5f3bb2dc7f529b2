/* Stand-in for OFBiz's EntityOperator (host framework): the comparison and join operators used. */
package org.ofbiz.entity.condition;

/**
 * Only five operators exist here; OFBiz also defines NOT_EQUAL, IN, BETWEEN and others.
 */
public class EntityOperator {

	public static final EntityOperator EQUALS = new EntityOperator("=", false);
	public static final EntityOperator LESS_THAN_EQUAL_TO = new EntityOperator("<=", false);
	public static final EntityOperator LIKE = new EntityOperator("LIKE", false);
	public static final EntityOperator AND = new EntityOperator("AND", true);
	public static final EntityOperator OR = new EntityOperator("OR", true);

	final String sql;
	final boolean join;

	private EntityOperator(String sql, boolean join) {
		this.sql = sql;
		this.join = join;
	}

	@Override
	public String toString() {
		return sql;
	}
}
