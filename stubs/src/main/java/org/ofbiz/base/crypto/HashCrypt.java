/* Stand-in for OFBiz's HashCrypt (host framework): a password digest as {TYPE}hex. */
package org.ofbiz.base.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCrypt {

	public static String getDigestHash(String str, String hashType) {
		if (str == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance(hashType).digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("{").append(hashType).append('}');
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unknown hash type " + hashType, e);
		}
	}
}
