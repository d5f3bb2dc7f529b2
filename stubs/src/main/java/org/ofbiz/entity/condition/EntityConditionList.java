/* Stand-in for OFBiz's EntityConditionList (host framework): conditions joined with AND or OR. */
package org.ofbiz.entity.condition;

import java.util.List;

import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.model.ModelEntity;

public class EntityConditionList<T extends EntityCondition> extends EntityCondition {

	final List<T> conditions;
	final EntityOperator operator;

	public EntityConditionList(List<T> conditionList, EntityOperator operator) {
		this.conditions = conditionList;
		this.operator = operator;
	}

	@Override
	public void makeWhereString(StringBuilder sb, ModelEntity entity, List<Object> params) throws GenericEntityException {
		if (conditions == null || conditions.isEmpty()) {
			sb.append("1=1");
			return;
		}
		sb.append('(');
		boolean first = true;
		for (T condition : conditions) {
			if (condition == null) {
				continue;
			}
			if (!first) {
				sb.append(' ').append(operator.sql).append(' ');
			}
			condition.makeWhereString(sb, entity, params);
			first = false;
		}
		if (first) {
			sb.append("1=1");
		}
		sb.append(')');
	}
}
