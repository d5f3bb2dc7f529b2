package org.ofbiz.myportal.supplychain;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.ofbiz.security.Security;

/**
 *  
 * supplyChain - quote & inquiry events.
 * 供应链－询报价-询价单事件
 *      
 */
public class QuoteInquiry {
	
	/**
	 * Loads the party group or person of the customer given by the "partyId" parameter into the request.
	 * 
	 * @param request  HttpServletRequest
	 * @param response HttpServletResponse
	 * @return "success" or "error"
	 * @throws IOException 
	 */
	public static String deletedCustomerLinkmanList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}

		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		String partyIdCustomer = request.getParameter("partyId");
		request.setAttribute("partyIdCustomer", partyIdCustomer);

		try {
			GenericValue aValue = delegator.findByPrimaryKey("Party", UtilMisc.toMap("partyId", partyIdCustomer));
			String partyTypeId = (String)aValue.get("partyTypeId");
			
			if (partyTypeId.equals("PARTY_GROUP")) {
				GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId", partyIdCustomer));
				if(partyGroup != null){
					request.setAttribute("partyGroup", partyGroup);
				}
			}else {
				GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", partyIdCustomer));
				if(person != null){
					request.setAttribute("person", person);
				}
			}
			
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return "error";
		}
		
		return "success";
	}
	public static String updateCustomerForPerson(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()));
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()));
			return "error";
		}

		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();  
		String partyId = request.getParameter("partyId");
		String firstName = request.getParameter("firstName");
		String nickname = request.getParameter("nickname");
		String comments = request.getParameter("comments");
		
		request.setAttribute("partyId",partyId);
		
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");

		try {
			GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", partyId));
			String oldFistName = person.getString("firstName");
			if(firstName != null && !firstName.equals("") && !firstName.equals(oldFistName)){
				person.set("firstName",firstName);
				GenericValue partyNameHistory = delegator.makeValue("PartyNameHistory");
				partyNameHistory.put("partyId", partyId);
				partyNameHistory.put("changeDate", nowTimestamp);
				partyNameHistory.put("firstName", oldFistName);
				delegator.create(partyNameHistory);
			}
			person.put("nickname",nickname);
			person.put("comments",comments);
			delegator.store(person);
			
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return "error";
		}
		
		return "success";
	}	
	public static String delCustomerLinkman(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}

		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		String partyIdTo = request.getParameter("partyId2");
		String partyIdFrom = request.getParameter("partyId1");
		request.setAttribute("partyId", partyIdFrom);
		
		try {
			List<GenericValue> partyRelationshipList = delegator.findByAnd("PartyRelationship",UtilMisc.toMap("partyIdFrom", partyIdFrom,"partyIdTo",partyIdTo));
			Iterator<GenericValue> iterator = partyRelationshipList.iterator();
			
			// toggles each relationship between enabled and disabled
			while(iterator.hasNext()){
				GenericValue partyRelationship = iterator.next();
				if(partyRelationship.get("statusId").equals("PARTY_DISABLED")){
					partyRelationship.set("statusId","PARTY_ENABLED");
				}else{
					partyRelationship.set("statusId","PARTY_DISABLED");
				}
				delegator.store(partyRelationship);
			}
			
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		
		return "success";
	}
	public static String linkmanTelePhone(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		String telePhone = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = (GenericValue)iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PHONE_WORK")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						telePhone = aValue.getString("contactNumber");
						return telePhone;
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	public static String linkmanFaxNumber(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		String telePhone = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = (GenericValue)iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("FAX_NUMBER")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						telePhone = aValue.getString("contactNumber");
						return telePhone;
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	
	public static String linkmanComments(GenericDelegator delegator,String partyId){		
		String comments = null;
		
		try{
			List<GenericValue> partyRelationshipList = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo",partyId));
			if(partyRelationshipList !=null){
				Iterator<GenericValue> iterator = partyRelationshipList.iterator();
				while(iterator.hasNext()){
					GenericValue partyRelationship = (GenericValue)iterator.next();
					comments = (String)partyRelationship.get("comments");
					if(comments != null && !comments.equals("")){
						return comments;
					}
				}
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	public static String linkmanQuhao(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		String telePhone = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = (GenericValue)iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PHONE_WORK")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						telePhone = aValue.getString("areaCode");
						return telePhone;
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	public static String linkmanFaxQuhao(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		String telePhone = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = (GenericValue)iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("FAX_NUMBER")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						telePhone = aValue.getString("areaCode");
						return telePhone;
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	public static String linkmanFenji(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PHONE_WORK")){
						List<GenericValue> partyContactMechList = delegator.findByAnd("PartyContactMech", UtilMisc.toMap("partyId",partyId,"contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(partyContactMechList != null){
							Iterator<GenericValue> iterator = partyContactMechList.iterator();
							if(iterator.hasNext()){
								GenericValue partyContactMech = (GenericValue)iterator.next();
								return partyContactMech.getString("extension");
								
							}
						}
					}
				}
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	public static String linkmanFaxFenji(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("FAX_NUMBER")){
						List<GenericValue> partyContactMechList = delegator.findByAnd("PartyContactMech", UtilMisc.toMap("partyId",partyId,"contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(partyContactMechList != null){
							Iterator<GenericValue> iterator = partyContactMechList.iterator();
							if(iterator.hasNext()){
								GenericValue partyContactMech = (GenericValue)iterator.next();
								return partyContactMech.getString("extension");
							}
						}
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	public static String linkmanEmailAddress(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PRIMARY_EMAIL")){
						GenericValue contactMech = delegator.findByPrimaryKey("ContactMech", UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(contactMech != null){
							return contactMech.getString("infoString");
						}
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	public static String linkmanPostalAddress(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("SHIPPING_LOCATION")){
						GenericValue postalAddress = delegator.findByPrimaryKey("PostalAddress", UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(postalAddress != null){
							return postalAddress.getString("address1");
						}
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	public static String deletedCustomerList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}
		List<GenericValue> deletedCustomerList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			Security security = (Security)request.getAttribute("security");
			String personId = (String)userLogin.get("partyId");
			//判断是否有查询全部已删除客户的权限
			if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin) || personId.equals("admin") ){
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED"));	
				for(GenericValue party: partyList){
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","CUSTOMER"));					
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(person);
							
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedCustomerList",deletedCustomerList);
			}else{
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED","createdByUserLogin",userLogin.getString("userLoginId")));
				
				for(GenericValue party:partyList){
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","CUSTOMER"));
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(person);
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedCustomerList",deletedCustomerList);
			}
		} catch (GenericEntityException e) {
			return "error";
		}
		return "success";

	}
	public static List<GenericValue> BumenDigui(GenericDelegator delegator,String departmentId) 
			throws GenericEntityException {
		List<GenericValue> departmentList = new ArrayList<GenericValue>();
		//查询其下属的一级部门
		List<GenericValue> partyRelationshipList = delegator.findByAnd("PartyRelationship", UtilMisc.toMap( "partyIdFrom",departmentId));	
			if(partyRelationshipList.size() > 0){
				departmentList.addAll(partyRelationshipList);
				for(GenericValue gv: partyRelationshipList){					
					departmentList.addAll(BumenDigui(delegator,gv.getString("partyIdTo")));
				}
			}
		return departmentList;
	}
	public static String deletedSupplierList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}
		List<GenericValue> deletedSupplierList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			Security security = (Security)request.getAttribute("security");
			String personId = (String)userLogin.get("partyId");
			//判断是否有查询全部已删除供应商的权限
			if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin) || personId.equals("admin") ){
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED"));	
				for(GenericValue party: partyList){
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","SUPPLIER"));					
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(person);
							
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedSupplierList",deletedSupplierList);
			}else{
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED","createdByUserLogin",userLogin.getString("userLoginId")));				
				for(GenericValue party:partyList){
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","SUPPLIER"));
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(person);
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedSupplierList",deletedSupplierList);
			}
		} catch (GenericEntityException e) {
			return "error";
		}
		return "success";

	}
	
}
