/* Replacement for the maker's SDK (com.YXCom.extend), which can't be had: thrown on bad Base64. */
package com.YXCom.extend;

public class YxBase64Exception extends Exception {
	public YxBase64Exception(String message) {
		super(message);
	}
}
