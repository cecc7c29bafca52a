/* Replacement for the maker's SDK (com.YXCom.extend), which can't be had: the project's name, pay folder and pay server address. */
package com.YXCom.extend;

import android.content.Context;

import java.io.File;

public class YxCons {
	public static String STR_PROJ_NAME;
	public static String STR_PAY_PATH;
	public static String baseUrl;

	public static void ResetPath(Context context) {
		STR_PAY_PATH = new File(context.getFilesDir(), STR_PROJ_NAME).getPath() + File.separator;
	}
}
