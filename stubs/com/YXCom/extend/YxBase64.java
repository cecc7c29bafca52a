/* Replacement for the maker's SDK (com.YXCom.extend), which can't be had: standard Base64 through the JDK. */
package com.YXCom.extend;

import java.util.Base64;

public class YxBase64 {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) throws YxBase64Exception {
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new YxBase64Exception(e.getMessage());
		}
	}
}
