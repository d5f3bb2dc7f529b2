/* Stand-in for OFBiz's EntityCondition (host framework): a condition that becomes a parameterised SQL WHERE. */
package org.ofbiz.entity.condition;

import java.util.List;

import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.model.ModelEntity;

public abstract class EntityCondition {

	public static EntityExpr makeCondition(Object lhs, EntityOperator operator, Object rhs) {
		return new EntityExpr(lhs, operator, rhs);
	}

	public static <T extends EntityCondition> EntityConditionList<T> makeCondition(List<T> conditionList) {
		return new EntityConditionList<T>(conditionList, EntityOperator.AND);
	}

	public static <T extends EntityCondition> EntityConditionList<T> makeCondition(List<T> conditionList, EntityOperator operator) {
		return new EntityConditionList<T>(conditionList, operator);
	}

	/** Appends this condition's SQL to sb; its values go to params, converted to the fields' types. */
	public abstract void makeWhereString(StringBuilder sb, ModelEntity entity, List<Object> params) throws GenericEntityException;
}
