/* Replacement for the maker's SDK (com.YXCom.extend), which can't be had: the listener of YxTool.doPost. */
package com.YXCom.extend;

public class Utils {
	public interface SdkHttpListener {
		void onCancelled();

		void onResponse(String s);
	}
}
