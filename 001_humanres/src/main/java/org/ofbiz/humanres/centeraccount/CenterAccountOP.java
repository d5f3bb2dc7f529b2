/*
 * Links center accounts, stored as Ofcentertoenterpriseaccount records keyed by account, to user
 * logins. Two request handlers, assign and unAssign, return "success" or "error" and set
 * _ERROR_MESSAGE_ on failure. Two service methods return result maps, where the key present
 * signals the outcome. They rely on two Axis SOAP helpers that call one fixed endpoint.
 * createSynchronizationCenterAccount runs local checks, opens the account remotely through
 * createAccount, and only then stores the local record. getSynchronizationCenterAccount splits the
 * code string fetched by getUsernameCode into a list.
 */
package org.ofbiz.humanres.centeraccount;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import javolution.util.FastMap;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.service.DispatchContext;

public class CenterAccountOP {
	
	public static final String module = CenterAccountOP.class.getName();

    public static final String resourceWebapp = "AccountOpUiLabels";
	//soap path
	private static final String url = "http://soap-center.example:8090/humanres/control/SOAPService";
	
	/*
	 * get err info
	 */
	public static String getErrString(String key, HttpServletRequest  request){
		// Resolves the label key in the request's locale; assign builds its messages with
		// UtilProperties directly rather than through this helper.
		return UtilProperties.getMessage(resourceWebapp, key, UtilHttp.getLocale(request)); 
	}
	
