/*
 * Request handlers and helpers that maintain UserLogin rows and their security-group links, switch
 * application permissions on and off, launch backup and restore processes, and run several
 * one-pass data repairs over orders, invoices, payments, tickets and write-offs. Each handler
 * takes the GenericDelegator from the "delegator" request attribute and returns "success" or
 * "error", with messages placed in _ERROR_MESSAGE_ or _EVENT_MESSAGE_. setAppMgr moves rows
 * between SecurityGroupPermission and LbAppMgrConfig, and getDisablePermission reads
 * LbAppMgrConfig with the same five-suffix condition, so the two must build matching permission
 * ids. backupData and recoveryDB both start external processes through startProcess, which returns
 * without waiting for them. Several handlers only print entity errors and still return "success".
 */
package org.ofbiz.labor.syscfg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;

import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.security.Security;

public class UserManagerOp {

	/**
	 * Name of the label bundle; the methods below pass the same literal directly instead of this
	 * field, so changing it alone changes no message lookup.
	 */
	public final static String resourceWebapp = "syscfgmgrUiLabels";

	/**
	 * 更新用户
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public static String updateUser(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 获取页面传递参数
		Map<String, Object> parameter = UtilHttp.getParameterMap(request);
		// userLoginId is required; empId and requirePasswordChange are optional, and a missing
		// (null) one leaves its field unchanged.
		String userLoginId = (String) parameter.get("userLoginId");// 用户登陆名
		String requirePasswordChange = (String) parameter.get("requirePasswordChange");// 是否需要更改密码
		String empId = (String) parameter.get("empId");// 员工号

		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		// Set only when empId or requirePasswordChange is applied; the row is stored only when
		// this is true, so a partyId change on its own is not saved.
		boolean flag = false;
		// A blank or all-whitespace login id is rejected with a localized message before any
		// lookup.
		if (userLoginId == null || userLoginId.trim().length() == 0) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels", "labor_usermanager_userLoginId_not_null_error", local));
			return ("error");
		}
		try {
			// The lookup uses the trimmed id; when no row matches, nothing is changed and the
			// method still returns "success".
			GenericValue entity = delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", userLoginId.trim()));
			if (entity != null) {
				// The raw, untrimmed empId is compared with the stored value: stored "E01" and
				// parameter "E01 " count as a change, and "E01" is written back after trimming.
				if (empId != null && !empId.equals(entity.getString("empId"))) {
					flag = true;
					// An empty or whitespace-only empId clears the employee link by storing null.
					if (empId.trim().length() == 0) {
						// 去除员工号
						entity.set("empId", null);
					} else {
						// 设置新的员工号
						entity.set("empId", empId.trim());
					}
				}
				if (empId != null) {
					// partyId follows the trimmed empId whenever empId is sent, so an empty empId
					// writes "" to partyId while empId itself becomes null.
					entity.set("partyId", empId.trim());
				}

				// Only the exact strings "Y" and "N" are applied; any other value, including lower
				// case, leaves the flag field untouched.
				if (requirePasswordChange != null
						&& (requirePasswordChange.equals("Y") || requirePasswordChange.equals("N"))
						&& !requirePasswordChange.equals(entity.equals("requirePasswordChange"))) {
					flag = true;
					entity.set("requirePasswordChange", requirePasswordChange.trim());
				}
				if (flag) {
					delegator.store(entity);
				}
			}
		} catch (GenericEntityException e) {
			// Entity failures return "error" without setting a message.
			return ("error");
		}
		return "success";
	}

	/**
	 * 恢复用户
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public static String recoverUser(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// 获取页面传递参数
		Map<String, Object> parameter = UtilHttp.getParameterMap(request);
		// Reverses delUserLogin for one login: re-enables it and puts the employee id back as
		// partyId.
		String userLoginId = (String) parameter.get("userLoginId");// 用户登陆名
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		if (userLoginId == null || userLoginId.trim().length() == 0) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels",
					"labor_usermanager_userLoginId_not_null_error", local));
			return ("error");
		}
		try {
			GenericValue entity = delegator
					.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", userLoginId.trim()));
			if (entity != null) {
				// delUserLogin sets partyId to "_NA_"; copying a non-empty empId back restores the
				// link, while an empty empId leaves partyId as it is.
				String partyId = (String) entity.get("empId");
				if (partyId != null && !partyId.equals("")) {
					entity.set("partyId", partyId);
				}
				// Re-enables the login, sets currentPassword to a fixed literal and sets
				// requirePasswordChange so the user must change it at next login.
				entity.set("enabled", "Y");
				entity.set("currentPassword", "88888");
				entity.set("requirePasswordChange", "Y");
				delegator.store(entity);
			}
		} catch (GenericEntityException e) {
			// Entity failures return "error" without a message; a login id with no row returns
			// "success" with nothing changed.
			return "error";
		}
		return "success";
	}

	/**
	 * 分配权限
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public static String assignRolerOp(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// 获取页面传递参数
		Map<String, Object> parameter = UtilHttp.getParameterMap(request);
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		GenericValue entity = null;
		// Both groupId and userLoginId must be non-blank; each missing one has its own label key.
		String groupId = (String) parameter.get("groupId");// 权限Id
		String userLoginId = (String) parameter.get("userLoginId");// 用户登陆名
		if (groupId == null || "".equals(groupId.trim())) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels",
					"labor_security_group_id_null_Error", local));
			return "error";
		}
		if (userLoginId == null || "".equals(userLoginId.trim())) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels",
					"labor_usermanager_userLoginId_not_null_error", local));
			return "error";
		}
		try {
			// Looks for an existing link on both trimmed keys; any existing row makes the call a
			// no-op that still returns "success", so repeated assignment creates no duplicates.
			List<GenericValue> usertogroupList = delegator.findByAnd("UserLoginSecurityGroup",
					UtilMisc.toMap("groupId", groupId.trim(), "userLoginId", userLoginId.trim()));
			if (usertogroupList.size() > 0) {
				return "success";
			} else {
				entity = delegator.makeValue("UserLoginSecurityGroup",
						UtilMisc.toMap("userLoginId", userLoginId.trim(), "groupId", groupId.trim()));
				// fromDate is the current time, so the new link starts when it is created.
				entity.set("fromDate", new Timestamp(new Date().getTime()));
				// Inserts the new row; any entity failure sets the Hrdata_oparate_Error message
				// and returns "error".
				entity.create();
			}
		} catch (GenericEntityException e) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels", "Hrdata_oparate_Error",
					local));
			return "error";
		}
		return "success";
	}

	/**
	 * 撤销权限
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public static String deleteAssignedRoler(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 获取页面传递参数
		Map<String, Object> parameter = UtilHttp.getParameterMap(request);
		// Same blank checks as assignRolerOp, but a missing groupId uses a different label key
		// here.
		String groupId = (String) parameter.get("groupId");// 权限Id
		String userLoginId = (String) parameter.get("userLoginId");// 用户登陆名
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		if (groupId == null || groupId.trim().length() == 0) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels",
					"labor_usermanager_securitygroup_id_not_null_error", local));
			return ("error");
		}
		if (userLoginId == null || userLoginId.trim().length() == 0) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels",
					"labor_usermanager_userLoginId_not_null_error", local));
			return ("error");
		}
		try {
			// Finds links between this group and login; when none exist the call returns "success"
			// without removing anything.
			List<GenericValue> entityList = delegator.findByAnd("UserLoginSecurityGroup",
					UtilMisc.toMap("groupId", groupId.trim(), "userLoginId", userLoginId.trim()));
			if (entityList.size() > 0) {
				// Only the first returned row is removed; if the query returns several rows, the
				// rest stay in place.
				delegator.removeValue(entityList.get(0));
			}
		} catch (GenericEntityException e) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels",
					"labor_usermanager_op_errror_message", local));
			return "error";
		}
		return "success";
	}

	/**
	 * 停用登陆用户
	 */
	public static String delUserLogin(HttpServletRequest request, HttpServletResponse response) {
		// The raw parameter is used untrimmed, unlike the other handlers; a missing one skips all
		// work and still returns "success".
		String userLoginId = request.getParameter("userLoginId");
		if (null != userLoginId) {
			GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
			try {
				GenericValue userLogin = delegator.findByPrimaryKey("UserLogin",
						UtilMisc.toMap("userLoginId", userLoginId));
				if (null != userLogin) {
					// Disables the login, overwrites currentPassword with a fixed literal and sets
					// partyId to "_NA_", which recoverUser later replaces from empId.
					userLogin.set("enabled", "N");
					userLogin.set("currentPassword", "disable");
					userLogin.set("partyId", "_NA_");
					delegator.store(userLogin);
				}
			} catch (GenericEntityException e) {
				// Failures are only printed; the caller always receives "success".
				e.printStackTrace();
			}
		}
		return "success";
	}

