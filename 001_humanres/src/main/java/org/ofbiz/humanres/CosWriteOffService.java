/*
 * Looks up the Person first name for each party id packed into an underscore-delimited approver
 * string and returns the names in order.
 */
package org.ofbiz.humanres;

import java.util.List;

import javolution.util.FastList;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;

public class CosWriteOffService {
	public static final String module = CosWriteOffService.class.getName();
	
	/**
	 * 将审批人从'_111_222_222_'格式中解析出来
	 */
	public static List<String> getExamineCostWritePerson(GenericDelegator delegator, String examPerson) {
		List<String> personList = FastList.newInstance();
		// Dropping the leading underscore prevents an empty first id; split also discards the
		// trailing empty piece, so "_11_22_" yields ids 11 and 22.
		String person = examPerson.substring(1, examPerson.length());
		String[] persons = person.split("_");
		for (String partyId : persons) {
			try {
				personList.add((String)delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId",partyId)).get("firstName"));
			} catch (GenericEntityException e) {
				e.printStackTrace();
			}
		}
		return personList;
	}
}
