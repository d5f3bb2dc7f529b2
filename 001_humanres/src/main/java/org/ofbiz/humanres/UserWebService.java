/*
 * Holds two entity services that share only the delegator taken from the dispatch context.
 * getSixNumber draws random six-digit strings until five are found that no UserLogin uses, then
 * returns them comma-joined as "sixNumber". createAccountUserLogin builds an employee in memory:
 * party, person, roles, employment, login, contact mechanisms and a security group. It stores them
 * in one storeAll call, and only when the requested login id is still free.
 */
package org.ofbiz.humanres;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javolution.util.FastList;

import org.ofbiz.base.crypto.HashCrypt;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.common.login.LoginServices;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.ServiceUtil;

public class UserWebService {
	public static final String module = UserWebService.class.getName();
	
	public static Map<String, Object> getSixNumber(DispatchContext dctx, Map<String, Object> context) {
		GenericDelegator delegator = dctx.getDelegator();
		String sixNumber = "";
		Map<String, Object> result = ServiceUtil.returnSuccess();
		StringBuffer sb = new StringBuffer();
		Random rm = new Random();
		// The counter advances only after the inner loop settles on a candidate, so exactly five
		// ids are appended.
		for (int i=0;i<5;) {
			String user_login_id = "";
			while (true) {
				long value = rm.nextLong();
				// Negative longs are made positive so the decimal string starts with digits rather
				// than a minus sign.
				if (value < 0) {
					value = Math.abs(value);
				}
				user_login_id = String.valueOf(value);
				// Keeps the leading six digits, e.g. 8123456789012 becomes "812345".
				user_login_id = user_login_id.substring(0,6);
				try {
					GenericValue user_login = delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", user_login_id));
					// The inner loop ends once no UserLogin row has this id, which makes the
					// candidate usable.
					if (user_login == null) {
						break;
					}
				} catch (GenericEntityException e) {
					e.printStackTrace();
					// On a lookup failure the candidate is kept without having been confirmed
					// unused.
					break;
				}
			}
			sb.append(user_login_id).append(",");
			i++;
		}
		// Cuts the trailing comma, e.g. "123456,654321," becomes "123456,654321".
		sixNumber = sb.substring(0,sb.lastIndexOf(","));
		result.put("sixNumber", sixNumber);
		return result;
	}
	
