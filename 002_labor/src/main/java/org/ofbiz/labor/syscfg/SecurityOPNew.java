/*
 * Lets an administrator manage security groups (roles) and their permissions, and check for and
 * download update packages, through the OFBiz entity delegator and servlet request events. The
 * three query helpers sort SecurityPermission rows into per-module lists by the prefix of
 * permissionId, so a screen can show either the permissions a group still lacks or the ones it
 * already holds. The request events create, rename and delete SecurityGroup rows, and add or
 * remove SecurityGroupPermission rows. Each one returns "success" or "error" to the controller and
 * puts its messages in request attributes. The two permission events clear
 * Security.securityGroupPermissionCache so that later permission checks read the changed rows
 * again.
 */
package org.ofbiz.labor.syscfg;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.ParameterMode;

import javolution.util.FastList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.labor.client.SimpleClient;
import org.ofbiz.security.Security;
import org.ofbiz.widget.screen.ScreenFopViewHandler;

/**
 * Holds only static helpers and event handlers with no shared mutable state, so each call works
 * only from its arguments and the request.
 */
public class SecurityOPNew {
	/**
	 * Name of the label bundle that every UtilProperties.getMessage call below reads its localized
	 * error and success texts from.
	 */
	public static final String resourceWebapp = "syscfgmgrUiLabels";
	/**
	 * 按模块分类查询所有权限；指定角色时只返回该角色尚未拥有的权限
	 */
	public static Map<String,List<GenericValue>> searchSecurity(GenericDelegator delegator,String groupId) throws GenericEntityException{
		// One list per module key of the result map; each row goes into the first list whose
		// branch its permissionId matches below.
		List<GenericValue> HRList = new ArrayList<GenericValue>();//计生管理
		List<GenericValue> RoleList = new ArrayList<GenericValue>();//角色管理
		List<GenericValue> lawlibList = new ArrayList<GenericValue>();//法律法规
		List<GenericValue> strateList = new ArrayList<GenericValue>();//工作要点决议
		List<GenericValue> syscfgList = new ArrayList<GenericValue>();//系统参数管理
		List<GenericValue> inspectionList = new ArrayList<GenericValue>();//检查管理 
		List<GenericValue> customerList = new ArrayList<GenericValue>();//客户管理
		List<GenericValue> supplierList = new ArrayList<GenericValue>();//供应商管理
		List<GenericValue> costkeepingList = new ArrayList<GenericValue>();//费用管理
		List<GenericValue> publicContactList = new ArrayList<GenericValue>();//公共联系人
		List<GenericValue> humanreList = new ArrayList<GenericValue>();//人事管理
		Map<String,List<GenericValue>> resultMap = new HashMap<String,List<GenericValue>>();
		// Reads every permission with only its id and description, using the entity cache; a null
		// groupId keeps them all, otherwise only those the group lacks are kept.
		List<GenericValue> securitypermissionList = delegator.findList("SecurityPermission", null, UtilMisc.toSet("permissionId","description"), null, null, true);
		for(GenericValue gv:securitypermissionList){
			String permissionId = gv.getString("permissionId");
			// With a groupId, each permission costs one cached primary-key lookup in
			// SecurityGroupPermission, and a hit means the group already has it, so the row is
			// skipped.
			if(groupId != null){
				GenericValue entity = delegator.findByPrimaryKeyCache("SecurityGroupPermission", UtilMisc.toMap("permissionId",permissionId,"groupId",groupId));
				// The branch order matters because the first match wins; an id matching no branch,
				// for example "ROLEMGR" with nothing after it (the pattern needs at least one more
				// character), is left out of every list.
				if(entity == null){
					// Ids starting with HRMGR_ are collected in the HUMANRES_ list rather than the
					// LABOR_HRMGR_ one.
					if (permissionId.matches("^HRMGR_.+")) {//计生管理
						humanreList.add(gv);
					} else if(permissionId.matches("^ROLEMGR.+")){//角色管理
						RoleList.add(gv);
					}else if(permissionId.matches("^LAWLIBMGR.+")){//法律法规
						lawlibList.add(gv);
					}else if(permissionId.matches("^STRATEMGR_.+")){//工作要点决议
						strateList.add(gv);
					}else if(permissionId.matches("^SYSCFGMGR_.+")){//系统参数管理
						syscfgList.add(gv);
					}else if(permissionId.matches("^INSPECTION_.+")){//检查管理
						inspectionList.add(gv);
					}else if(permissionId.matches("^CSRMGR_.+")){//客户管理
						customerList.add(gv);
					}else if(permissionId.matches("^SPRMGR_.+")){//供应商管理
						supplierList.add(gv);
					}else if(permissionId.matches("^COSTKPMGR_.+")){//费用管理
						costkeepingList.add(gv);
					}else if(permissionId.matches("^PUBLIC_.+")){//公共联系人
						publicContactList.add(gv);
					}else if(permissionId.matches("^HUMANRES_SALARY_.+")){//薪酬管理
						humanreList.add(gv);
					}else if(permissionId.equals("HUMANRES_HR_VIEW")){//通讯录
						humanreList.add(gv);
					}else if(permissionId.equals("HRMGR_PRINT")){//打印
						humanreList.add(gv);
					}else if(permissionId.equals("HRMGR_OUTIN")){//异动
						humanreList.add(gv);
					} else if(permissionId.equals("HUMANRES_DEPA_VIEW")){//部门管理
						humanreList.add(gv);
					}
					else if(permissionId.equals("HUMANRES_VIEW")){//权限管理
						humanreList.add(gv);
					}
					else if(permissionId.equals("HUMANRES_CREATE")){//新建权限
						humanreList.add(gv);
					}
					else if(permissionId.equals("HUMANRES_UPDATE")){//修改权限
						humanreList.add(gv);
					}
					else if(permissionId.equals("HUMANRES_DELETE")){//删除权限
						humanreList.add(gv);
					}
					else if(permissionId.equals("HUMANRES_ADMIN")){//系统管理员权限
						humanreList.add(gv);
					}
					else if(permissionId.equals("HR_VIEW")){//员工查看权限
						humanreList.add(gv);
					}

				}
			}else{
				// Same classification as the branch above, applied without the group filter.
				if (permissionId.matches("^HRMGR_.+")) {//计生管理
					humanreList.add(gv);
				} else if(permissionId.matches("^ROLEMGR.+")){//角色管理
					RoleList.add(gv);
				}else if(permissionId.matches("^LAWLIBMGR.+")){//法律法规
					lawlibList.add(gv);
				}else if(permissionId.matches("^STRATEMGR_.+")){//工作要点决议
					strateList.add(gv);
				}else if(permissionId.matches("^SYSCFGMGR_.+")){//系统参数管理
					syscfgList.add(gv);
				}else if(permissionId.matches("^INSPECTION_.+")){//检查管理
					inspectionList.add(gv);
				}else if(permissionId.matches("^CSRMGR_.+")){//客户管理
					customerList.add(gv);
				}else if(permissionId.matches("^SPRMGR_.+")){//供应商管理
					supplierList.add(gv);
				}else if(permissionId.matches("^COSTKPMGR_.+")){//费用管理
					costkeepingList.add(gv);
				}else if(permissionId.matches("^PUBLIC_.+")){//公共联系人
					publicContactList.add(gv);
				}else if(permissionId.matches("^HUMANRES_SALARY_.+")){//薪酬管理
					humanreList.add(gv);
				}else if(permissionId.equals("HUMANRES_HR_VIEW")){//通讯录
					humanreList.add(gv);
				}else if(permissionId.equals("HRMGR_PRINT")){//打印
					humanreList.add(gv);
				}else if(permissionId.equals("HRMGR_OUTIN")){//异动
					humanreList.add(gv);
				}else if(permissionId.equals("HUMANRES_DEPA_VIEW")){//部门管理
					humanreList.add(gv);
				}else if(permissionId.equals("HUMANRES_VIEW")){//权限管理
					humanreList.add(gv);
				}
				else if(permissionId.equals("HUMANRES_CREATE")){//新建权限
					humanreList.add(gv);
				}
				else if(permissionId.equals("HUMANRES_UPDATE")){//修改权限
					humanreList.add(gv);
				}
				else if(permissionId.equals("HUMANRES_DELETE")){//删除权限
					humanreList.add(gv);
				}
				else if(permissionId.equals("HUMANRES_ADMIN")){//系统管理员权限
					humanreList.add(gv);
				}
				else if(permissionId.equals("HR_VIEW")){//员工查看权限
					humanreList.add(gv);
				}

			}
		}
		// All eleven keys are always present, so a caller may read any of them without a null
		// check; a module with no matches maps to an empty list.
		resultMap.put("LABOR_HRMGR_", HRList);//计生管理
		resultMap.put("LABOR_ROLEMGR_", RoleList);//角色管理
		resultMap.put("LABOR_LAWLIBMGR_", lawlibList);//法律法规
		resultMap.put("LABOR_STRATEMGR_", strateList);//要点决议
		resultMap.put("LABOR_SYSCFGMGR_", syscfgList);//系统参数
		resultMap.put("LABOR_INSPECTION_", inspectionList);//检查模块
		resultMap.put("LABOR_CSRMGR_", customerList);//客户管理
		resultMap.put("LABOR_SPRMGR_", supplierList);//供应商管理
		resultMap.put("LABOR_COSTKPMGR_", costkeepingList);//费用管理
		resultMap.put("LABOR_PUBLIC_", publicContactList);//公共联系人
		resultMap.put("HUMANRES_", humanreList);//人事管理

		// The result holds SecurityPermission rows, whereas listExisitSecurity returns rows of a
		// join view under the same keys.
		return resultMap;
	}
	/**
	 * 查询所有的制定角色的权限
	 */
	public static List<GenericValue> searchGroupExisitSecurity(GenericDelegator delegator,String groupId) throws GenericEntityException{
		// Uses findByAnd on groupId alone, so every permission row of the group comes back; the
		// null check below guarantees callers a list.
		List<GenericValue> lst = delegator.findByAnd("SecurityGroupPermission", UtilMisc.toMap("groupId",groupId));
		if(lst == null){
			lst = new ArrayList<GenericValue>();
		}
		return lst;
	}



