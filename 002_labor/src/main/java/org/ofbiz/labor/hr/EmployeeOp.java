/*
 * Creates the ERP-side rows for a newly saved employee: a Party, a Person, an EMPLOYEE PartyRole
 * and an Employment, all keyed by the employee's empId. The four values are built in memory and
 * written together by one storeAll call. A storage failure is only printed and not passed on, so
 * the caller cannot tell whether the rows exist.
 */
package org.ofbiz.labor.hr;

import java.sql.Timestamp;
import java.util.List;

import javolution.util.FastList;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

/**
 * 员工在ERP中的记录：Party、Person、PartyRole、Employment
 */
public class EmployeeOp {

	/**
	 * 新建员工后创建ERP记录。员工号即 partyId；Employment 的 partyIdFrom 为员工所在部门
	 * （未指定部门时为 Company），审批人查询据此找到部门及上级。
	 */
	public static void createEmployee_ERP(GenericValue empInfo, GenericDelegator delegator) {
		// The employee number becomes the partyId of all four rows.
		String partyId = empInfo.getString("empId");
		String departmentId = empInfo.getString("departmentId");
		// One timestamp serves as both the Party createdDate and the Employment fromDate.
		Timestamp now = UtilDateTime.nowTimestamp();
		List<GenericValue> storeValue = FastList.newInstance();
		//创建Party
		GenericValue party = delegator.makeValue("Party", UtilMisc.toMap("partyId", partyId));
		party.set("partyTypeId", "PERSON");
		party.set("statusId", "PARTY_ENABLED");
		party.set("createdDate", now);
		storeValue.add(party);
		//创建Person
		GenericValue person = delegator.makeValue("Person", UtilMisc.toMap("partyId", partyId));
		// The whole name goes into firstName, and lastName is left unset.
		person.set("firstName", empInfo.getString("empName"));
		storeValue.add(person);
		//创建PartyRole EMPLOYEE
		GenericValue partyRole = delegator.makeValue("PartyRole");
		partyRole.set("partyId", partyId);
		partyRole.set("roleTypeId", "EMPLOYEE");
		storeValue.add(partyRole);
		//创建Employment
		GenericValue employment = delegator.makeValue("Employment");
		employment.set("roleTypeIdFrom", "INTERNAL_ORGANIZATIO");
		employment.set("roleTypeIdTo", "EMPLOYEE");
		employment.set("partyIdFrom", UtilValidate.isNotEmpty(departmentId) ? departmentId : "Company");
		employment.set("partyIdTo", partyId);
		employment.set("fromDate", now);
		storeValue.add(employment);
		try {
			// fromDate is part of the Employment key, so calling this twice for one employee adds
			// a second Employment row.
			delegator.storeAll(storeValue);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
	}
}
