/* Stand-in for OFBiz's EntityExpr (host framework): field op value, or two conditions joined. */
package org.ofbiz.entity.condition;

import java.util.List;

import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.model.ModelEntity;
import org.ofbiz.entity.model.ModelField;

public class EntityExpr extends EntityCondition {

	final Object lhs;
	final EntityOperator operator;
	final Object rhs;

	public EntityExpr(String fieldName, EntityOperator operator, Object value) {
		this((Object) fieldName, operator, value);
	}

	EntityExpr(Object lhs, EntityOperator operator, Object rhs) {
		if (lhs == null || operator == null) {
			throw new IllegalArgumentException("The field and operator of a condition cannot be null");
		}
		this.lhs = lhs;
		this.operator = operator;
		this.rhs = rhs;
	}

	@Override
	public void makeWhereString(StringBuilder sb, ModelEntity entity, List<Object> params) throws GenericEntityException {
		if (operator.join) {
			sb.append('(');
			((EntityCondition) lhs).makeWhereString(sb, entity, params);
			sb.append(' ').append(operator.sql).append(' ');
			((EntityCondition) rhs).makeWhereString(sb, entity, params);
			sb.append(')');
			return;
		}
		String fieldName = lhs instanceof EntityFunction ? (String) ((EntityFunction) lhs).operand : (String) lhs;
		ModelField field = entity.getField(fieldName);
		String col = entity.colExpr(fieldName);
		boolean like = operator == EntityOperator.LIKE;
		if (like && field.getJavaType() != String.class) {
			col = "CAST(" + col + " AS TEXT)";
		}
		if (lhs instanceof EntityFunction) {
			col = "UPPER(" + col + ")";
		}
		Object value = rhs;
		boolean upperValue = false;
		if (value instanceof EntityFunction) {
			value = ((EntityFunction) value).operand;
			upperValue = true;
		}
		if (value == null) {
			// When the value is null, any operator other than EQUALS is written as its own SQL
			// followed by NULL, whereas OFBiz writes IS NOT NULL for NOT_EQUAL.
			sb.append(col).append(operator == EntityOperator.EQUALS ? " IS NULL" : " " + operator.sql + " NULL");
			return;
		}
		sb.append(col).append(' ').append(operator.sql).append(' ').append(upperValue ? "UPPER(?)" : "?");
		params.add(like || upperValue ? value.toString() : GenericValue.convert(field, value));
	}
}
