package org.ofbiz.myportal.supplychain;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.json.JSONObject;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.webapp.stats.VisitHandler;

/*
 * 询价查询
 * */
public class QuoteInquiry {
	
	public static String createPartyInSupplyChain(HttpServletRequest request,HttpServletResponse response) throws IOException {
		response.setContentType("text/xml;charset=UTF-8");//ajax
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		String reult = "success";
		if(userLogin==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserNoneLogin",Locale.getDefault())+"'}");
			return "error";
		}
//		获取当前操作人partyId
		if(userLogin.get("partyId")==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserPartIdNull",Locale.getDefault())+"'}");
			return "error";
		}
	   
		GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
		ArrayList<GenericValue> GVArrayList=new ArrayList<GenericValue>();
		String data = request.getParameter("data");
		
		JSONObject jsonObj = JSONObject.fromObject(data);  
		String firstName = jsonObj.getString("firstName");
		String partyTypeId = jsonObj.getString("partyTypeId");
		String USER_ADDRESS = jsonObj.getString("userAddress");
		String userEmail = jsonObj.getString("userEmail");
		
		String userWorkContact = "";
		String userWorkArea = "";
		String userWorkExt = "";
		String userFaxContact = "";
		String userFaxArea = "";
		String userFaxExt = "";
		
		String groupNameLocal = jsonObj.getString("groupNameLocal");
		String officeSiteName = jsonObj.getString("officeSiteName");
		String annualRevenue = jsonObj.getString("annualRevenue");
		String tickerSymbol = jsonObj.getString("tickerSymbol");
		String comments = jsonObj.getString("comments");
		String taxCode = jsonObj.getString("taxCode");
		String taxIdCode = jsonObj.getString("taxIdCode");
		String numEmployees = jsonObj.getString("numEmployees");
		String attrName = jsonObj.getString("attrName");
		String attrValue = jsonObj.getString("attrValue");
		
		if(data.contains("userWorkContact:")){
			userWorkContact = jsonObj.getString("userWorkContact");
		}
		if(data.contains("userWorkArea:")){
			userWorkArea = jsonObj.getString("userWorkArea");
		}
		if(data.contains("userWorkExt:")){
			userWorkExt = jsonObj.getString("userWorkExt");
		}
		if(data.contains("userFaxContact:")){
			userFaxContact = jsonObj.getString("userFaxContact");
		}
		if(data.contains("userFaxArea:")){
			userFaxArea = jsonObj.getString("userFaxArea");
		}
		if(data.contains("userFaxExt:")){
			userFaxExt = jsonObj.getString("userFaxExt");
		}
		
		if(firstName==null||"".equals(firstName)){
			response.getWriter().write("{error:'系统提示：会员名称不能为空'}");
			return "error";
		}
		//添加商家验证
		if(partyTypeId==null||"".equals(partyTypeId)){
			response.getWriter().write("{error:'系统提示：角色类型为空'}");
			return "error";
		}
		else{
			try {
				GenericValue roleType = delegator.findByPrimaryKeyCache("RoleType", UtilMisc.toMap("roleTypeId", partyTypeId.trim()));
				if (roleType == null) {
					response.getWriter().write("{error:'没有这样的角色类型:"+partyTypeId+"'}");
					return "error";
				}
				//			根据用户名称，查找PartyGroup表
				List personlist = delegator.findByAnd("PartyGroup",UtilMisc.toMap("groupName",firstName.trim()));
				//				判断该用户名称的是否有效
				boolean flag = false;
				String exeistPartyId = "";
//				当按照名称查询出数据的时候，判断该数据是否有效（partyId 在Party表里statusId属性）
				if(personlist.size()>0){
//					判断是否有存在的partyid是有效的（Party表的statusId属性为：PARTY_ENABLED）
					Iterator iterator = personlist.iterator();
					while(iterator.hasNext()){
						GenericValue existPerson = (GenericValue) iterator.next();
						exeistPartyId = existPerson.getString("partyId");
						GenericValue Existparty = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",exeistPartyId.trim()));
						if("PARTY_ENABLED".equals(Existparty.getString("statusId"))){
							flag = true;
							break;
						}
					}
//					true，该用户名称存在，提示用户重新命名
					if(flag){
						String error = "您要创建的[" + firstName.trim() +"]已经存在,id="+exeistPartyId;
						response.getWriter().write("{error:'"+error+"'}");
						return "error";
					}
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
			}

			Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
			String party_id = delegator.getNextSeqId("Party");
			request.setAttribute("partyId",party_id);
			GenericValue party = delegator.makeValue("Party");
			party.put("partyId",party_id);
			party.put("partyTypeId","PARTY_GROUP");
			party.put("statusId","PARTY_ENABLED");
			party.put("createdDate",nowTimestamp);
			party.put("createdByUserLogin",userLogin.getString("userLoginId"));
			party.put("lastModifiedDate",nowTimestamp);
			party.put("lastModifiedByUserLogin",userLogin.getString("userLoginId"));
			GVArrayList.add(party);

			GenericValue partyGroup = delegator.makeValue("PartyGroup");
			partyGroup.put("partyId",party_id);
			partyGroup.put("groupName",firstName);
			partyGroup.put("groupNameLocal",groupNameLocal);
			partyGroup.put("officeSiteName",officeSiteName);
			if(annualRevenue!=null&&!annualRevenue.equals("")){
				BigDecimal shouru = new BigDecimal(annualRevenue);
				partyGroup.put("annualRevenue",shouru);
			}
			if(numEmployees!=null&&!numEmployees.equals("")){
				Long renshu = Long.parseLong(numEmployees);
				partyGroup.put("numEmployees",renshu);
			}
			partyGroup.put("tickerSymbol",tickerSymbol);
			partyGroup.put("comments",comments);
			partyGroup.put("taxCode",taxCode);
			partyGroup.put("taxIdCode",taxIdCode);
			GVArrayList.add(partyGroup);

			GenericValue partyRole1 = delegator.makeValue("PartyRole");
			partyRole1.put("partyId",party_id);
			partyRole1.put("roleTypeId","_NA_");
			GVArrayList.add(partyRole1);

			GenericValue partyRole2 = delegator.makeValue("PartyRole");
			partyRole2.put("partyId",party_id);
			partyRole2.put("roleTypeId","ACCOUNT");
			GVArrayList.add(partyRole2);
			
			GenericValue partyRole3 = delegator.makeValue("PartyRole");
			partyRole3.put("partyId",party_id);
			// 添加商家
			if(partyTypeId.equals("CUSTOMER")){
				partyRole3.put("roleTypeId","CUSTOMER");
			}else{
				partyRole3.put("roleTypeId","SUPPLIER");
			}
			GVArrayList.add(partyRole3);

			GenericValue partyStatus = delegator.makeValue("PartyStatus");
			partyStatus.put("statusId","PARTY_ENABLED");
			partyStatus.put("partyId",party_id);
			partyStatus.put("statusDate",nowTimestamp);
			GVArrayList.add(partyStatus);

			GenericValue partyDataSource = delegator.makeValue("PartyDataSource");
			String visitId = VisitHandler.getVisitId(request.getSession());
			partyDataSource.put("partyId",party_id);
			partyDataSource.put("dataSourceId","ECOMMERCE_SITE");
			partyDataSource.put("fromDate",nowTimestamp);
			partyDataSource.put("visitId",visitId);
			partyDataSource.put("isCreate","Y");
			GVArrayList.add(partyDataSource);
			
			if (UtilValidate.isNotEmpty(attrName) || UtilValidate.isNotEmpty(attrValue)){
	            GenericValue partyAttribute = delegator.makeValue("PartyAttribute");
	            partyAttribute.set("partyId" ,party_id);
	            if (UtilValidate.isNotEmpty(attrName)){
	            	partyAttribute.set("attrName", attrName);
	            }
	            if (UtilValidate.isNotEmpty(attrValue)){
	            	partyAttribute.set("attrValue", attrValue);
	            }
	            GVArrayList.add(partyAttribute);

			}

			if (USER_ADDRESS!=null&&!"".equals(USER_ADDRESS)){
				String contactMechId = delegator.getNextSeqId("ContactMech");
				GenericValue contactMech = delegator.makeValue("ContactMech");
				contactMech.put("contactMechId", contactMechId);
				contactMech.put("contactMechTypeId", "POSTAL_ADDRESS");
				GVArrayList.add(contactMech);
				
				GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose.put("partyId", party_id);
				party_contact_mech_purpose.put("contactMechId", contactMechId);
				party_contact_mech_purpose.put("contactMechPurposeTypeId", "GENERAL_LOCATION");
				party_contact_mech_purpose.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose);
				
				GenericValue party_contact_mech_purpose2 = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose2.put("partyId", party_id);
				party_contact_mech_purpose2.put("contactMechId", contactMechId);
				party_contact_mech_purpose2.put("contactMechPurposeTypeId", "SHIPPING_LOCATION");
				party_contact_mech_purpose2.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose2);
				
				if("SUPPLIER".equals(partyTypeId)){
					GenericValue party_contact_mech_purpose3 = delegator.makeValue("PartyContactMechPurpose");
					party_contact_mech_purpose3.put("partyId", party_id);
					party_contact_mech_purpose3.put("contactMechId", contactMechId);
					party_contact_mech_purpose3.put("contactMechPurposeTypeId", "SHIP_ORIG_LOCATION");
					party_contact_mech_purpose3.put("fromDate", nowTimestamp);
					GVArrayList.add(party_contact_mech_purpose3);
					
					GenericValue party_contact_mech_purpose4 = delegator.makeValue("PartyContactMechPurpose");
					party_contact_mech_purpose4.put("partyId", party_id);
					party_contact_mech_purpose4.put("contactMechId", contactMechId);
					party_contact_mech_purpose4.put("contactMechPurposeTypeId", "PUR_RET_LOCATION");
					party_contact_mech_purpose4.put("fromDate", nowTimestamp);
					GVArrayList.add(party_contact_mech_purpose4);
				}
				//如果是买家
				if("CUSTOMER".equals(partyTypeId)){
					GenericValue party_contact_mech_purpose5 = delegator.makeValue("PartyContactMechPurpose");
					party_contact_mech_purpose5.put("partyId", party_id);
					party_contact_mech_purpose5.put("contactMechId", contactMechId);
					party_contact_mech_purpose5.put("contactMechPurposeTypeId", "BILLING_LOCATION");
					party_contact_mech_purpose5.put("fromDate", nowTimestamp);
					GVArrayList.add(party_contact_mech_purpose5);
				}
				
				GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				partyContactMech.put("roleTypeId","ACCOUNT");
				partyContactMech.put("allowSolicitation","Y");
				GVArrayList.add(partyContactMech);
				
				GenericValue postalAddress = delegator.makeValue("PostalAddress");
				postalAddress.put("contactMechId", contactMechId);
				postalAddress.put("toName", firstName);
				postalAddress.put("address1", USER_ADDRESS);
				postalAddress.put("countryGeoId","CHN");
				GVArrayList.add(postalAddress);
				
			}

			if (userWorkContact!=null&&!"".equals(userWorkContact)){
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
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				partyContactMech.put("roleTypeId","ACCOUNT");
				partyContactMech.put("allowSolicitation","Y");
				if(userWorkExt!=null&&!"".equals(userWorkExt)){
					partyContactMech.put("extension",userWorkExt);
				}
				GVArrayList.add(partyContactMech);
				
				GenericValue telecom_number = delegator.makeValue("TelecomNumber");
				telecom_number.put("contactMechId", contactMechId);
				if(userWorkArea!=null&&!"".equals(userWorkArea)){
					telecom_number.put("areaCode", userWorkArea);
				}
				telecom_number.put("contactNumber", userWorkContact);
				GVArrayList.add(telecom_number);
			}
			
			if (userFaxContact!=null&&!"".equals(userFaxContact)){
				String contactMechId = delegator.getNextSeqId("ContactMech");
				GenericValue contactMech = delegator.makeValue("ContactMech");
				contactMech.put("contactMechId", contactMechId);
				contactMech.put("contactMechTypeId", "TELECOM_NUMBER");
				GVArrayList.add(contactMech);
				
				GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose.put("partyId", party_id);
				party_contact_mech_purpose.put("contactMechId", contactMechId);
				party_contact_mech_purpose.put("contactMechPurposeTypeId", "FAX_NUMBER");
				party_contact_mech_purpose.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose);
				
				GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				partyContactMech.put("roleTypeId","ACCOUNT");
				partyContactMech.put("allowSolicitation","Y");
				if(userFaxExt!=null&&!"".equals(userFaxExt)){
					partyContactMech.put("extension",userFaxExt);
				}
				GVArrayList.add(partyContactMech);
				
				GenericValue telecom_number = delegator.makeValue("TelecomNumber");
				telecom_number.put("contactMechId", contactMechId);
				if(userFaxArea!=null&&!"".equals(userFaxArea)){
					telecom_number.put("areaCode", userFaxArea);
				}
				telecom_number.put("contactNumber", userFaxContact);
				GVArrayList.add(telecom_number);
		    }
			
