/* Stand-in for OFBiz's EntityFunction (host framework): UPPER of a field or of a value. */
package org.ofbiz.entity.condition;

public class EntityFunction {

	final Object operand;
	final boolean field;

	private EntityFunction(Object operand, boolean field) {
		this.operand = operand;
		this.field = field;
	}

	public static EntityFunction UPPER(Object value) {
		return new EntityFunction(value, false);
	}

	public static EntityFunction UPPER_FIELD(String fieldName) {
		return new EntityFunction(fieldName, true);
	}
}
