package org.ofbiz.myportal.supplychain;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

public class QuoteInquiry {

	public static String relationalOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		String partyCustomer = (String) request.getParameter("partyId1");
		String partyLinkman = (String) request.getParameter("partyId2");
		request.setAttribute("partyId", partyCustomer);
	
		try {
			List<GenericValue> isContactList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyLinkman ,"roleTypeId","CONTACT"));
			if(isContactList.size()==0){
				GenericValue partyRole = delegator.makeValue("PartyRole");
				partyRole.put("partyId", partyLinkman);
				partyRole.put("roleTypeId", "CONTACT");
				delegator.create(partyRole);
			}
			List<GenericValue> isAccountList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyCustomer ,"roleTypeId","ACCOUNT"));
			if(isAccountList.size()==0){
				GenericValue accountRole = delegator.makeValue("PartyRole");
				accountRole.put("partyId", partyCustomer);
				accountRole.put("roleTypeId", "ACCOUNT");
				delegator.create(accountRole);
			}
		} catch (GenericEntityException e1) {
			
			e1.printStackTrace();
		}
		
		
		GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
		partyRelationship.put("partyIdFrom", partyCustomer);
		partyRelationship.put("partyIdTo", partyLinkman);
		partyRelationship.put("roleTypeIdFrom","ACCOUNT");
		partyRelationship.put("roleTypeIdTo", "CONTACT");
		partyRelationship.put("fromDate", nowTimestamp);
		partyRelationship.put("statusId", "PARTY_ENABLED");
		partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
		try {
			delegator.create(partyRelationship);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	public static String tempRelevance(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> notTempRelevanceCustomerLinkmanList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		List<GenericValue> isInPartyRelationship;
		try {
			List<GenericValue> partyLinkmanList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "MEMBER", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyLinkmanList) {
				List<GenericValue> partyRoleList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "CUSTOMER"));
				if (partyRoleList.size() != 0) {
					isInPartyRelationship = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo", party.getString("partyId")));
					if (isInPartyRelationship.size() == 0) {
						notTempRelevanceCustomerLinkmanList.add(party);
					}
				}
			}
			request.getSession().setAttribute("notTempRelevanceCustomerLinkmanList", notTempRelevanceCustomerLinkmanList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}


	public static String relationalOperationSupplier(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		String partyCustomer = (String) request.getParameter("partyId1");
		String partyLinkman = (String) request.getParameter("partyId2");
		request.setAttribute("partyId", partyCustomer);

		try {
			List<GenericValue> isContactList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyLinkman ,"roleTypeId","CONTACT"));
			if(isContactList.size()==0){
				GenericValue partyRole = delegator.makeValue("PartyRole");
				partyRole.put("partyId", partyLinkman);
				partyRole.put("roleTypeId", "CONTACT");
				delegator.create(partyRole);
			}
			List<GenericValue> isAccountList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyCustomer ,"roleTypeId","ACCOUNT"));
			if(isAccountList.size()==0){
				GenericValue accountRole = delegator.makeValue("PartyRole");
				accountRole.put("partyId", partyCustomer);
				accountRole.put("roleTypeId", "ACCOUNT");
				delegator.create(accountRole);
			}
		} catch (GenericEntityException e1) {

			e1.printStackTrace();
		}


		GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
		partyRelationship.put("partyIdFrom", partyCustomer);
		partyRelationship.put("partyIdTo", partyLinkman);
		partyRelationship.put("roleTypeIdFrom","ACCOUNT");
		partyRelationship.put("roleTypeIdTo", "CONTACT");
		partyRelationship.put("fromDate", nowTimestamp);
		partyRelationship.put("statusId", "PARTY_ENABLED");
		partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
		try {
			delegator.create(partyRelationship);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	public static String tempRelevanceSupplier(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> notTempRelevanceSupplierLinkmanList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		List<GenericValue> isInPartyRelationship;
		try {
			List<GenericValue> partyLinkmanList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "MEMBER", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyLinkmanList) {
				List<GenericValue> partyRoleList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "SUPPLIER"));
				if (partyRoleList.size() != 0) {
					isInPartyRelationship = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo", party.getString("partyId")));
					if (isInPartyRelationship.size() == 0) {
						notTempRelevanceSupplierLinkmanList.add(party);
					}
				}
			}
			request.getSession().setAttribute("notTempRelevanceSupplierLinkmanList", notTempRelevanceSupplierLinkmanList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	public static String customerList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> customerList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue partyGroup;
		GenericValue customerRole;
		GenericValue accountRole;
		try {
			List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "PARTY_GROUP", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyList) {
				accountRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "ACCOUNT"));
				customerRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "CUSTOMER"));
				if (accountRole != null && customerRole != null) {
					partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId", party.getString("partyId")));
					customerList.add(partyGroup);
				}
			}
			request.setAttribute("customerList", customerList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	public static String supplierList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> supplierList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue partyGroup;
		GenericValue SupplierRole;
		GenericValue accountRole;
		try {
			List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "PARTY_GROUP", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyList) {
				accountRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "ACCOUNT"));
				SupplierRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "SUPPLIER"));
				if (accountRole != null && SupplierRole != null) {
					partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId", party.getString("partyId")));
					supplierList.add(partyGroup);
				}
			}
			request.setAttribute("supplierList", supplierList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

}
