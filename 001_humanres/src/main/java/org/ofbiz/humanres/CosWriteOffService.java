/*
 * Turns a string of party ids separated by underscores into the first names of the matching Person
 * records, keeping input order.
 */
package org.ofbiz.humanres;

import java.util.List;

import javolution.util.FastList;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

public class CosWriteOffService {
	public static final String module = CosWriteOffService.class.getName();
	
	/**
	 * 将审批人从'_111_222_222_'格式中解析出来
	 */
	public static List<String> getExamineCostWritePerson(GenericDelegator delegator, String examPerson) {
		List<String> personList = FastList.newInstance();
		// Dropping the first character removes the leading underscore, and split then discards
		// trailing empty strings, so "_111_222_" yields ids "111" and "222".
		String person = examPerson.substring(1, examPerson.length());
		String[] persons = person.split("_");
		for (String partyId : persons) {
			try {
				GenericValue personValue = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId",partyId));
				// An id with no Person record, or whose lookup throws, is skipped, so the list can
				// be shorter than the id count.
				if (personValue != null) {
					personList.add((String)personValue.get("firstName"));
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
			}
		}
		return personList;
	}
}
