/* Stand-in for OFBiz's LoginServices (host framework): the password hash type of security.properties. */
package org.ofbiz.common.login;

import org.ofbiz.base.util.UtilProperties;

public class LoginServices {

	public static String getHashType() {
		String hashType = UtilProperties.getPropertyValue("security.properties", "password.encrypt.hash.type");
		return hashType.isEmpty() ? "SHA" : hashType;
	}
}