			if (userEmail!=null&&!"".equals(userEmail)){
				String contactMechId = delegator.getNextSeqId("ContactMech");
				GenericValue contactMech = delegator.makeValue("ContactMech");
				contactMech.put("contactMechId", contactMechId);
				contactMech.put("contactMechTypeId", "EMAIL_ADDRESS");
				contactMech.put("infoString", userEmail.trim());
				GVArrayList.add(contactMech);
				
				GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose.put("partyId", party_id);
				party_contact_mech_purpose.put("contactMechId", contactMechId);
				party_contact_mech_purpose.put("contactMechPurposeTypeId", "PRIMARY_EMAIL");
				party_contact_mech_purpose.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose);
				
				GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				partyContactMech.put("roleTypeId","ACCOUNT");
				GVArrayList.add(partyContactMech);
			}
		
			try {
				delegator.storeAll(GVArrayList);
			} catch (GenericEntityException e) {
				e.printStackTrace();
				response.getWriter().write("{error:'保存时出错'}");
				return "error";
			}
			
			response.getWriter().write("{result:'"+party_id+"'}");
			return reult;
		}
		
	}
	public static String updateCustomer(HttpServletRequest request,HttpServletResponse response) throws IOException {
		//获取当前登录人信息
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		String reult = "success";
		if(userLogin==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserNoneLogin",Locale.getDefault())+"'}");
			return "error";
		}
//		获取当前操作人partyId
		if(userLogin.get("partyId")==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserPartIdNull",Locale.getDefault())+"'}");
			return "error";
		}
		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
		
		String partyId = request.getParameter("partyId");
		String firstName = request.getParameter("firstName");
		String groupNameLocal = request.getParameter("groupNameLocal");
		String numEmployees = request.getParameter("numEmployees");
		String officeSiteName = request.getParameter("officeSiteName");
		String annualRevenue = request.getParameter("annualRevenue");
		String tickerSymbol = request.getParameter("tickerSymbol");
		String comments = request.getParameter("comments");
		String taxCode = request.getParameter("taxCode");
		String taxIdCode = request.getParameter("taxIdCode");
		String attrName = request.getParameter("attrName");
		String attrValue = request.getParameter("attrValue");
		//添加自定义属性
		if (UtilValidate.isNotEmpty(attrName) || UtilValidate.isNotEmpty(attrValue)){
			try {
				List<GenericValue> partyAttributeList = delegator.findByAnd("PartyAttribute",UtilMisc.toMap("partyId", partyId,"attrName",attrName));
				if(partyAttributeList.size()>0){
					for(GenericValue partyAttribute:partyAttributeList){
						partyAttribute.set("attrValue", attrValue.trim());
						partyAttribute.store();
					}
				}
				else{
					GenericValue partyAttribute = delegator.makeValue("PartyAttribute");
					partyAttribute.set("partyId" ,partyId);
					partyAttribute.set("attrName", attrName);
					partyAttribute.set("attrValue", attrValue);
					partyAttribute.create();
				}
			} catch (GenericEntityException e1) {
				e1.printStackTrace();
			}
		}

		
		try {
			GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",partyId));
			//用户名称没有变化就不改变原来的
			//更改了名称需要存入PartyNameHistory
			String oldFistName = partyGroup.getString("groupName");
			if(firstName!=null&&!firstName.equals("")&&!firstName.equals(oldFistName)){
				partyGroup.set("groupName",firstName);
				GenericValue partyNameHistory = delegator.makeValue("PartyNameHistory");
				partyNameHistory.put("partyId",partyId);
				partyNameHistory.put("changeDate",nowTimestamp);
				partyNameHistory.put("groupName",oldFistName);
				delegator.create(partyNameHistory);
			}
			partyGroup.set("groupNameLocal",groupNameLocal);
			if(annualRevenue!=null&&!annualRevenue.equals("")){
				BigDecimal shouru = new BigDecimal(annualRevenue);
				partyGroup.set("annualRevenue",shouru);
			}
			if(numEmployees!=null&&!numEmployees.equals("")){
				Long renshu = Long.parseLong(numEmployees);
				partyGroup.set("numEmployees",renshu);
			}
			partyGroup.set("officeSiteName",officeSiteName);
			partyGroup.set("tickerSymbol",tickerSymbol);
			partyGroup.set("comments",comments);
			partyGroup.set("taxCode",taxCode);
			partyGroup.set("taxIdCode",taxIdCode);
			partyGroup.store();
		} catch (GenericEntityException e) {
			return "error";
		}
		return reult;
	}
	// 查询用户电话号码
	public static String telePhoneNumber(GenericDelegator delegator, String partyId) {
		if(partyId!=null){
			try {
				List<GenericValue> partyContactMechPurposeList = delegator.findByAndCache("PartyContactMechPurpose", UtilMisc.toMap("partyId", partyId,"contactMechPurposeTypeId", "PHONE_WORK"),UtilMisc.toList("-lastUpdatedStamp"));
				if(partyContactMechPurposeList.size() > 0) {
					Iterator interator = partyContactMechPurposeList.iterator();
					while(interator.hasNext()){
						GenericValue partyContactMechPurpose = (GenericValue) interator.next();
						String contactMechId = partyContactMechPurpose.getString("contactMechId");
						List<GenericValue> telecomNumberList = delegator.findByAnd("TelecomNumber", UtilMisc.toMap("contactMechId", contactMechId));
						if(UtilValidate.isNotEmpty(telecomNumberList)) {
							GenericValue telecomNumber = EntityUtil.getFirst(telecomNumberList);
							if(UtilValidate.isNotEmpty((Object) telecomNumber.get("contactNumber"))){
								return telecomNumber.getString("contactNumber");
							}
						}
					}
				}
				else {
					return null;
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}
		else{
			return null;
		}
	}

}
