package org.ofbiz.myportal.supplychain;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.json.JSONObject;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.webapp.stats.VisitHandler;

public class QuoteInquiry {

  /**
	 * 
	 * @MethodName : createPartyInSupplyChainLinkman
	 * @Description ：创建供应链联系人
	 * @throws IOException
	 */
	public static String createPartyInSupplyChainLinkman(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.setContentType("text/xml;charset=UTF-8");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String reult = "success";

		if (userLogin == null) {
			response.getWriter().write(
					"{error:'"
							+ UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin",
									Locale.getDefault()) + "'}");
			return "error";
		}

		if (userLogin.get("partyId") == null) {
			response.getWriter().write(
					"{error:'"
							+ UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull",
									Locale.getDefault()) + "'}");
			return "error";

		}

		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		ArrayList<GenericValue> GVArrayList = new ArrayList<GenericValue>();

		String data = request.getParameter("data");
		JSONObject jsonObj = JSONObject.fromObject(data);
		String firstName = jsonObj.getString("firstName"); // 姓名
		String partyTypeId = jsonObj.getString("partyTypeId"); // 角色
		String userEmail = jsonObj.getString("userEmail"); // email
		String custPartyId = jsonObj.getString("custPartyId");
		String comments = jsonObj.getString("comments");

		String userWorkContact = ""; // 公司电话号码
		String userWorkArea = ""; // 公司电话区号
		String userWorkExt = ""; // 公司电话分机
		String userFaxContact = "";
		String userFaxArea = "";
		String userFaxExt = "";

		if (data.contains("userWorkContact:")) {
			userWorkContact = jsonObj.getString("userWorkContact"); // 公司电话号码
		}
		if (data.contains("userWorkArea:")) {
			userWorkArea = jsonObj.getString("userWorkArea"); // 公司电话区号
		}
		if (data.contains("userWorkExt:")) {
			userWorkExt = jsonObj.getString("userWorkExt"); // 公司电话分机
		}
		if (data.contains("userFaxContact:")) {
			userFaxContact = jsonObj.getString("userFaxContact");
		}
		if (data.contains("userFaxArea:")) {
			userFaxArea = jsonObj.getString("userFaxArea");
		}
		if (data.contains("userFaxExt:")) {
			userFaxExt = jsonObj.getString("userFaxExt");
		}

		if (firstName == null || "".equals(firstName)) {
			response.getWriter().write("{error:'系统提示：会员名称不能为空'}");

			return "error";
		}
		if (partyTypeId == null || "".equals(partyTypeId)) {

			response.getWriter().write("{error:'系统提示：角色类型为空'}");

			return "error";
		}

		try {
			GenericValue roleType = delegator.findByPrimaryKeyCache("RoleType",
					UtilMisc.toMap("roleTypeId", partyTypeId.trim()));
			if (roleType == null) {
				response.getWriter().write("{error:'没有这样的角色类型:" + partyTypeId + "'}");

				return "error";
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}

		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		String roleTypeId = "CONTACT";// 创建的角色为联系人
		String party_id = delegator.getNextSeqId("Party");

		GenericValue party = delegator.makeValue("Party");
		party.put("partyId", party_id);
		party.put("partyTypeId", "PERSON");
		party.put("statusId", "PARTY_ENABLED");
		party.put("createdDate", nowTimestamp);
		party.put("createdByUserLogin", userLogin.getString("userLoginId"));
		party.put("lastModifiedDate", nowTimestamp);
		party.put("lastModifiedByUserLogin", userLogin.getString("userLoginId"));
		GVArrayList.add(party);

		GenericValue person = delegator.makeValue("Person");
		person.put("partyId", party_id);
		person.put("firstName", firstName);

		// 工作电话号码
		if (userWorkContact != null && userWorkContact.trim().length() > 0) {
			Long phone = Long.valueOf(userWorkContact);
			person.put("contactNumber", phone);
		}
		person.put("emailAddress", userEmail);
		GVArrayList.add(person);

		// 为联系人分配角色类型：_NA_
		GenericValue partyRole1 = delegator.makeValue("PartyRole");
		partyRole1.put("partyId", party_id);
		partyRole1.put("roleTypeId", "_NA_");
		GVArrayList.add(partyRole1);

		// 为联系人分配联系人角色类型
		GenericValue partyRole3 = delegator.makeValue("PartyRole");
		partyRole3.put("partyId", party_id);
		partyRole3.put("roleTypeId", roleTypeId);
		GVArrayList.add(partyRole3);

		// 客户的当事人类型
		String partyTypeId2;
		try {
			GenericValue party2 = delegator.findByPrimaryKey("Party",
					UtilMisc.toMap("partyId", custPartyId));
			partyTypeId2 = (String) party2.get("partyTypeId");
			if (partyTypeId2.equals("PARTY_GROUP")) {
				// 公司与联系人的关系
				GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
				partyRelationship.put("partyIdFrom", custPartyId);
				partyRelationship.put("partyIdTo", party_id);
				partyRelationship.put("roleTypeIdFrom", "ACCOUNT");// 公司from
				partyRelationship.put("roleTypeIdTo", roleTypeId);// 联系人to
				partyRelationship.put("fromDate", nowTimestamp);
				partyRelationship.put("statusId", "PARTY_ENABLED");
				partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
				partyRelationship.put("comments", comments);
				GVArrayList.add(partyRelationship);
			} else {
				// 联系人之间的关系
				GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
				partyRelationship.put("partyIdFrom", custPartyId);
				partyRelationship.put("partyIdTo", party_id);
				partyRelationship.put("roleTypeIdFrom", partyTypeId);// 联系人from
				partyRelationship.put("roleTypeIdTo", roleTypeId);// 联系人to
				partyRelationship.put("fromDate", nowTimestamp);
				partyRelationship.put("statusId", "PARTY_ENABLED");
				partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
				partyRelationship.put("comments", comments);
				GVArrayList.add(partyRelationship);
			}
		} catch (GenericEntityException e1) {
			e1.printStackTrace();
		}

		// 会员状态为有效
		GenericValue partyStatus = delegator.makeValue("PartyStatus");
		partyStatus.put("statusId", "PARTY_ENABLED");
		partyStatus.put("partyId", party_id);
		partyStatus.put("statusDate", nowTimestamp);
		GVArrayList.add(partyStatus);

		GenericValue partyDataSource = delegator.makeValue("PartyDataSource");
		String visitId = VisitHandler.getVisitId(request.getSession());
		partyDataSource.put("partyId", party_id);
		partyDataSource.put("dataSourceId", "ECOMMERCE_SITE");
		partyDataSource.put("fromDate", nowTimestamp);
		partyDataSource.put("visitId", visitId);
		partyDataSource.put("isCreate", "Y");
		GVArrayList.add(partyDataSource);

		// 保存联系人电话号码
		if (userWorkContact != null && !"".equals(userWorkContact)) {
			String contactMechId = delegator.getNextSeqId("ContactMech");
			GenericValue contactMech = delegator.makeValue("ContactMech");
			contactMech.put("contactMechId", contactMechId);
			contactMech.put("contactMechTypeId", "TELECOM_NUMBER");
			GVArrayList.add(contactMech);

			GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
			party_contact_mech_purpose.put("partyId", party_id);
			party_contact_mech_purpose.put("contactMechId", contactMechId);
			party_contact_mech_purpose.put("contactMechPurposeTypeId", "PHONE_WORK");
			party_contact_mech_purpose.put("fromDate", nowTimestamp);
			GVArrayList.add(party_contact_mech_purpose);

			GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
			partyContactMech.put("partyId", party_id);
			partyContactMech.put("contactMechId", contactMechId);
			partyContactMech.put("fromDate", nowTimestamp);
			partyContactMech.put("roleTypeId", roleTypeId);// 设置联系人访问角色
			partyContactMech.put("allowSolicitation", "Y");// 允许请求标记
			if (userWorkExt != null && !"".equals(userWorkExt)) {
				partyContactMech.put("extension", userWorkExt);// 分机号码
			}
			GVArrayList.add(partyContactMech);

			GenericValue telecom_number = delegator.makeValue("TelecomNumber");
			telecom_number.put("contactMechId", contactMechId);
			if (userWorkArea != null && !"".equals(userWorkArea)) {
				telecom_number.put("areaCode", userWorkArea);// 区号
			}
			telecom_number.put("contactNumber", userWorkContact);// 号码
			GVArrayList.add(telecom_number);
		}
		// 传真
		if (userFaxContact != null && !"".equals(userFaxContact)) {
			String contactMechId = delegator.getNextSeqId("ContactMech");

			GenericValue contactMech = delegator.makeValue("ContactMech");
			contactMech.put("contactMechId", contactMechId);
			contactMech.put("contactMechTypeId", "TELECOM_NUMBER");
			GVArrayList.add(contactMech);

			GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
			party_contact_mech_purpose.put("partyId", party_id);
			party_contact_mech_purpose.put("contactMechId", contactMechId);
			party_contact_mech_purpose.put("contactMechPurposeTypeId", "FAX_NUMBER");// 传真purpose：FAX_NUMBER
			party_contact_mech_purpose.put("fromDate", nowTimestamp);
			GVArrayList.add(party_contact_mech_purpose);

			GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
			partyContactMech.put("partyId", party_id);
			partyContactMech.put("contactMechId", contactMechId);
			partyContactMech.put("fromDate", nowTimestamp);
			partyContactMech.put("roleTypeId", roleTypeId);// 设置联系人访问角色
			partyContactMech.put("allowSolicitation", "Y");// 允许请求标记
			if (userFaxExt != null && !"".equals(userFaxExt)) {
				partyContactMech.put("extension", userFaxExt);
			}
			GVArrayList.add(partyContactMech);

			GenericValue telecom_number = delegator.makeValue("TelecomNumber");
			telecom_number.put("contactMechId", contactMechId);
			if (userFaxArea != null && !"".equals(userFaxArea)) {
				telecom_number.put("areaCode", userFaxArea);
			}
			telecom_number.put("contactNumber", userFaxContact);// 传真号码
			GVArrayList.add(telecom_number);
		}

		// 电子邮箱
		if (userEmail != null && !"".equals(userEmail)) {
			String contactMechId = delegator.getNextSeqId("ContactMech");
			GenericValue contactMech = delegator.makeValue("ContactMech");
			contactMech.put("contactMechId", contactMechId);
			contactMech.put("contactMechTypeId", "EMAIL_ADDRESS");
			contactMech.put("infoString", userEmail.trim());
			GVArrayList.add(contactMech);

			GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
			party_contact_mech_purpose.put("partyId", party_id);
			party_contact_mech_purpose.put("contactMechId", contactMechId);
			party_contact_mech_purpose.put("contactMechPurposeTypeId", "PRIMARY_EMAIL");// 电子邮件
			party_contact_mech_purpose.put("fromDate", nowTimestamp);
			GVArrayList.add(party_contact_mech_purpose);

			GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
			partyContactMech.put("partyId", party_id);
			partyContactMech.put("contactMechId", contactMechId);
			partyContactMech.put("fromDate", nowTimestamp);
			partyContactMech.put("roleTypeId", roleTypeId);// 设置联系人访问角色
			GVArrayList.add(partyContactMech);
		}

		try {
			delegator.storeAll(GVArrayList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
			response.getWriter().write("{error:'保存时出错'}");
			return "error";
		}

		response.getWriter().write("{result:'" + party_id + "'}");

		return reult;
	}
}
