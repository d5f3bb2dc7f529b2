package org.ofbiz.myportal.supplychain;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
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
import org.ofbiz.webapp.stats.VisitHandler;

public class QuoteInquiry {
    
    /**
     * Handles a request to create a person party as a customer or supplier. It writes a JSON-like
     * body ({error:'...'} or {result:'partyId'}) and returns "error" or "success". The "data"
     * parameter must be a JSON object holding firstName, partyTypeId, userAddress, userEmail,
     * comments and nickname, because getString fails when any of them is absent.
     */
    public static String supplyChainCreateSupplierOrCustomerForPerson(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        String reult = "success";
        if (userLogin == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserNoneLogin" , Locale.getDefault()) + "'}");
            return "error";
        }
        if(userLogin.get("partyId") == null){
            response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserPartIdNull" , Locale.getDefault()) + "'}");
            return "error";
        }
        
        
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        ArrayList<GenericValue> GVArrayList = new ArrayList<GenericValue>();
        String data = request.getParameter("data");
        JSONObject jsonObj = JSONObject.fromObject(data);
        String firstName = jsonObj.getString("firstName");
        String partyTypeId = jsonObj.getString("partyTypeId");
        String USER_ADDRESS = jsonObj.getString("userAddress");
        String userEmail = jsonObj.getString("userEmail");
        String comments = jsonObj.getString("comments");
        String nickname = jsonObj.getString("nickname");
        // Any partyTypeId other than "CUSTOMER" maps to role SUPPLIER. The later RoleType check
        // only requires that partyTypeId exists as a role type, so another valid role type is
        // still stored as SUPPLIER.
        String roleTypeId = "" ;
        if(partyTypeId.equals("CUSTOMER")){
        	roleTypeId = "CUSTOMER"; 
        }else{
        	roleTypeId = "SUPPLIER";
        }
        String userWorkContact = "";
        String userWorkArea = "";
        String userWorkExt = "";
        String userFaxContact = "";
        String userFaxArea = "";
        String userFaxExt = "";
        // Optional phone and fax fields are looked up by searching the raw text for an unquoted
        // "key:" form. A payload that quotes its keys ("userWorkContact":) does not match, so the
        // field stays "" and no phone or fax contact is created.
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
        
        if(firstName == null || "".equals(firstName)){
        	response.getWriter().write("{error:'系统提示：会员名称不能为空'}");
            return "error"; 
        }
        if(partyTypeId == null || "".equals(partyTypeId)){
        	response.getWriter().write("{error:'系统提示：角色类型为空'}");
            return "error"; 
        }
        try {
        	GenericValue roleType = delegator.findByPrimaryKeyCache("RoleType", UtilMisc.toMap("roleTypeId", partyTypeId.trim()));
        	if(roleType == null){
        		response.getWriter().write("{error:'没有这样的角色类型:" + escapeJs(partyTypeId) + "'}");
        		return "error";
        	}
        	// The duplicate check matches on exact trimmed firstName, but the new Person is stored
        	// with the untrimmed name. " Li" and "Li" therefore both pass this check.
        	List<GenericValue> personlist = delegator.findByAnd("Person", UtilMisc.toMap("firstName", firstName.trim()));
        	GenericValue Existparty ;
        	//如果已经存在这样的名字,则判断用户是否已经创建这样的角色,如果已经创建则提示
        	boolean flag = false;
        	String exeistPartyId = "";
        	// A name counts as taken only when some matching person already has this role and its
        	// Party is PARTY_ENABLED. The same name under the other role, or on a disabled party,
        	// is allowed.
        	if(personlist.size() > 0){
        		for(GenericValue existPerson:personlist){
        			 exeistPartyId= existPerson.getString("partyId");
        			 GenericValue partyRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", exeistPartyId, "roleTypeId", roleTypeId));
        			 if(UtilValidate.isNotEmpty(partyRole)){
        				 Existparty = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",exeistPartyId.trim()));
 	                    if("PARTY_ENABLED".equals(Existparty.getString("statusId"))){
	                    	 flag = true;
	                    	 break;
	                    }
        			 }
        		}
        		if(flag){
        			// exeistPartyId holds the matching party because the loop breaks as soon as
        			// flag is set.
        			String error = "您要创建的[" + firstName.trim() + "]已经存在,id=" + exeistPartyId; 
        			response.getWriter().write("{error:'" + escapeJs(error) +"'}");
		            return "error";
        		}
        	}  
        } catch (GenericEntityException e) {
            e.printStackTrace();
        }
       
        Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
        //创建系统为该角色提交数据时创建的PartyId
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
        
        //创建Person
        GenericValue person = delegator.makeValue("Person");
        person.put("partyId", party_id);
        person.put("firstName", firstName);
        person.put("comments",comments);
        person.put("nickname",nickname);
        // contactNumber on Person is stored as a Long. Non-digit input such as "010-1234" throws
        // NumberFormatException here, before anything is saved, and the request fails without a
        // JSON error body.
        if (userWorkContact != null && userWorkContact.trim().length() > 0) {
            Long Phone = Long.valueOf(userWorkContact);
            person.put("contactNumber", Phone);
        }
        person.put("emailAddress", userEmail);
        GVArrayList.add(person);
        
        
        //创建会员角色
        GenericValue partyRole1 = delegator.makeValue("PartyRole");
        partyRole1.put("partyId", party_id);
        partyRole1.put("roleTypeId", "_NA_");
        GVArrayList.add(partyRole1);
        
        GenericValue partyRole3 = delegator.makeValue("PartyRole");
        partyRole3.put("partyId", party_id);
        if(partyTypeId.equals("CUSTOMER")){
        	partyRole3.put("roleTypeId", "CUSTOMER");
        }else{
        	partyRole3.put("roleTypeId", "SUPPLIER");
        }
        GVArrayList.add(partyRole3);
        
        //创建会员状态
        GenericValue partyStatus = delegator.makeValue("PartyStatus");
        partyStatus.put("statusId", "PARTY_ENABLED");
        partyStatus.put("partyId", party_id);
        partyStatus.put("statusDate", nowTimestamp);
        GVArrayList.add(partyStatus);
        
        //创建当前会员来源
        GenericValue partyDataSource = delegator.makeValue("PartyDataSource");
        String visitId = VisitHandler.getVisitId(request.getSession());
        partyDataSource.put("partyId", party_id);
        partyDataSource.put("dataSourceId", "ECOMMERCE_SITE");
        partyDataSource.put("fromDate", nowTimestamp);
        partyDataSource.put("visitId", visitId);
        partyDataSource.put("isCreate", "Y");
        GVArrayList.add(partyDataSource);
        
        //会员地址
        if(USER_ADDRESS != null && !"".equals(USER_ADDRESS)){
        	String contactMechId = delegator.getNextSeqId("ContactMech");
        	//创建邮寄地址类型的联系方式
            GenericValue contactMech = delegator.makeValue("ContactMech");
            contactMech.put("contactMechId", contactMechId);
            contactMech.put("contactMechTypeId", "POSTAL_ADDRESS");
            GVArrayList.add(contactMech);
            
          //创建联系人和联系人行使的功能
            // GENERAL_LOCATION（总部）
            GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose.put("partyId", party_id);
            party_contact_mech_purpose.put("contactMechId", contactMechId);
            party_contact_mech_purpose.put("contactMechPurposeTypeId", "GENERAL_LOCATION");
            party_contact_mech_purpose.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose);
          // SHIPPING_LOCATION（收货地址）
            GenericValue party_contact_mech_purpose2 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose2.put("partyId", party_id);
            party_contact_mech_purpose2.put("contactMechId", contactMechId);
            party_contact_mech_purpose2.put("contactMechPurposeTypeId", "SHIPPING_LOCATION");
            party_contact_mech_purpose2.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose2);
            
