/* Replacement for the maker's SDK (com.YXCom.extend), which can't be had: its base Activity, a plain Activity. */
package com.YXCom.extend;

import android.app.Activity;

public class YxBaseAct extends Activity {
}
