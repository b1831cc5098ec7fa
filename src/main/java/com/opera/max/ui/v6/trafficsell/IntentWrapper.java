/*
 * Holds one Intent in a public final field set by the constructor.
 */
package com.opera.max.ui.v6.trafficsell;

import android.content.Intent;

public class IntentWrapper {
	
	public final Intent intent;
	
	public IntentWrapper(Intent intent) {
		this.intent = intent;
	}
}