	/**
     * Create a account and userlogin record.
     * @param dctx The DispatchContext that this service is operating in.
     * @param context Map containing the input parameters.
     * @return Map with the result of the service, the output parameters.
     */
    public static Map<String, Object> createAccountUserLogin(DispatchContext dctx, Map<String, Object> context) {
        Map<String, Object> result = ServiceUtil.returnSuccess();
        GenericDelegator delegator = dctx.getDelegator();
        Date date = new Date();
        String userLoginId = (String) context.get("username");
        String currentPassword = (String) context.get("password");
        String firstname = (String) context.get("truename");
        List<GenericValue> storeValue = FastList.newInstance();
        // This one party id keys the Party, Person, MyCompany, both PartyRoles, the Employment
        // target, the UserLogin and all three PartyContactMech links.
        String partyId = delegator.getNextSeqId("Party");
        //创建Party
        GenericValue party = delegator.makeValue("Party", UtilMisc.toMap("partyId", partyId));
        party.set("partyTypeId", "PERSON");
        party.set("statusId", "PARTY_ENABLED");
        party.set("createdDate", new Timestamp(date.getTime()));
        storeValue.add(party);
        //创建Person
        GenericValue person = delegator.makeValue("Person", UtilMisc.toMap("partyId", partyId));
        person.set("firstName", firstname);
        storeValue.add(person);
        //创建MyCompany
        GenericValue myCompany = delegator.makeValue("MyCompany", UtilMisc.toMap("partyId", partyId));
        myCompany.set("partyId", partyId);
        storeValue.add(myCompany);
        //创建PartyRole EMPLOYEE
        GenericValue partyRole = delegator.makeValue("PartyRole");
        partyRole.set("partyId", partyId);
        partyRole.set("roleTypeId", "EMPLOYEE");
        storeValue.add(partyRole);
        //创建PartyRole _NA_
        GenericValue partyRole2 = delegator.makeValue("PartyRole");
        partyRole2.set("partyId", partyId);
        partyRole2.set("roleTypeId", "_NA_");
        storeValue.add(partyRole2);
        //创建Employment
        GenericValue employment = delegator.makeValue("Employment");
        // Employment runs from the party "Company" in role INTERNAL_ORGANIZATIO to the new party
        // as EMPLOYEE. Its fromDate comes from the same Date as every other timestamp in this
        // method.
        employment.set("roleTypeIdFrom", "INTERNAL_ORGANIZATIO");
        employment.set("roleTypeIdTo", "EMPLOYEE");
        employment.set("partyIdFrom", "Company");
        employment.set("partyIdTo", partyId);
        employment.set("fromDate", new Timestamp(date.getTime()));
        storeValue.add(employment);
        //创建UserLogin
        GenericValue userLogin = delegator.makeValue("UserLogin");
        userLogin.set("userLoginId", userLoginId);
        // The password is digested with the login services hash type only when password.encrypt in
        // security.properties is exactly "true"; otherwise it is stored as given.
        boolean useEncryption = "true".equals(UtilProperties.getPropertyValue("security.properties", "password.encrypt"));
        userLogin.set("currentPassword", useEncryption ? HashCrypt.getDigestHash(currentPassword, LoginServices.getHashType()) : currentPassword);
        userLogin.set("enabled", "Y");
        userLogin.set("partyId", partyId);
        storeValue.add(userLogin);
        //创建ContactMech
        GenericValue contactMech1 = delegator.makeValue("ContactMech");
        String contactMechId1 = delegator.getNextSeqId("ContactMech");
        contactMech1.set("contactMechId", contactMechId1);
        contactMech1.set("contactMechTypeId", "EMAIL_ADDRESS");
        storeValue.add(contactMech1);
        
        GenericValue contactMech2 = delegator.makeValue("ContactMech");
        String contactMechId2 = delegator.getNextSeqId("ContactMech");
        contactMech2.set("contactMechId", contactMechId2);
        contactMech2.set("contactMechTypeId", "POSTAL_ADDRESS");
        storeValue.add(contactMech2);
        
        GenericValue contactMech3 = delegator.makeValue("ContactMech");
        String contactMechId3 = delegator.getNextSeqId("ContactMech");
        contactMech3.set("contactMechId", contactMechId3);
        contactMech3.set("contactMechTypeId", "TELECOM_NUMBER");
        storeValue.add(contactMech3);
        //创建POSTAL_ADDRESS
        GenericValue postalAddress = delegator.makeValue("PostalAddress");
        postalAddress.set("contactMechId", contactMechId2);
        storeValue.add(postalAddress);
        
        GenericValue telecomNumber = delegator.makeValue("TelecomNumber");
        telecomNumber.set("contactMechId", contactMechId3);
        storeValue.add(telecomNumber);
        //ContactMech关联Party
        GenericValue partyContactMech1 = delegator.makeValue("PartyContactMech");
        partyContactMech1.set("partyId", partyId);
        partyContactMech1.set("contactMechId", contactMechId1);
        partyContactMech1.set("fromDate", new Timestamp(date.getTime()));
        storeValue.add(partyContactMech1);
        
        GenericValue partyContactMech2 = delegator.makeValue("PartyContactMech");
        partyContactMech2.set("partyId", partyId);
        partyContactMech2.set("contactMechId", contactMechId2);
        partyContactMech2.set("fromDate", new Timestamp(date.getTime()));
        storeValue.add(partyContactMech2);
        
        GenericValue partyContactMech3 = delegator.makeValue("PartyContactMech");
        partyContactMech3.set("partyId", partyId);
        partyContactMech3.set("contactMechId", contactMechId3);
        partyContactMech3.set("fromDate", new Timestamp(date.getTime()));
        storeValue.add(partyContactMech3);
        //创建用户组
        GenericValue userLoginSecurityGroup = delegator.makeValue("UserLoginSecurityGroup");
        userLoginSecurityGroup.set("userLoginId", userLoginId);
        userLoginSecurityGroup.set("groupId", "HRVIEW");
        userLoginSecurityGroup.set("fromDate", new Timestamp(date.getTime()));
        storeValue.add(userLoginSecurityGroup);
        
        try {
			//帐号已存在时不开通，以免覆盖原帐号的密码和所属人员
			if (delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", userLoginId)) != null) {
				return ServiceUtil.returnError(UtilProperties.getMessage("AccountOpUiLabels", "theCenterAccountUsed", Locale.getDefault()));
			}
			// Writes the whole prepared list in a single call; any entity exception is turned into
			// an error result carrying its message.
			delegator.storeAll(storeValue);
		} catch (GenericEntityException e) {
			return ServiceUtil.returnError(e.getMessage());
		}
        
        // On success the result carries no output fields beyond the success status.
        return result;
    }
}
