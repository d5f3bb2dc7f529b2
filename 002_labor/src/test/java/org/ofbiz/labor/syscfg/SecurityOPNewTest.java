/*
 * Exercises the syscfgmgr role and permission events and the update-package features through a
 * logged-in HTTP client. Roles are created, renamed and deleted by posting forms, and grants are
 * checked twice: through the helper methods that group permissions by module, and through
 * Security.hasPermission for a user who is a member of the role. Groups "10000" and "10001" must
 * refuse edits and deletes. The update tests need no licence for downloading but do need one for
 * checking, and they report an unreachable host. They also run both command-line clients while
 * capturing their console output.
 */
package org.ofbiz.labor.syscfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.labor.client.SimpleClient;
import org.ofbiz.labor.client.webserverclient;
import org.ofbiz.security.Security;
import org.ofbiz.test.HostTestCase;

/** 002 roles and permissions and updates through the syscfgmgr webapp. */
public class SecurityOPNewTest extends HostTestCase {

	/**
	 * Path prefix for every request to the syscfgmgr controller, and the other test class in this
	 * package uses it too.
	 */
	static final String APP = "syscfgmgr/control/";

	/** A request whose event writes the answer itself (authorizeSecurity, deleteSecurity): its body. */
	static String raw(Client client, String uri, String body) throws Exception {
		// Sends the form body as raw UTF-8 bytes and decodes the reply the same way, because these
		// events write their own response instead of returning JSON. The tests expect an empty
		// body on success.
		return new String(client.send(APP + uri, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Keeps only each value's permissionId, in list order, so the results can be compared with
	 * plain string lists.
	 */
	private static List<String> ids(List<GenericValue> values) {
		List<String> ids = new ArrayList<String>();
		for (GenericValue value : values) {
			ids.add(value.getString("permissionId"));
		}
		return ids;
	}

	@Test
	public void rolesAreManagedAndTheirGrantsTakeEffect() throws Exception {
		GenericDelegator delegator = delegator();
		delegator.storeAll(UtilMisc.toList(delegator.makeValue("SecurityPermission", UtilMisc.toMap("permissionId", "SYSCFGMGR_J5TEST", "description", "j5测试")),
				delegator.makeValue("SecurityPermission", UtilMisc.toMap("permissionId", "CSRMGR_ADMIN"))));
		createUser("j5op");
		Client op = new Client("j5op", "ofbiz");
		// The description is sent with spaces and found trimmed below. A second create with the
		// same name, or with only a blank, is rejected.
		assertEquals("success", op.post(APP + "createRoler", "description", " j5角色 ").get("result"));
		GenericValue role = EntityUtil.getFirst(delegator.findByAnd("SecurityGroup", UtilMisc.toMap("description", "j5角色")));
		String groupId = role.getString("groupId");
		assertEquals("角色名称已存在", op.post(APP + "createRoler", "description", "j5角色").get("_ERROR_MESSAGE_"));
		assertEquals("角色名称不能为空", op.post(APP + "createRoler", "description", " ").get("_ERROR_MESSAGE_"));
		assertEquals("success", op.post(APP + "updateRoler", "groupId", groupId, "description", "j5角色二").get("result"));
		assertEquals("j5角色二", delegator.findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", groupId)).get("description"));

		GenericValue member = createUser("j5member");
		// The membership starts one second in the past so it is already in effect when
		// hasPermission filters memberships by date.
		delegator.create(delegator.makeValue("UserLoginSecurityGroup", UtilMisc.toMap("userLoginId", "j5member", "groupId", groupId, "fromDate", new Timestamp(System.currentTimeMillis() - 1000))));
		Security security = new Security(delegator);
		assertFalse(security.hasPermission("SYSCFGMGR_J5TEST", member));
		// Granting two permissions leaves the role with five, so three more (PARTYMGR_PCM_UPDATE,
		// LABOR_ADMIN, OFBTOOLS) come with the grant.
		assertEquals("", raw(op, "authorizeSecurity", "groupId=" + groupId + "&securityIds=SYSCFGMGR_J5TEST,CSRMGR_ADMIN"));
		List<String> granted = ids(SecurityOPNew.searchGroupExisitSecurity(delegator, groupId));
		assertEquals(5, granted.size());
		assertTrue(granted.containsAll(UtilMisc.toList("SYSCFGMGR_J5TEST", "CSRMGR_ADMIN", "PARTYMGR_PCM_UPDATE", "LABOR_ADMIN", "OFBTOOLS")));
		assertTrue(security.hasPermission("SYSCFGMGR_J5TEST", member));

		// the view helpers: granted ones by module, and what the role can still be given
		List<GenericValue> syscfg = SecurityOPNew.listExisitSecurity(delegator, groupId).get("LABOR_SYSCFGMGR_");
		assertEquals(UtilMisc.toList("SYSCFGMGR_J5TEST"), ids(syscfg));
		assertEquals("j5测试", syscfg.get(0).get("description"));
		assertEquals(UtilMisc.toList("CSRMGR_ADMIN"), ids(SecurityOPNew.listExisitSecurity(delegator, groupId).get("LABOR_CSRMGR_")));
		// searchSecurity lists by module what the role does not yet have. With a null group it
		// lists every permission, including the one already granted.
		List<String> notYet = ids(SecurityOPNew.searchSecurity(delegator, groupId).get("LABOR_SYSCFGMGR_"));
		assertTrue(notYet.contains("SYSCFGMGR_PASSWORDSET"));
		assertFalse(notYet.contains("SYSCFGMGR_J5TEST"));
		assertTrue(ids(SecurityOPNew.searchSecurity(delegator, null).get("LABOR_SYSCFGMGR_")).contains("SYSCFGMGR_J5TEST"));
		// getSecurityPermission narrows a list down to ids that start with the given prefix.
		assertEquals(UtilMisc.toList("SYSCFGMGR_J5TEST"), ids(SecurityOPNew.getSecurityPermission(SecurityOPNew.searchGroupExisitSecurity(delegator, groupId), "SYSCFGMGR_")));

		assertEquals("", raw(op, "deleteSecurity", "groupId=" + groupId + "&securityIds=SYSCFGMGR_J5TEST,CSRMGR_ADMIN"));
		assertFalse(security.hasPermission("SYSCFGMGR_J5TEST", member));
		// Revoking the two requested ids also drops PARTYMGR_PCM_UPDATE, and LABOR_ADMIN and
		// OFBTOOLS remain.
		assertEquals(UtilMisc.toSet("LABOR_ADMIN", "OFBTOOLS"), new java.util.HashSet<String>(ids(SecurityOPNew.searchGroupExisitSecurity(delegator, groupId))));

		// a role still granted and assigned is not deleted, and its member keeps its rights; unused, it is deleted
		assertEquals("该数据已被引用，不能删除", op.post(APP + "deleteRoler", "groupId", groupId).get("_ERROR_MESSAGE_"));
		assertNotNull(delegator.findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", groupId)));
		assertTrue(security.hasPermission("LABOR_ADMIN", member));
		// Removing both kinds of reference is what lets the next delete succeed.
		delegator.removeByAnd("SecurityGroupPermission", UtilMisc.toMap("groupId", groupId));
		delegator.removeByAnd("UserLoginSecurityGroup", UtilMisc.toMap("groupId", groupId));
		assertEquals("success", op.post(APP + "deleteRoler", "groupId", groupId).get("result"));
		assertNull(delegator.findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", groupId)));
	}

	@Test
	public void systemRolesCannotBeChangedOrDeleted() throws Exception {
		createUser("j5sys");
		Client op = new Client("j5sys", "ofbiz");
		GenericValue before = delegator().findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", "10000"));
		JSONObject update = op.post(APP + "updateRoler", "groupId", "10000", "description", "j5改名");
		assertEquals("error", update.get("result"));
		assertEquals("系统数据，不能修改或删除", update.get("_ERROR_MESSAGE_"));
		assertEquals("系统数据，不能修改或删除", op.post(APP + "deleteRoler", "groupId", "10001").get("_ERROR_MESSAGE_"));
		// The rename was refused, so the stored group must equal the one read before the request.
		assertEquals(before, delegator().findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", "10000")));
		assertNotNull(delegator().findByPrimaryKey("SecurityGroup", UtilMisc.toMap("groupId", "10001")));
	}

	@Test
	public void updatesNeedALicenceAndPackagesDownload() throws Exception {
		createUser("j9op");
		Client op = new Client("j9op", "ofbiz");
		// With no licence, the check answers with an error and the systemnolisence message, and it
		// returns no update list.
		JSONObject check = op.post(APP + "getUpdateInfo");
		assertEquals("error", check.get("result"));
		assertEquals("系统未注册，不能检查升级", check.get("systemnolisence"));
		assertFalse(check.has("updateinfoList"));

		// The download is saved relative to the working directory. The test compares it byte for
		// byte with the stub package.
		File saved = new File("updateDownload/laborupdatepackage.zip");
		try {
			JSONObject download = op.post(APP + "downloadUpdatePackage", "filename", "5.0.1.zip");
			assertEquals("success", download.get("result"));
			assertEquals("升级包下载成功", download.get("_EVENT_MESSAGE_"));
			assertArrayEquals(Files.readAllBytes(new File("stubs/update/5.0.1.zip").toPath()), Files.readAllBytes(saved.toPath()));
		} finally {
			// The file goes first because a directory is only deleted once it is empty.
			saved.delete();
			new File("updateDownload").delete();
		}
		assertEquals("请选择要下载的升级包", op.post(APP + "downloadUpdatePackage", "filename", "").get("_ERROR_MESSAGE_"));

		// a configured update host name that does not resolve is reported, not taken for a download
		java.lang.reflect.Field host = SimpleClient.class.getDeclaredField("DEFAULT_HOST");
		host.setAccessible(true);
		Object configured = host.get(null);
		host.set(null, "nohost.example");
		try {
			assertEquals("无法连接升级服务器", op.post(APP + "downloadUpdatePackage", "filename", "5.0.1.zip").get("_ERROR_MESSAGE_"));
		} finally {
			host.set(null, configured);
		}

		// the two command-line clients: SimpleClient asks for 1.0.zip (no such package), webserverclient lists the packages after 1.0
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Console output is captured as UTF-8 so the Chinese messages can be searched, and the
		// real stream is put back even if a client throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SimpleClient.main(new String[0]);
			webserverclient.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("文件无效，无法下载更新包"));
		// The invalid-file answer must not leave a package behind.
		assertFalse(saved.exists());
		assertTrue(printed, printed.contains("5.0.1:示例升级包：修正员工信息与权限管理中的若干问题"));
	}
}