            // These purpose checks use partyTypeId, not roleTypeId. Any other role type gets
            // neither the supplier nor the customer address purposes.
            if("SUPPLIER".equals(partyTypeId)){
            	//供应商要创建SHIP_ORIG_LOCATION（发货地址）,PUR_RET_LOCATION（退货地址）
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
          //客户要创建BILLING_LOCATION（账单地址）
            if("CUSTOMER".equals(partyTypeId)){
            	GenericValue party_contact_mech_purpose5 = delegator.makeValue("PartyContactMechPurpose");
                party_contact_mech_purpose5.put("partyId", party_id);
                party_contact_mech_purpose5.put("contactMechId", contactMechId);
                party_contact_mech_purpose5.put("contactMechPurposeTypeId", "BILLING_LOCATION");
                party_contact_mech_purpose5.put("fromDate", nowTimestamp);
                GVArrayList.add(party_contact_mech_purpose5);
            }
          //创建联系方式详细信息
            GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
            partyContactMech.put("partyId", party_id);
            partyContactMech.put("contactMechId", contactMechId);
            partyContactMech.put("fromDate", nowTimestamp);
            partyContactMech.put("roleTypeId", roleTypeId);
            partyContactMech.put("allowSolicitation", "Y");
            GVArrayList.add(partyContactMech);
            
        	GenericValue postalAddress = delegator.makeValue("PostalAddress");
            postalAddress.put("contactMechId", contactMechId);
            postalAddress.put("toName", firstName);
            postalAddress.put("address1", USER_ADDRESS);
            postalAddress.put("countryGeoId", "CHN");
            GVArrayList.add(postalAddress);
        }
        //工作电话
        if(userWorkContact == null || "".equals(userWorkContact)){

        }else{
        	// Each contact kind (address, work phone, fax, email) takes its own ContactMech id, so
        	// the ids never collide within one request.
        	String contactMechId = delegator.getNextSeqId("ContactMech");
        	GenericValue contactMech2 = delegator.makeValue("ContactMech");
            contactMech2.put("contactMechId", contactMechId);
            contactMech2.put("contactMechTypeId", "TELECOM_NUMBER");
            GVArrayList.add(contactMech2);
          //工作电话和联系人关联关系
            GenericValue party_contact_mech_purpose0 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose0.put("partyId", party_id);
            party_contact_mech_purpose0.put("contactMechId", contactMechId);
            party_contact_mech_purpose0.put("contactMechPurposeTypeId", "PHONE_WORK");
            party_contact_mech_purpose0.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose0);
          //工作电话详细信息
            GenericValue partyContactMech0 = delegator.makeValue("PartyContactMech");
            partyContactMech0.put("partyId", party_id);
            partyContactMech0.put("contactMechId", contactMechId);
            partyContactMech0.put("fromDate", nowTimestamp);
            partyContactMech0.put("roleTypeId", roleTypeId);
            partyContactMech0.put("allowSolicitation", "Y");
            if(userWorkExt != null && !"".equals(userWorkExt)){
            	partyContactMech0.put("extension", userWorkExt);
            }
            GVArrayList.add(partyContactMech0);
            
