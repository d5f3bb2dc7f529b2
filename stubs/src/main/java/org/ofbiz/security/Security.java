/*
 * Stand-in for OFBiz's Security (host framework): a user has a permission when one of the
 * security groups the user is in now (UserLoginSecurityGroup) holds it (SecurityGroupPermission).
 */
package org.ofbiz.security;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.util.EntityUtil;

public class Security {

	/** groupId/permissionId answers; cleared by the code that changes grants. */
	public static final Map<String, Boolean> securityGroupPermissionCache = new ConcurrentHashMap<String, Boolean>();

	private final GenericDelegator delegator;

	public Security(GenericDelegator delegator) {
		this.delegator = delegator;
	}

	public boolean hasPermission(String permission, GenericValue userLogin) {
		if (userLogin == null || permission == null) {
			return false;
		}
		try {
			List<GenericValue> groups = EntityUtil.filterByDate(delegator.findByAnd("UserLoginSecurityGroup",
					UtilMisc.toMap("userLoginId", userLogin.get("userLoginId"))), true);
			for (GenericValue group : groups) {
				String groupId = group.getString("groupId");
				String key = groupId + "/" + permission;
				Boolean granted = securityGroupPermissionCache.get(key);
				if (granted == null) {
					granted = delegator.findByPrimaryKey("SecurityGroupPermission", UtilMisc.toMap("groupId", groupId, "permissionId", permission)) != null;
					securityGroupPermissionCache.put(key, granted);
				}
				if (granted) {
					return true;
				}
			}
		} catch (GenericEntityException e) {
			System.err.println("Security: " + e.getMessage());
		}
		return false;
	}
}