	/**
	 * 按模块分类查询指定角色已有的权限
	 */
	public static Map<String,List<GenericValue>> listExisitSecurity(GenericDelegator delegator,String groupId) throws GenericEntityException{
		Map<String,List<GenericValue>> resultMap = new HashMap<String,List<GenericValue>>();
		// Reads the join view of group permissions and their permission details for this group, so
		// each row carries the fields the screen needs without a second lookup.
		List<GenericValue> securitypermissionList = delegator.findByAnd("SecurityGroupPermissionAndSecurityView", UtilMisc.toMap("groupId",groupId));
		// Treats a null result as an empty list so the loop below simply yields eleven empty
		// lists.
		if(null == securitypermissionList){
			securitypermissionList = new ArrayList<GenericValue>();
		}
		List<GenericValue> HRList = new ArrayList<GenericValue>();//计生管理
		List<GenericValue> RoleList = new ArrayList<GenericValue>();//角色管理
		List<GenericValue> lawlibList = new ArrayList<GenericValue>();//法律法规
		List<GenericValue> strateList = new ArrayList<GenericValue>();//工作要点决议
		List<GenericValue> syscfgList = new ArrayList<GenericValue>();//系统参数管理
		List<GenericValue> inspectionList = new ArrayList<GenericValue>();//检查管理 
		List<GenericValue> customerList = new ArrayList<GenericValue>();//客户管理
		List<GenericValue> supplierList = new ArrayList<GenericValue>();//供应商管理
		List<GenericValue> costkeepingList = new ArrayList<GenericValue>();//费用管理
		List<GenericValue> publicContactList = new ArrayList<GenericValue>();//公共联系人
		List<GenericValue> humanreList = new ArrayList<GenericValue>();//人事管理
		// Uses the same prefix and exact-id rules as searchSecurity, so the keys line up with its
		// result; for example, HR_VIEW lands under HUMANRES_ in both.
		for(GenericValue gv:securitypermissionList){
			String permissionId = gv.getString("permissionId");
			if (permissionId.matches("^HRMGR_.+")) {//计生管理
				humanreList.add(gv);
			} else if(permissionId.matches("^ROLEMGR.+")){//角色管理
				RoleList.add(gv);
			}else if(permissionId.matches("^LAWLIBMGR.+")){//法律法规
				lawlibList.add(gv);
			}else if(permissionId.matches("^STRATEMGR_.+")){//工作要点决议
				strateList.add(gv);
			}else if(permissionId.matches("^SYSCFGMGR_.+")){//系统参数管理
				syscfgList.add(gv);
			}else if(permissionId.matches("^INSPECTION_.+")){//检查管理
				inspectionList.add(gv);
			}else if(permissionId.matches("^CSRMGR_.+")){//客户管理
				customerList.add(gv);
			}else if(permissionId.matches("^SPRMGR_.+")){//供应商管理
				supplierList.add(gv);
			}else if(permissionId.matches("^COSTKPMGR_.+")){//费用管理
				costkeepingList.add(gv);
			}else if(permissionId.matches("^PUBLIC_.+")){//公共联系人
				publicContactList.add(gv);
			}else if(permissionId.matches("^HUMANRES_SALARY_.+")){//薪酬管理
				humanreList.add(gv);
			}else if(permissionId.equals("HUMANRES_HR_VIEW")){//通讯录
				humanreList.add(gv);
			}else if(permissionId.equals("HRMGR_PRINT")){//打印
				humanreList.add(gv);
			}else if(permissionId.equals("HRMGR_OUTIN")){//异动
				humanreList.add(gv);
			} else if(permissionId.equals("HUMANRES_DEPA_VIEW")){//部门管理
				humanreList.add(gv);
			}else if(permissionId.equals("HUMANRES_VIEW")){//权限管理
				humanreList.add(gv);
			}
			else if(permissionId.equals("HUMANRES_CREATE")){//新建权限
				humanreList.add(gv);
			}
			else if(permissionId.equals("HUMANRES_UPDATE")){//修改权限
				humanreList.add(gv);
			}
			else if(permissionId.equals("HUMANRES_DELETE")){//删除权限
				humanreList.add(gv);
			}
			else if(permissionId.equals("HUMANRES_ADMIN")){//系统管理员权限
				humanreList.add(gv);
			}
			else if(permissionId.equals("HR_VIEW")){//员工查看权限
				humanreList.add(gv);
			}
		}
		// As in searchSecurity, every key is put even when its list is empty.
		resultMap.put("LABOR_HRMGR_", HRList);//计生管理
		resultMap.put("LABOR_ROLEMGR_", RoleList);//角色管理
		resultMap.put("LABOR_LAWLIBMGR_", lawlibList);//法律法规
		resultMap.put("LABOR_STRATEMGR_", strateList);//要点决议
		resultMap.put("LABOR_SYSCFGMGR_", syscfgList);//系统参数
		resultMap.put("LABOR_INSPECTION_", inspectionList);//检查模块
		resultMap.put("LABOR_CSRMGR_", customerList);//客户管理
		resultMap.put("LABOR_SPRMGR_", supplierList);//供应商管理
		resultMap.put("LABOR_COSTKPMGR_", costkeepingList);//费用管理
		resultMap.put("LABOR_PUBLIC_", publicContactList);//公共联系人
		resultMap.put("HUMANRES_", humanreList);//人事管理
		return resultMap;
	}