            GenericValue telecom_number = delegator.makeValue("TelecomNumber");
            telecom_number.put("contactMechId", contactMechId);
            if(userWorkArea != null && !"".equals(userWorkArea)){
	            telecom_number.put("areaCode", userWorkArea);
            }
            // TelecomNumber keeps the raw string. Person.contactNumber holds the same value parsed
            // as a number.
            telecom_number.put("contactNumber", userWorkContact);
            GVArrayList.add(telecom_number);
        }
        
        //创建传真
        if(null == userFaxContact || "".equals(userFaxContact)){
        }else{
        	String contactMechId = delegator.getNextSeqId("ContactMech");
        	GenericValue contactMech3 = delegator.makeValue("ContactMech");
            contactMech3.put("contactMechId", contactMechId);
            contactMech3.put("contactMechTypeId", "TELECOM_NUMBER");
            GVArrayList.add(contactMech3);
            
            //创建Fax和联系人的关联关系
            GenericValue party_contact_mech_purpose01 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose01.put("partyId", party_id);
            party_contact_mech_purpose01.put("contactMechId", contactMechId);
            party_contact_mech_purpose01.put("contactMechPurposeTypeId", "FAX_NUMBER");
            party_contact_mech_purpose01.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose01);
          //创建Fax详细信息
            GenericValue partyContactMech01 = delegator.makeValue("PartyContactMech");
            partyContactMech01.put("partyId", party_id);
            partyContactMech01.put("contactMechId", contactMechId);
            partyContactMech01.put("fromDate", nowTimestamp);
            partyContactMech01.put("roleTypeId", roleTypeId);
            partyContactMech01.put("allowSolicitation", "Y");
            if(userFaxExt != null && !"".equals(userFaxExt)){
            	partyContactMech01.put("extension", userFaxExt);
            }
            GVArrayList.add(partyContactMech01);
            
            GenericValue telecom_number2 = delegator.makeValue("TelecomNumber");
            telecom_number2.put("contactMechId", contactMechId);
            if(userFaxArea != null && !"".equals(userFaxArea)){
            	telecom_number2.put("areaCode", userFaxArea);
            }
            telecom_number2.put("contactNumber", userFaxContact);
            GVArrayList.add(telecom_number2);
        }
        //创建电邮
        if(userEmail == null || "".equals(userEmail)){
        }else{
        	
        	String contactMechId = delegator.getNextSeqId("ContactMech");
          //创建联系人和联系方式
        	GenericValue contactMech2 = delegator.makeValue("ContactMech");
            contactMech2.put("contactMechId", contactMechId);
            contactMech2.put("contactMechTypeId", "EMAIL_ADDRESS");
            // Only the email ContactMech is trimmed. Person.emailAddress keeps the untrimmed
            // input.
            contactMech2.put("infoString", userEmail.trim());
            GVArrayList.add(contactMech2);
          //创建主要的email
            GenericValue party_contact_mech_purpose2 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose2.put("partyId", party_id );
            party_contact_mech_purpose2.put("contactMechId", contactMechId);
            party_contact_mech_purpose2.put("contactMechPurposeTypeId", "PRIMARY_EMAIL");
            party_contact_mech_purpose2.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose2);
            //创建电邮地址的详细信息
            GenericValue partyContactMech3 = delegator.makeValue("PartyContactMech");
            partyContactMech3.put("partyId", party_id);
            partyContactMech3.put("contactMechId", contactMechId);
            partyContactMech3.put("fromDate", nowTimestamp);
            partyContactMech3.put("roleTypeId", roleTypeId);
            GVArrayList.add(partyContactMech3);
        }
        
        // A store failure returns a generic error. Whether earlier rows in the batch persist
        // depends on the delegator's transaction handling.
        try {
            delegator.storeAll(GVArrayList);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            response.getWriter().write("{error:'保存时出错'}");
            return "error";
        }
        // party_id comes from getNextSeqId and is written without escaping.
        response.getWriter().write("{result:'" + party_id + "'}");
        // reult is always "success" at this point.
        return reult;
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return "";
        }
        // The output is usually the same length as the input, but each escaped char grows to 6
        // chars, so the builder may resize.
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