	/**
	 * 为按员工号关联但尚无员工Id的登陆用户补填员工Id
	 */
	public static String aoutRelUserLogin(HttpServletRequest request, HttpServletResponse response) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		// userLoginList collects changed logins so they can be written in one storeAll at the end.
		List<GenericValue> empBaseInfoList = FastList.newInstance();
		List<GenericValue> userLoginList = FastList.newInstance();
		try {
			// Reads every LbEmpBaseInfo row with no condition, so the cost grows with the employee
			// count.
			empBaseInfoList = delegator.findList("LbEmpBaseInfo", null, null, null, null, false);
			for (GenericValue baseInfo : empBaseInfoList) {
				// A login matches an employee when its partyId equals the employee's empId; only
				// the first matching login is considered.
				GenericValue userLogin = EntityUtil.getFirst(delegator.findByAnd("UserLogin",
						UtilMisc.toMap("partyId", baseInfo.getString("empId"))));
				if (null != userLogin) {
					// Only an empty empId is filled; a login that already has an empId keeps it.
					if (UtilValidate.isEmpty(userLogin.getString("empId"))) {
						userLogin.set("empId", baseInfo.getString("empId"));
						userLoginList.add(userLogin);
					}
				}
			}
			if (userLoginList.size() > 0) {
				// Changed logins are written in one batch; an exception earlier in the loop means
				// none of them are stored.
				delegator.storeAll(userLoginList);
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	/**
	 * 设置应用控制
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public static String setAppMgr(HttpServletRequest request, HttpServletResponse response) {
		// 权限前缀
		String hasPermission = request.getParameter("hasPermission");
		// enable: 从禁用表移回权限表; disable: 从权限表移到禁用表
		String operate = request.getParameter("operate");
		// Only operate is checked; hasPermission is not, and a null prefix yields ids such as
		// "null_VIEW".
		if (UtilValidate.isEmpty(operate)) {
			return "error";
		}
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			String sourceTable = null;
			String targetTable = null;
			// "enable" moves rows from LbAppMgrConfig back to SecurityGroupPermission and
			// "disable" moves them the other way; any other value leaves both tables null, so
			// nothing happens and "success" is returned.
			if (operate.equals("enable")) {
				sourceTable = "LbAppMgrConfig";
				targetTable = "SecurityGroupPermission";
			} else if (operate.equals("disable")) {
				sourceTable = "SecurityGroupPermission";
				targetTable = "LbAppMgrConfig";
			}
			if (null != sourceTable && null != targetTable) {
				// Matches exactly five ids built from the prefix: with "ABC" it finds ABC_VIEW,
				// ABC_CREATE, ABC_UPDATE, ABC_DELETE and ABC_ADMIN, but not ABC_OTHER.
				EntityCondition permission = EntityCondition.makeCondition(UtilMisc.toList(
						EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, hasPermission + "_VIEW"),
						EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, hasPermission + "_CREATE"),
						EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, hasPermission + "_UPDATE"),
						EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, hasPermission + "_DELETE"),
						EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, hasPermission + "_ADMIN")),
						EntityOperator.OR);
				// Only groupId and permissionId are selected, and they are the only fields copied
				// to the target rows.
				List<GenericValue> securityGroupPermissionList = delegator.findList(sourceTable, permission,
						UtilMisc.toSet("groupId", "permissionId"), null, null, false);
				List<GenericValue> appMgrConfigList = FastList.newInstance();
				// With no matching source rows nothing is written or removed; otherwise every
				// matched pair is written to the target table first and then deleted from the
				// source.
				if (UtilValidate.isNotEmpty(securityGroupPermissionList)) {
					// 循环设置值
					for (GenericValue per : securityGroupPermissionList) {
						// Each target row is built fresh and carries only the two copied key
						// fields.
						GenericValue appMgrConfig = delegator.makeValue(targetTable);
						appMgrConfig.set("groupId", per.getString("groupId"));
						appMgrConfig.set("permissionId", per.getString("permissionId"));
						appMgrConfigList.add(appMgrConfig);
					}
					// 写入目标表
					delegator.storeAll(appMgrConfigList);
					// 删除源表中的记录
					delegator.removeAll(securityGroupPermissionList);
				}
			}
		} catch (GenericEntityException e) {
			// Failures are only printed, and "success" is returned either way.
			e.printStackTrace();
		}
		return "success";
	}

	/**
	 * 判断该权限是否存在禁用配置
	 * 
	 * @param permission
	 * @param delegator
	 * @return
	 */
	public static boolean hasPermissionForApp(String permission, GenericDelegator delegator) {
		// True when getDisablePermission returns at least one LbAppMgrConfig row for the prefix; a
		// query failure there yields an empty list and therefore false.
		boolean faly = false;
		if (UtilValidate.isNotEmpty(UserManagerOp.getDisablePermission(permission, delegator))) {
			faly = true;
		}
		System.out.println(permission + "  " + faly);
		return faly;
	}

	/**
	 * 给出禁用列表
	 * 
	 * @param perm
	 * @param delegator
	 * @return
	 */
	public static List<GenericValue> getDisablePermission(String perm, GenericDelegator delegator) {
		// Starts as an empty list, which is what callers receive when the query fails.
		List<GenericValue> appMgrConfigList = FastList.newInstance();
		try {
			// Uses the same five suffixes as setAppMgr, so the rows that setAppMgr moves on
			// "disable" are the ones found here.
			EntityCondition permission = EntityCondition.makeCondition(
					UtilMisc.toList(
							EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, perm + "_VIEW"),
							EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, perm + "_CREATE"),
							EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, perm + "_UPDATE"),
							EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, perm + "_DELETE"),
							EntityCondition.makeCondition("permissionId", EntityOperator.EQUALS, perm + "_ADMIN")),
					EntityOperator.OR);
			appMgrConfigList = delegator.findList("LbAppMgrConfig", permission,
					UtilMisc.toSet("groupId", "permissionId"), null, null, false);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return appMgrConfigList;
	}

	/**
	 * Starts a backup program chosen by the currentFile parameter and reports success once it has
	 * been launched.
	 */
	public static String backupData(HttpServletRequest request, HttpServletResponse respnse) {
		String filePath = request.getParameter("currentFile");
		request.getParameter("backupPath");

		// 只运行工作目录下 backup 文件夹中的备份程序，请求只给出程序名
		File file = new File(System.getProperty("user.dir") + File.separator + "backup", new File(filePath).getName());
		System.out.println("----------------" + file + "----------------");
		try {
			// startProcess does not wait for the program, so "success" means it started, not that
			// the backup finished or exited cleanly.
			startProcess(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			request.setAttribute("_ERROR_MESSAGE_", "数据备份失败");
			return "error";
		}
		request.setAttribute("_EVENT_MESSAGE_", "数据备份成功");
		return "success";
	}

	public static String recoveryDB(HttpServletRequest request, HttpServletResponse respnse) {
		// Path of the script that psql runs.
		String recoveryPath = request.getParameter("recoveryPath");
		// 调用psql执行恢复脚本
		try {
			// Host, user, database and port are fixed; "-f" and the path are one argument, such as
			// "-fC:\dump.sql", which psql accepts, and a missing path gives "-fnull".
			startProcess("psql.exe", "-h", "localhost", "-U", "dbuser", "-d", "ofbiz1", "-p", "5432", "-f"
					+ recoveryPath);
		} catch (IOException e) {
			e.printStackTrace();
			request.setAttribute("_ERROR_MESSAGE_", "数据恢复失败");
			return "error";
		}
		return "success";
	}

	/**
	 * Starts the command without waiting for it and drains its output in the background; the
	 * caller only learns whether the launch itself failed.
	 */
	private static void startProcess(String... command) throws IOException {
		// Merging stderr into stdout lets one reader drain both streams, so the child cannot block
		// on a full error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final InputStream output = process.getInputStream();
		// Reads and discards output until end of stream, then closes the stream.
		Thread reader = new Thread() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					// read returns -1 only at end of stream, which comes once the child closes its
					// output.
					while (output.read(buffer) != -1) {
						// 丢弃子进程输出，避免缓冲区写满
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// As a daemon, the reader does not keep the JVM running if the child outlives the server.
		reader.setDaemon(true);
		reader.start();
	}

	public static String PasswordReset(HttpServletRequest request, HttpServletResponse respnse) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Locale local = UtilHttp.getLocale(request);
		// The acting login comes from the session and is passed to the permission check.
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		Security security = (Security) request.getAttribute("security");
		// Only users holding SYSCFGMGR_PASSWORDSET may reset; others get "error" with a localized
		// message.
		if (!security.hasPermission("SYSCFGMGR_PASSWORDSET", userLogin)) {
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage("syscfgmgrUiLabels",
					"没有重置权限，不能执行此操作", local));
			return "error";
		}
		// The target login id is used untrimmed.
		String userloginId = request.getParameter("userLoginId");// 根据用户登录ID
		try {
			GenericValue UserLogin = delegator.findByPrimaryKey("UserLogin",
					UtilMisc.toMap("userLoginId", userloginId));
			// Sets the same fixed literal as recoverUser, but leaves enabled and
			// requirePasswordChange untouched.
			UserLogin.set("currentPassword", "88888");
			delegator.store(UserLogin);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		// The success message is set even after an entity failure, because the catch only prints
		// it.
		request.setAttribute("_EVENT_MESSAGE_", "重置成功，已经恢复成创建时的默认密码，重新登录时请在 “我的门户--个人设置”模块重设密码");
		return "success";
	}

	/**
	 * Sums amountApplied over TicketAssociatedPayment rows whose paymentIdForm equals the ticket's
	 * paymentId: rows of 100 and 50 give 150, and no rows or a query failure give zero.
	 */
	public static BigDecimal getTicketAppliedXgh(GenericDelegator delegator, GenericValue ticket) {
		BigDecimal ticketAppliedXgh = BigDecimal.ZERO;
		try {
			List<GenericValue> ticketAssociatedPaymentList = delegator.findByAnd("TicketAssociatedPayment",
					UtilMisc.toMap("paymentIdForm", ticket.getString("paymentId")));
			// The size guard only skips the loop; an empty list already leaves the sum at zero.
			if (ticketAssociatedPaymentList.size() > 0) {
				for (GenericValue ticketAssociatedPayment : ticketAssociatedPaymentList) {
					ticketAppliedXgh = ticketAppliedXgh.add(ticketAssociatedPayment.getBigDecimal("amountApplied"));
				}
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return ticketAppliedXgh;
	}

	public static String xghUpdateOrderForSalesPerson(HttpServletRequest request, HttpServletResponse respnse) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		// These repair passes run only when the session login's partyId is exactly "admin"; anyone
		// else gets "error".
		String userPartyId = userLogin.getString("partyId");
		if (userPartyId.equals("admin")) {
			try {
				// Loads every order header in one query and stores each changed one separately.
				List<GenericValue> orderHeaderList = delegator.findAll("OrderHeader");
				if (orderHeaderList.size() > 0) {
					for (GenericValue orderHeader : orderHeaderList) {
						// Only orders with an empty salesPerson are filled; existing values are
						// kept.
						if (UtilValidate.isEmpty(orderHeader.get("salesPerson"))) {
							// 如果为空，则把createdBy的人默认为销售人
							if (UtilValidate.isNotEmpty(orderHeader.get("createdBy"))) {
								String createdBy = orderHeader.getString("createdBy");
								// createdBy is treated as a userLoginId, and that login's partyId
								// becomes the sales person; orders whose creator has no login or
								// no partyId are left empty.
								GenericValue userLoginFind = delegator.findByPrimaryKey("UserLogin",
										UtilMisc.toMap("userLoginId", createdBy));
								if (UtilValidate.isNotEmpty(userLoginFind)) {
									if (UtilValidate.isNotEmpty(userLoginFind.get("partyId"))) {
										orderHeader.set("salesPerson", userLoginFind.getString("partyId"));
										delegator.store(orderHeader);
									}
								}
							}
						}
					}
				}
			} catch (GenericEntityException e) {
				// Failures are only printed, and the success message below is still set.
				e.printStackTrace();
			}
			request.setAttribute("_EVENT_MESSAGE_", "更新成功，已检测所有订单，销售员/采购员为空情况下已经全部默认为制单人！");
			return "success";
		} else {
			request.setAttribute("_ERROR_MESSAGE_", "操作失败，该功能为临时功能，需要admin帐号登录！");
			return "error";
		}
	}

	public static String xghUpdateInvoiceTable(HttpServletRequest request, HttpServletResponse respnse) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String userPartyId = userLogin.getString("partyId");
		if (userPartyId.equals("admin")) {
			try {
				// 先查invoice表的所有客户账单
				List<GenericValue> invoiceList = delegator.findAll("Invoice");
				// 然后查OrderItemBilling，通过客户账单查出其对应的orderId
				if (invoiceList.size() > 0) {
					for (GenericValue invoice : invoiceList) {
						// Each invoice is matched to its OrderItemBilling rows; invoices without
						// any are skipped.
						List<GenericValue> orderItemBillingList = delegator.findByAnd("OrderItemBilling",
								UtilMisc.toMap("invoiceId", invoice.getString("invoiceId")));
						if (orderItemBillingList.size() > 0) {
							// Only the first billing row is used, so when rows point at several
							// orders just one orderId is taken.
							GenericValue orderItemBilling = EntityUtil.getFirst(orderItemBillingList);
							String orderId = orderItemBilling.getString("orderId");// orderId被找出
							// 然后将此orderId写入到Invoice表
							if (UtilValidate.isEmpty(invoice.get("orderId"))) {
								invoice.set("orderId", orderId);
								delegator.store(invoice);
							}
						}
					}
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
			}
			request.setAttribute("_EVENT_MESSAGE_", "更新成功，账单表所有账单已扫描OrderItemBilling表取出orderId，并写入Invoice表的orderId字段。");
			return "success";
		} else {
			request.setAttribute("_ERROR_MESSAGE_", "操作失败，该功能为临时功能，需要admin帐号登录！");
			return "error";
		}
	}

	public static String xghUpdateInvoiceStatus(HttpServletRequest request, HttpServletResponse respnse) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String userPartyId = userLogin.getString("partyId");
		if (userPartyId.equals("admin")) {
			try {
				// 先查invoice表的所有客户账单
				List<GenericValue> invoiceList = delegator.findAll("Invoice");
				if (invoiceList.size() > 0) {
					for (GenericValue invoice : invoiceList) {
						// Starts true and is cleared by any unconfirmed ticket or by an amount
						// mismatch.
						boolean isQueren = true;// 是否将账单状态更新为已支付
						BigDecimal invoiceAmountApplied = BigDecimal.ZERO;
						// Invoices without payment applications are skipped and keep their status.
						List<GenericValue> paymentApplicationList = delegator.findByAnd("PaymentApplication",
								UtilMisc.toMap("invoiceId", invoice.getString("invoiceId")));
						if (paymentApplicationList.size() > 0) {
							for (GenericValue paymentApplication : paymentApplicationList) {
								// Applied amounts are summed before the ticket check; once the
								// loop breaks the sum no longer matters, because the flag is
								// already false.
								invoiceAmountApplied = invoiceAmountApplied.add(paymentApplication
										.getBigDecimal("amountApplied"));
								GenericValue ticket = delegator.findByPrimaryKey("Ticket",
										UtilMisc.toMap("paymentId", paymentApplication.getString("paymentId")));
								// A ticket with an empty status does not block the invoice; any
								// other status than TCKT_CONFIRMED does.
								if (UtilValidate.isNotEmpty(ticket.get("statusId"))) {
									String statusId = ticket.getString("statusId");
									if (!statusId.equals("TCKT_CONFIRMED")) {
										isQueren = false;
										break;
									}
								}
							}
							// When invoiceAmount is present, compareTo ignores scale, so 300.00
							// against 100 plus 200 counts as fully paid while 100 plus 150 does
							// not; when it is empty, ticket status alone decides.
							if (UtilValidate.isNotEmpty(invoice.get("invoiceAmount"))) {
								BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
								if (isQueren && invoiceAmount.compareTo(invoiceAmountApplied) == 0) {
									isQueren = true;
								} else {
									isQueren = false;
								}
							}
							// 更新账单的状态为已支付
							if (isQueren) {
								// Only the status is set; invoices that fail the checks are not
								// touched.
								invoice.set("statusId", "INVOICE_PAID");
								delegator.store(invoice);
							}
						}
					}
				}

			} catch (GenericEntityException e) {
				e.printStackTrace();
			}
			request.setAttribute("_EVENT_MESSAGE_", "更新成功，账单表中所有已经确认收款/付款的，状态已经改为[已支付（INVOICE_PAID）]！");
			return "success";
		} else {
			request.setAttribute("_ERROR_MESSAGE_", "操作失败，该功能为临时功能，需要admin帐号登录！");
			return "error";
		}
	}

	public static String xghUpdateFeihua(HttpServletRequest request, HttpServletResponse respnse) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String userPartyId = userLogin.getString("partyId");
		// Three buffers collect ids for the final message, one per kind of change.
		StringBuffer paymentIdSub = new StringBuffer();
		StringBuffer ticketIdSub = new StringBuffer();
		StringBuffer ticketqingkongIdSub = new StringBuffer();
		ticketIdSub.append("修改了票据:");
		ticketqingkongIdSub.append("清空了票据实际金额：");
		paymentIdSub.append("本次修改过的收付款编码有：");
		if (userPartyId.equals("admin")) {
			try {
				// 先查payment表的所有收付款
				List<GenericValue> paymentList = delegator.findAll("Payment");
				if (paymentList.size() > 0) {
					for (GenericValue payment : paymentList) {
						BigDecimal actualCurrencyAmount = BigDecimal.ZERO;
						BigDecimal amount = BigDecimal.ZERO;
						// A payment is considered only when both amount and actualCurrencyAmount
						// are present.
						if (UtilValidate.isNotEmpty(payment.get("amount"))
								&& UtilValidate.isNotEmpty(payment.get("actualCurrencyAmount"))) {
							actualCurrencyAmount = payment.getBigDecimal("actualCurrencyAmount");
							amount = payment.getBigDecimal("amount");
							// Exactly twice the amount is treated as doubled and reset to the
							// amount: amount 50 with actual 100 becomes 50, while actual 99 stays
							// unchanged.
							if (amount.multiply(new BigDecimal(2)).compareTo(actualCurrencyAmount) == 0) {
								payment.set("actualCurrencyAmount", amount);
								delegator.store(payment);
								paymentIdSub.append(payment.getString("paymentId") + "/");
							}
						}
					}
				}
				List<GenericValue> ticketList = delegator.findAll("Ticket");
				if (ticketList.size() > 0) {
					for (GenericValue ticket : ticketList) {
						// 用核销记录的金额合计更新实际金额
						BigDecimal ticketApplied = getTicketAppliedXgh(delegator, ticket);
						if (UtilValidate.isNotEmpty(ticketApplied)) {
							ticket.set("actualCurrencyAmount", ticketApplied);
							delegator.store(ticket);
						} else {
							if (UtilValidate.isNotEmpty(ticket.get("actualCurrencyAmount"))) {
								ticket.set("actualCurrencyAmount", BigDecimal.ZERO);
								delegator.store(ticket);
								ticketqingkongIdSub.append(ticket.getString("paymentId") + "/");
							}
						}
					}
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
			}
			// The message lists changed payment ids, then cleared tickets, then changed tickets,
			// each id followed by "/".
			request.setAttribute("_EVENT_MESSAGE_",
					"xgh专用升级之处理应收应付票据实际金额翻倍、收付款实际金额翻倍的历史数据BUG！" + paymentIdSub + ticketqingkongIdSub + ticketIdSub);
			return "success";
		} else {
			request.setAttribute("_ERROR_MESSAGE_", "操作失败，该功能为临时功能，需要admin帐号登录！");
			return "error";
		}
	}

	// 订单中所有订单项都已完成时，将订单标记为运送完成
	public static String xghUpdateBoyan(HttpServletRequest request, HttpServletResponse respnse) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String userPartyId = userLogin.getString("partyId");
		StringBuffer sub = new StringBuffer();
		sub.append("已经运送完成的订单有：");
		if (userPartyId.equals("admin")) {
			try {
				List<GenericValue> orderHeaderList = delegator.findAll("OrderHeader");
				if (orderHeaderList.size() > 0) {
					for (GenericValue orderHeader : orderHeaderList) {
						// Starts true and is cleared by the first item that is not ITEM_COMPLETED.
						boolean isWancheng = true;
						String orderId = (String) orderHeader.get("orderId");
						List<GenericValue> orderItemList = delegator.findByAnd("OrderItem",
								UtilMisc.toMap("orderId", orderId));
						// Orders with no items are skipped and keep their delivery flag.
						if (orderItemList.size() > 0) {
							// 检测订单中的订单项是否都是完成状态，只要有一个不完成，则不管
							for (GenericValue orderItem : orderItemList) {
								if (!orderItem.getString("statusId").equals("ITEM_COMPLETED")) {
									isWancheng = false;
									break;
								}
							}
							// 只有isWancheng为true，就将orderId的运货状态改为Y
							if (isWancheng) {
								// No check is made on the current value, so orders already marked
								// "Y" are stored and listed again on every run.
								orderHeader.set("isDeliveryOfComplete", "Y");
								delegator.store(orderHeader);
								sub.append("、" + orderId);
							}
						}
					}
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
			}

			request.setAttribute("_EVENT_MESSAGE_", "成功～～" + sub + "并成功将这些单据的运送状态改为Y");
			return "success";
		} else {
			request.setAttribute("_ERROR_MESSAGE_", "操作失败，该功能为临时功能，需要admin帐号登录！");
			return "error";
		}
	}

	// 根据是否有关联订单重新设置账面核销的isUnRelevance标志
	public static String xghUpdateCostWriteOff(HttpServletRequest request, HttpServletResponse respnse) {
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String userPartyId = userLogin.getString("partyId");
		// Collects every write-off in the loop so all are saved in one storeAll.
		List<GenericValue> costWriteOffListXgh = FastList.newInstance();
		if (userPartyId.equals("admin")) {
			try {
				List<GenericValue> costWriteOffList = delegator.findAll("CostWriteOff");
				if (costWriteOffList.size() > 0) {
					for (GenericValue costWriteOff : costWriteOffList) {
						// A write-off with a relationOrder gets "Y"; without one, an existing "U"
						// is kept and any other or empty value becomes "N".
						if (UtilValidate.isNotEmpty(costWriteOff.get("relationOrder"))) {
							costWriteOff.set("isUnRelevance", "Y");
							costWriteOffListXgh.add(costWriteOff);
						} else {
							if (UtilValidate.isNotEmpty(costWriteOff.get("isUnRelevance"))) {
								String isUnRelevance = costWriteOff.getString("isUnRelevance");
								if (!"U".equals(isUnRelevance)) {
									costWriteOff.set("isUnRelevance", "N");
								}
							} else {
								costWriteOff.set("isUnRelevance", "N");
							}
							// Rows are added even when their value is unchanged, so every
							// write-off is rewritten by the batch.
							costWriteOffListXgh.add(costWriteOff);
						}
					}
				}
				if (costWriteOffListXgh.size() > 0) {
					delegator.storeAll(costWriteOffListXgh);
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
			}

			// An empty event message is set on success.
			request.setAttribute("_EVENT_MESSAGE_", "");
			return "success";
		} else {
			request.setAttribute("_ERROR_MESSAGE_", "操作失败，该功能为临时功能，需要admin帐号登录！");
			return "error";
		}
	}
}
