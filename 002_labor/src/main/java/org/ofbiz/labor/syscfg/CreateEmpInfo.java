/*
 * Two OFBiz request event handlers for LbEmpBaseInfo employee records. Each takes the delegator
 * from the request attribute and reads form parameters. Each returns "success" or "error" and sets
 * _EVENT_MESSAGE_ or _ERROR_MESSAGE_ for the view. Creation also adds a matching Employee record
 * through EmployeeOp. Deletion is a status change that is refused while a UserLogin row uses the
 * employee id as its partyId.
 */
package org.ofbiz.labor.syscfg;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.labor.hr.EmployeeOp;

/**
 * 员工基本信息的创建与删除
 */

public class CreateEmpInfo {
	
	public final static String resourceWebapp = "syscfgmgrUiLabels";
	/**
	 * @descript <b>description:在用户信息管理中添加一个员工信息，员工姓名为空时返回错误</b>
	 */
	public static String createNewInfo(HttpServletRequest request,
			HttpServletResponse response) {
		GenericDelegator  delegator=(GenericDelegator) request.getAttribute("delegator");
		String  empName = request.getParameter("empName");
		String  departmentId = request.getParameter("departmentId");
		String  empStatusId = request.getParameter("empStatusId");
		// The sequence value is taken before the name is validated, so a rejected request still
		// consumes an id. A sequence value of 10010 gives "EBI10010".
		String  empId = "EBI" + delegator.getNextSeqId("LbEmpBaseInfo");
		 if(empName==null||empName.equals("")){
			 request.setAttribute("_ERROR_MESSAGE_",UtilProperties
						.getMessage(resourceWebapp,
								"Hrdata_editempInfo_nameNullError",
								UtilHttp.getLocale(request)));
				
				return "error";
		 }
		
		 GenericValue entity = delegator.makeValue("LbEmpBaseInfo",
					UtilMisc.toMap("empId", empId,"empName",empName.trim()));
		 if (departmentId != null && departmentId.trim().length() > 0) {
			entity.set("departmentId", departmentId);	
		 }
		 if (empStatusId != null && empStatusId.trim().length() > 0) {
				entity.set("empStatusId", empStatusId);
		 }
		 try {
			entity.create();
		} catch (GenericEntityException e) {
			e.printStackTrace();
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resourceWebapp, "Hrdata_oparate_Error", UtilHttp.getLocale(request)));
			return "error";
		}
		 
		 //创建雇员后添加Employee表记录
		 EmployeeOp.createEmployee_ERP(entity, delegator);
		request.setAttribute("_EVENT_MESSAGE_", "创建成功！");
		return "success";
	}
	//将员工标记为删除状态，存在关联的登录用户时不允许删除
		public static String delectDepartment(HttpServletRequest request,HttpServletResponse response){
			GenericDelegator delegator=(GenericDelegator) request.getAttribute("delegator");
			String  empId = request.getParameter("empId");
			try {
				// The login check runs before empId is tested for null or empty.
				List<GenericValue>  uselogin=delegator.findByAnd("UserLogin", UtilMisc.toMap("partyId", empId));
				if(EntityUtil.getFirst(uselogin) != null){
					request.setAttribute("_ERROR_MESSAGE_",
							UtilProperties
							.getMessage("syscfgmgrUiLabels",
									"user-associated-cannot-be-deleted",
									UtilHttp.getLocale(request)));
					return "error";
				}else{
					// With a blank empId nothing is changed, yet the handler still reports
					// success.
					if(empId!=null&&!empId.equals("")){
						GenericValue entity;
						try {
							entity = delegator.findByPrimaryKey("LbEmpBaseInfo", UtilMisc.toMap("empId", empId));
							// The record is kept and only its status is changed, so references to
							// empId stay valid.
							entity.set("empStatusId", "10002");		
							delegator.store(entity);
						} catch (GenericEntityException e) {
							e.printStackTrace();
							request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resourceWebapp, "Hrdata_oparate_Error", UtilHttp.getLocale(request)));
							return "error";
						}
						
					}
				}
			} catch (GenericEntityException e1) {
				e1.printStackTrace();
				request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resourceWebapp, "Hrdata_oparate_Error", UtilHttp.getLocale(request)));
				return "error";
			}
					request.setAttribute("_EVENT_MESSAGE_", "删除成功！");
					return "success";
		}
	
}