	/**
	 * 从所有权限中分类匹配
	 */
	public static List<GenericValue> getSecurityPermission(List<GenericValue> securityPermissionList,String permissionId){
		// Returns a new list and leaves the input list unchanged.
		List<GenericValue> reults = FastList.newInstance();
		for(GenericValue security:securityPermissionList){
			String permisId = security.getString("permissionId");
			// The given id is joined into a regular expression, so it matches as a prefix that
			// needs at least one more character, and any regex characters in it take effect; for
			// example "LABOR_" matches "LABOR_ADMIN" but not "LABOR_" itself.
			if(permisId.matches("^"+permissionId+".+")){
				reults.add(security);
			}
		}
		return reults;
	}
	/**
	 * 为角色授权
	 */
	public static String authorizeSecurity(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		// flag records whether the entity work failed, and it picks the event result returned at
		// the end.
		boolean flag=true;
		// The body written below is empty on success and "operate error" on failure; the
		// controller also gets "success" or "error".
		response.setContentType("text/xml;charset=UTF-8");
		String sb = "";
		String groupId = null;
		String securityIds = null;
		// Both parameters are read raw; groupId is trimmed at each use, and securityIds is a
		// comma-separated list of permission ids.
		if(request.getParameter("groupId") != null){
			groupId = request.getParameter("groupId");
		}
		if(request.getParameter("securityIds") != null ){
			securityIds = request.getParameter("securityIds");
			// indexOf tests for a substring, so any occurrence of CSRMGR_ADMIN or SPRMGR_ADMIN
			// anywhere in the list adds PARTYMGR_PCM_UPDATE to the grant; for example
			// "CSRMGR_ADMIN,HR_VIEW" becomes "CSRMGR_ADMIN,HR_VIEW,PARTYMGR_PCM_UPDATE".
			if(securityIds.indexOf("CSRMGR_ADMIN") != -1 || securityIds.indexOf("SPRMGR_ADMIN") != -1){
				securityIds = securityIds + "," + "PARTYMGR_PCM_UPDATE";
			}
		}
		
		// Splitting on commas can yield empty or blank items, such as the one between two adjacent
		// commas in "A,,B", and the loop skips them.
		String[] securityIdArr = securityIds.trim().split(",");
		GenericValue gv=null;
		List<GenericValue> entityList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			for (String securityId : securityIdArr) {
				// Only pairs missing from SecurityGroupPermission are queued, so granting an id
				// the group already has changes nothing.
				if (securityId != null && securityId.trim().length() > 0) {
					gv = delegator.findByPrimaryKeyCache(
							"SecurityGroupPermission", UtilMisc.toMap(
									"groupId", groupId.trim(), "permissionId",
									securityId.trim()));
					if (gv == null) {
						gv = delegator.makeValue("SecurityGroupPermission");
						gv.set("groupId", groupId.trim());
						gv.set("permissionId", securityId.trim());
						entityList.add(gv);
					}
				}
			}
			// Every grant also makes sure the group holds LABOR_ADMIN, which deleteSecurity
			// removes again when it is the last row left.
			GenericValue entity = delegator.findByPrimaryKeyCache("SecurityGroupPermission", UtilMisc.toMap("groupId", groupId.trim(),"permissionId","LABOR_ADMIN"));
			if(entity == null){
				entity = delegator.makeValue("SecurityGroupPermission");
				entity.set("groupId", groupId.trim());
				entity.set("permissionId", "LABOR_ADMIN");
				entityList.add(entity);
			}
			
			//特殊处理，增加OFBTOOLS权限
			GenericValue ofbtools = delegator.findByPrimaryKeyCache("SecurityGroupPermission", UtilMisc.toMap("groupId", groupId.trim(),"permissionId","OFBTOOLS"));
			// OFBTOOLS is added in the same way, but deleteSecurity never removes it.
			if(ofbtools == null){
				ofbtools = delegator.makeValue("SecurityGroupPermission");
				ofbtools.set("groupId", groupId.trim());
				ofbtools.set("permissionId", "OFBTOOLS");
				entityList.add(ofbtools);
			}
			// Clears the shared group-permission cache so that permission checks stop using the
			// old rows for this group.
			Security.securityGroupPermissionCache.clear();
			// All new rows are written in one storeAll call, and nothing is written when the group
			// already had every id.
			if(entityList.size() > 0){
				delegator.storeAll(entityList);
			}
		} catch (GenericEntityException e) {
			// An entity failure is reported only through the body text and the "error" result; the
			// exception itself is discarded.
			sb = "operate error";
			flag = false;
		}
		// The body is written in both outcomes, so the client always gets a response.
		response.getWriter().write(sb);
		if(flag){
			return "success";
		}else{
			return "error";
		}
	}
	/**
	 * 删除授权
	 */
	public static String deleteSecurity(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		// Mirrors authorizeSecurity: it takes the same parameters and writes the same body and
		// result, but it removes rows instead.
		boolean flag=true;
		response.setContentType("text/xml;charset=UTF-8");
		String sb = "";
		String groupId = null;
		String securityIds = null;
		if(request.getParameter("groupId") != null){
			groupId = request.getParameter("groupId");
		}
		if(request.getParameter("securityIds") != null ){
			securityIds = request.getParameter("securityIds");
			// Revoking CSRMGR_ADMIN or SPRMGR_ADMIN also revokes PARTYMGR_PCM_UPDATE, which undoes
			// what authorizeSecurity adds with them.
			if(securityIds.indexOf("CSRMGR_ADMIN") != -1 || securityIds.indexOf("SPRMGR_ADMIN") != -1){
				securityIds = securityIds + "," + "PARTYMGR_PCM_UPDATE";
			}
		}
		
		// Blank items from the split are skipped below, just as when granting.
		String[] securityIdArr = securityIds.trim().split(",");
		GenericValue gv=null;
		List<GenericValue> entityList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			for (String securityId : securityIdArr) {
				if (securityId != null && securityId.trim().length() > 0) {
					gv = delegator.findByPrimaryKeyCache(
							"SecurityGroupPermission", UtilMisc.toMap(
									"groupId", groupId.trim(), "permissionId",
									securityId.trim()));
					// Only rows that exist are queued for removal, so unknown ids are ignored
					// without an error.
					if (gv != null) {
						entityList.add(gv);
					}
				}
			}
			if(entityList.size() > 0){
				// The true flag tells removeAll to remove the values from the entity cache as
				// well.
				delegator.removeAll(entityList,true);
			}
			
			//如果`SecurityGroupPermission`只剩下labor_admin测需要删除labor_admin这个权限
			List<GenericValue> gvList = delegator.findByAnd("SecurityGroupPermission", UtilMisc.toMap("groupId",groupId.trim()));
			// findByAnd here reads the rows left after the removal; when exactly one is left,
			// LABOR_ADMIN is removed if the group still has it, for example when every id except
			// LABOR_ADMIN was revoked.
			if(gvList.size() == 1){
				GenericValue entity = delegator.findByPrimaryKeyCache("SecurityGroupPermission", UtilMisc.toMap("groupId",groupId.trim(),"permissionId","LABOR_ADMIN"));
				if(entity != null)entity.remove();
			}
			
			// The cache is cleared after the removals so that permission checks see the reduced
			// set.
			Security.securityGroupPermissionCache.clear();
		} catch (GenericEntityException e) {
			sb = "operate error";
			flag = false;
		}
		// The body is empty on success or "operate error" on failure, just as in
		// authorizeSecurity.
		response.getWriter().write(sb);
		if(flag){
			return "success";
		}else{
			return "error";
		}
	}
	/**
	 * 创建自定义角色
	 */
	@SuppressWarnings("unchecked")
	public static String createRoler(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		// Reads the group name from the "description" request parameter; the new group's id is
		// generated, not given.
		Map<String,Object> parameter = UtilHttp.getParameterMap(request);
		String groupName = (String) parameter.get("description");
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		// A blank name is refused with a localized message in _ERROR_MESSAGE_ before the database
		// is touched.
		if(groupName == null || groupName.trim().length() == 0){
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_security_group_name_null_Error", local));
			return "error";
		}
		try {
			// The name must be unique: an existing group whose description equals the trimmed name
			// blocks the create.
			List<GenericValue> gvList = delegator.findByAnd("SecurityGroup", UtilMisc.toMap("description",groupName.trim()));
			if(gvList.size() == 0){
				GenericValue gv = delegator.makeValue("SecurityGroup");
				// The id comes from the delegator's SecurityGroup sequence, and the description is
				// stored trimmed.
				gv.set("groupId", delegator.getNextSeqId("SecurityGroup"));
				gv.set("description", groupName.trim());
				delegator.create(gv);
				return "success";
			}else{
				request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_security_group_name_exsist_Error", local));
				return "error";
			}
		} catch (GenericEntityException e) {
			// A database failure returns "error" without setting a message.
			return "error";
		}
	}
	/**
	 * 修改角色
	 */
	@SuppressWarnings("unchecked")
	public  static String updateRoler(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		// Needs both a non-blank description and a non-blank groupId; each check sets its own
		// localized message.
		Map<String,Object> parameter = UtilHttp.getParameterMap(request);
		String groupName = (String) parameter.get("description");
		String groupId = (String) parameter.get("groupId");
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		if(groupName == null || groupName.trim().length() == 0){
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_security_group_name_null_Error", local));
			return "error";
		}
		if(groupId == null || groupId.trim().length() == 0){
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_security_group_id_null_Error", local));
			return "error";
		}
		// Groups 10000 and 10001 may not be renamed; updateRoler and deleteRoler both refuse them.
		if("10000".equals(groupId) || "10001".equals(groupId)){
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_system_data_not_op_error", local));
			return "error";
		}
		try {
			// A groupId that matches no row still returns "success" without changing anything.
			GenericValue entity = delegator.findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", groupId.trim()));
			if(entity != null){
				// Compares the untrimmed name with the stored one, so a name that differs only in
				// leading or trailing spaces still leads to a store of the trimmed value.
				if(!groupName.equals(entity.getString("description"))){
					entity.set("description", groupName.trim());
					delegator.store(entity);
				}
			}
			// Reached both after a rename and when the name was already the same.
			return "success";
		} catch (GenericEntityException e) {
			return "error";
		}
	}
	/**
	 * 删除角色
	 */
	@SuppressWarnings("unchecked")
	public static String deleteRoler(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		Map<String,Object> parameter = UtilHttp.getParameterMap(request);
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		// groupId is the only input, and it is checked first for being blank, then against the
		// protected ids.
		String groupId = (String) parameter.get("groupId");
		if(groupId == null || groupId.trim().length() == 0){
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_security_group_id_null_Error", local));
			return "error";
		}
		// The same two ids are protected here as in updateRoler.
		if("10000".equals(groupId) || "10001".equals(groupId)){
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_system_data_not_op_error", local));
			return "error";
		}
		try {
			// A missing group counts as already deleted and returns "success".
			GenericValue entity = delegator.findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", groupId.trim()));
			if(entity != null){
				delegator.removeValue(entity);
			}
			return "success";
		} catch (GenericEntityException e) {
			// Any entity exception during the removal is reported as data still being referenced,
			// for example while permission rows still point at the group.
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_reference_data_not_op_error", local));
			return "error";
		}
	}
	/**
	 * 下载升级包
	 */
	@SuppressWarnings("unchecked")
	public static String downloadUpdatePackage(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		// The package is named by the "filename" parameter, and a blank name is refused before the
		// client is called.
		Map<String,Object> parameter = UtilHttp.getParameterMap(request);
		Locale local = UtilHttp.getLocale(request);
		String filename = (String) parameter.get("filename");
		if(filename == null || filename.trim().length() == 0){
			request.setAttribute("_ERROR_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_updatepackage_op_err", local));
			return "error";
		}
		// SimpleClient does the download; a non-blank returned string is taken as the error text
		// and shown as it is.
		String errorMessage = SimpleClient.downLoadUpdatePackage(filename);
		// A null or blank result means success, and a localized message goes into _EVENT_MESSAGE_.
		if(errorMessage != null && errorMessage.trim().length() > 0){
			request.setAttribute("_ERROR_MESSAGE_",errorMessage);
			return "error";
		}else{
			request.setAttribute("_EVENT_MESSAGE_",UtilProperties.getMessage(resourceWebapp, "labor_download_updatepackage_op_success", local));
			return "success";
		}
	}
	/**
	 * 检查是否有最新补丁
	 */
	public static String getUpdateInfo(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		// The only result that returns "error" here is a failed license check; a failed update
		// lookup still returns "success" and reports through the updateinfo attribute.
		Locale local = UtilHttp.getLocale(request);
		String version = null;
		// When the company check fails, the localized message goes into "systemnolisence" and no
		// remote call is made.
		if(!ScreenFopViewHandler.checkInvalidateCompany(request)){
			request.setAttribute("systemnolisence", UtilProperties.getMessage(resourceWebapp, "labor_check_updatepackage_no__lisence_error", local));
			return "error";
		}
		ArrayList<Map<String,String>> list = new ArrayList<Map<String, String>>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			// Reads the installed version from the LbLisenceInfo row with infoId "01"; an entity
			// exception is ignored and leaves version null.
			if(delegator != null){
				GenericValue entity = delegator.findByPrimaryKey("LbLisenceInfo", UtilMisc.toMap("infoId","01"));
				if(entity != null){
					version = entity.getString("version");
				}
			}
		} catch (GenericEntityException e) {
		}
		// xml holds the raw string returned by the web service, which is parsed as JSON below.
		String xml = "";
		//版本号为null或空时初始化版本号
		if(version == null || "".equals(version)){
			// A missing or empty stored version falls back to "5.0.0", so the service always
			// receives a version.
			version = "5.0.0";
		}
		try {
			//服务器上的webservice的访问地址
			StringBuffer sb = new StringBuffer("http://");
			// The endpoint host and port come from SimpleClient's static settings, and the service
			// path is fixed.
			sb.append(SimpleClient.getupdateinfohost).append(":").append(SimpleClient.getupdateinfoport).append("/lztupdateweb/services/HelloWorldService");
			String endpoint = sb.toString();
			String operation = "hello";
			Service service = new Service();
			// An Axis dynamic call: the operation "hello" takes one string parameter named
			// nowversion and returns a string.
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(new URL(endpoint));
			call.setOperationName(operation);// 设置方法名
			// The parameter name and XSD string type must match what the remote operation
			// declares, or the invoke fails.
			call.addParameter("nowversion", Constants.XSD_STRING,ParameterMode.IN);// 添加参数和参数类型
			call.setReturnType(Constants.XSD_STRING);
			// Sends the trimmed version; the reply is expected to be a JSON object that holds a
			// "vers" array.
			xml = (String) call.invoke(new Object[] { version.trim()});
			// For example {"vers":[{"ver":"5.1.0","content":"notes"}]} yields one map with ver
			// "5.1.0" and content "notes".
			JSONObject jsonObj = JSONObject.fromObject(xml);
			JSONArray array = jsonObj.getJSONArray("vers");
			int size = array.size();
			// Each array element has to have both "ver" and "content", or getString throws and the
			// whole lookup falls into the catch below.
			for(int i = 0;i < size;i++){
				JSONObject obj = array.getJSONObject(i);
				Map<String,String> map = new HashMap<String, String>(); 
				//版本号
				map.put("ver", obj.getString("ver"));
				//功能简介
				map.put("content", obj.getString("content"));
				list.add(map);
			}
			// updateinfoList and nowversion are set only once parsing has finished; after a
			// failure neither attribute is set.
			request.setAttribute("updateinfoList", list);
			request.setAttribute("nowversion", version);
		} catch (Exception e) {
			// Any failure, whether in the network, the SOAP call or the JSON, is printed and
			// turned into the localized updateinfo message.
			e.printStackTrace();
			request.setAttribute("updateinfo", UtilProperties.getMessage(resourceWebapp, "labor_check_updatepackage_info_error", local));
		}
		// Always "success" past the license check, so the view must test updateinfo to tell if the
		// lookup failed.
		return "success";
	}
}