	/*
	 * assign user
	 */
	public static String assign(HttpServletRequest request, HttpServletResponse response){
		//get parmeters
		String account = request.getParameter("account");
		String partyId = request.getParameter("partyId");
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		
		GenericValue entity = null;
		try {
			// Looks the record up by primary key with the cache off, so the current database row
			// is read and then stored.
			entity = delegator.findOne("Ofcentertoenterpriseaccount", UtilMisc.toMap("account", account), false);
		} catch (GenericEntityException e) {
			return "error";
		}

		if(entity == null || entity.get("account") == null){
			request.setAttribute("_ERROR_MESSAGE_", "no the center account.");
			return "error";
		}
		
		//judge partyId userLoginId
		if(partyId == null || "".equals(partyId)){
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resourceWebapp, 
					"Assign.CenterAccount.Time.partyWasEmpty", UtilHttp.getLocale(request)));
			return "error";
		}

		//userLoginId have a center account?
		try {
			// Rejects the request if any record already has this partyId as its userLoginId,
			// including this same account, so assigning an existing pair a second time fails.
			List<GenericValue> resultList = 
				delegator.findByAnd("Ofcentertoenterpriseaccount", 
						UtilMisc.toMap("userLoginId", partyId));
			
			if(resultList.size() > 0){
				request.setAttribute("_ERROR_MESSAGE_", 
						UtilProperties.getMessage(
								resourceWebapp, "Assign.CenterAccount.userLogin.haved.account.err", 
								UtilHttp.getLocale(request))
				);
				return "error";
			}
		} catch (GenericEntityException e1) {
			// A failed duplicate lookup is only printed, and the assignment still goes ahead.
			System.out.println(e1.getMessage());
		}
		
		
		//update userLoginid
		entity.set("userLoginId", partyId);
		// isAssigned is kept in step with userLoginId: "Y" while linked and "N" after unAssign.
		entity.set("isAssigned", "Y");
		try {
			delegator.store(entity);
		} catch (GenericEntityException e) {
			request.setAttribute("_ERROR_MESSAGE_", "operat err,please re op.");
			return "error";
		}
		

		return "success";
	}
	
	/*
	 * unassign user
	 */
	public static String unAssign(HttpServletRequest request, HttpServletResponse response){
		//get parmeters
		String account = request.getParameter("account2");
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		
		GenericValue entity = null;
		try {
			entity = delegator.findOne("Ofcentertoenterpriseaccount", UtilMisc.toMap("account", account), false);
		} catch (GenericEntityException e) {
			return "error";
		}
		
		
		if(entity == null || entity.get("account") == null){
			request.setAttribute("_ERROR_MESSAGE_", "no the center account.");
			return "error";
		}
		
		
		//update userLoginid manual
		entity.set("userLoginId", "");
		entity.set("isAssigned", "N");
		try {
			delegator.store(entity);
		} catch (GenericEntityException e) {
			request.setAttribute("_ERROR_MESSAGE_", "operat err,please re op.");
			return "error";
		}
		
		return "success";
	}
	
   /**
	* get synchronization center account
	* @param dctx
	* @param context
	* @return
	*/
	public static Map<String, Object> getSynchronizationCenterAccount(DispatchContext dctx, Map<String, ? extends Object> context) {
		Map<String, Object> result = FastMap.newInstance();
		GenericDelegator delegator = dctx.getDelegator();
        
		String partyIdFrom = (String) context.get("partyIdFrom");
		
		List<String> listValue = new ArrayList<String>();
		String usernameCodes = "";
        try {
			// Any failure of the SOAP call returns an empty resultList instead of an error.
			usernameCodes = getUsernameCode();
		} catch (Exception e) {
			result.put("resultList",listValue);
			return result;
		}

        // For example, "123456,654321" gives two entries, while an empty code string gives a list
        // with one empty entry.
        String[] arr = usernameCodes.split(",");
		
		for (int i=0;i<arr.length;i++){
			listValue.add(arr[i]);
		}
		result.put("resultList",listValue);
        return result;
    }
	
   public static Map<String, Object> createSynchronizationCenterAccount(DispatchContext dctx, Map<String, ? extends Object> context){
	   
	   	Map<String, Object> result = FastMap.newInstance();
		GenericDelegator delegator = dctx.getDelegator();
		
		// Each outcome is reported under its own result key, and validation failures carry no
		// "error" key.
		if(context.get("account")==null){
			result.put("centerAccountNotNull","CenterAccountNotNull");
        	return result;
		}
		
		if(context.get("partyId")==null){
			result.put("employeeAccountNotNull","EmployeeAccountNotNull");
        	return result;
		}
		
		String account = (String) context.get("account");
		String userLoginId = (String) context.get("partyId");
				
		try {
			//判断该员工账号是否存在
			GenericValue userLogin = delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", userLoginId));
			if(userLogin==null){
				result.put("employeeAccountNotExists","EmployeeAccountNotExists");
	        	return result;
			}
			//判断是否该用户已经分配过帐户
			List<GenericValue> resultList = delegator.findByAnd(
					"Ofcentertoenterpriseaccount", UtilMisc.toMap("userLoginId", userLoginId));
			if(resultList.size() > 0){
				result.put("theEmployeeAccountAsigned","theEmployeeAccountAsigned");// 该员工已被分配了贵宾通帐号
	        	return result;
			}
			//判断贵宾通帐号是否存在
			GenericValue objValue = delegator.findByPrimaryKey("Ofcentertoenterpriseaccount", UtilMisc.toMap("account", account));
			if(objValue != null){
				result.put("theCenterAccountUsed",UtilProperties.getMessage(resourceWebapp, "theCenterAccountUsed", Locale.getDefault()));
	        	return result;
			}
			//发送请求到贵宾通服务进行开通账号。
			
            
		        List<GenericValue> personViewList = delegator.findByAnd(
		                "PartyAndUserLoginAndPerson", UtilMisc.toMap("userLoginId", userLoginId));
		     
		        // The display name sent to the remote service falls back to the login id when no
		        // person record or first name is found.
		        String firstName=userLoginId;
		        if(personViewList.size() > 0){
					GenericValue gv = personViewList.get(0);
					if(gv.get("firstName")!=null){
						firstName = gv.get("firstName").toString();
					}
	        	}
			
		      //每个帐号一个随机的初始密码，记在 pwd 中
		      String pwd = Long.toString(new SecureRandom().nextLong() >>> 1, 36);
		      // When the remote service does not confirm, no local record is written.
		      if(!createAccount(account,pwd,firstName)){
		        	result.put("requisitionAccountTimeCenterServerError",UtilProperties.getMessage(resourceWebapp, "requisitionAccountTimeCenterServerError", Locale.getDefault()));
		        	return result;
		        }

		    Map<String, Object> filed = new HashMap<String, Object>();
			filed.put("account", account);

			GenericValue centerAccount = delegator.makeValue("Ofcentertoenterpriseaccount", filed);
			centerAccount.set("pwd", pwd);
			centerAccount.set("userLoginId", userLoginId);
			centerAccount.set("isAssigned", "Y");
			centerAccount.set("isChangedPwd", "N");
			// The local record is created only after remote success; if this throws, the catch
			// reports "error" even though the remote account already exists.
			delegator.create(centerAccount);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("error",UtilProperties.getMessage(resourceWebapp, "registCenterAccounterror", Locale.getDefault()));
        	return result;
		} 
		  
		  result.put("success",UtilProperties.getMessage(resourceWebapp, "registCenterAccountSuccess", Locale.getDefault()));
	      return result;
   }
	
	/*
	 * createaccount verify
	 */
	public static boolean createAccount( String username, String password, String truename ) throws RemoteException, MalformedURLException, ServiceException{
		// A new Service and Call are built for each invocation, so calls share no client state.
		Service service = new Service();  
		Call call = (Call) service.createCall();  
		call.setTargetEndpointAddress( new URL(url) );
		call.setOperationName("createAccountUserLogin");
		call.addParameter("username", Constants.XSD_STRING, ParameterMode.IN);  
		call.addParameter("password", Constants.XSD_STRING, ParameterMode.IN);  
		call.addParameter("truename", Constants.XSD_STRING, ParameterMode.IN);
		call.setReturnType( Constants.XSD_STRING );
		// The arguments are positional and must match the order of the addParameter calls above.
		String code=(String)call.invoke( new Object[]{ username, password, truename } );

		// Returns true only when the reply is exactly "success".
		if(code.equals("success")){
			return true;
		}
		
		return false;
	}
	
	/*
	 * get six-number codes from the SOAP service
	 */
	public static String getUsernameCode() throws RemoteException, ServiceException, MalformedURLException{
		String sixNumber = "";
	    Service service = new Service();  
	    Call call = (Call) service.createCall();  
	    call.setTargetEndpointAddress( new URL(url) );
	    call.setOperationName("getSixNumber");
	    // Declared INOUT so the server can send the codes back in the same parameter.
	    call.addParameter("sixNumber", Constants.XSD_STRING, ParameterMode.INOUT);  
	    call.setReturnType(Constants.XSD_STRING);

	    String code=(String)call.invoke(new Object[]{ sixNumber });

	    // For any other reply code the method returns the initial empty string.
	    if("success".equals(code)){
		    Map outMap = call.getOutputParams();
		    // The output parameter is looked up by a QName with an empty namespace.
		    sixNumber = (String) outMap.get(new QName("","sixNumber"));
	    }
	    
	    return sixNumber;
	}
}
